/*
 * Shows three ranking lists in a swipeable pager, with a row of three tabs and an underline image
 * that slides under the selected tab. onCreate wires the back button, then initView builds the
 * pages and attaches the page listener, initTabClickListener maps each tab to a page, and
 * initTabWidth works out the underline's pixel positions. initView must run before
 * initTabClickListener, because the tab views are looked up there. The listener reads the shared
 * fields offset, position_one, position_two and currIndex to choose where each slide animation
 * starts and ends.
 */
package com.gardefen.shop.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gardefen.reader.R;
import com.gardefen.shop.adapter.TabFragmentPagerAdapter;
import com.gardefen.shop.common.NoPreloadViewPager;
import com.gardefen.shop.common.NoPreloadViewPager.OnPageChangeListener;
import com.gardefen.shop.fragment.BookRankListFragment;

import java.util.ArrayList;

/**
 * @function 排行榜
 * 
 */

public class RankListActivity extends FragmentActivity {
	private NoPreloadViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private ImageView ivBottomLine;
	public static final int num = 3;
	private TextView tvTab1, tvTab2, tvTab3;
	/**
	 * Index of the page whose tab is currently underlined; onPageSelected reads it as the start of
	 * the slide and then overwrites it.
	 */
	private int currIndex = 0;
	private int bottomLineWidth;
	/**
	 * X offset that centres the underline inside one tab's third of the screen; position_one and
	 * position_two add one and two tab widths to it.
	 */
	private int offset = 0;
	private int position_one;
	private int position_two;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranklist);

		// 返回键监听
		LinearLayout linear_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
		linear_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 销毁当前Activity,结束当前Activity生命周期
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		initView();
		initTabClickListener();
		initTabWidth();
	}

	/**
	 * 导航的点击事件
	 */
	public void initTabClickListener() {
		tvTab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		tvTab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		tvTab3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(2);
			}
		});
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mPager = (NoPreloadViewPager) findViewById(R.id.vPager);
		tvTab1 = (TextView) findViewById(R.id.tv_tab_1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab_2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_3);

		// Each page is the same fragment class, told which list to show by its type string; list
		// order here is page order, so tab 1 shows "study", tab 2 "exchg" and tab 3 "sale".
		BookRankListFragment studyBooks = new BookRankListFragment();
		studyBooks.setType("study");
		BookRankListFragment exchgBooks = new BookRankListFragment();
		exchgBooks.setType("exchg");
		BookRankListFragment saleBooks = new BookRankListFragment();
		saleBooks.setType("sale");

		fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(studyBooks);
		fragmentsList.add(exchgBooks);
		fragmentsList.add(saleBooks);

		mPager.setAdapter(new TabFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mPager.setCurrentItem(0);

	}

	/**
	 * 初始化滚动条
	 */
	private void initTabWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// Width comes from the layout params, so it is the width declared for the image in the
		// layout.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Example: on a 1080 px screen with a 100 px line, each tab is 360 px wide, (360 - 100) /
		// 2 = 130, plus 2 gives offset 132; position_one is then 492 and position_two 852.
		offset = (int) (((screenW / 3.0F) - bottomLineWidth) / 2.0F + 2.0F);
		position_one = screenW / 3 + offset;
		position_two = screenW / 3 * 2 + offset;

		// 设置动画初始位置
		TranslateAnimation animation = new TranslateAnimation(offset, offset, 0, 0);
		animation.setFillAfter(true);// true:图片停在动画结束位置
		animation.setDuration(100);
		ivBottomLine.startAnimation(animation);
	}

	/**
	 * 为选项卡绑定监听器
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// All three tabs are reset to the normal colour first, so only the selected tab keeps
			// the highlight colour.
			tvTab1.setTextColor(getResources().getColor(R.color.top_tab_font_color));
			tvTab2.setTextColor(getResources().getColor(R.color.top_tab_font_color));
			tvTab3.setTextColor(getResources().getColor(R.color.top_tab_font_color));
			Animation animation = null;

			// Each case slides the line from the x of the previously selected tab (currIndex) to
			// the x of the new page; for example, going from page 0 to page 2 animates from offset
			// to position_two.
			switch (arg0) {
			case 0:
				tvTab1.setTextColor(getResources().getColor(R.color.top_navigate_font_color));
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, offset, 0, 0);
				}
				if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, offset, 0, 0);
				}
				break;
			case 1:
				tvTab2.setTextColor(getResources().getColor(R.color.top_navigate_font_color));
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0, 0);// 平移动画，从offset移动到position_one
				}
				if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_one, 0, 0);
				}
				break;
			case 2:
				tvTab3.setTextColor(getResources().getColor(R.color.top_navigate_font_color));
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0, 0);
				}
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two, 0, 0);
				}
				break;
			default:
				break;
			}
			// Updated before the animation starts, so the next selection slides from this tab's
			// position.
			currIndex = arg0;
			animation.setFillAfter(true);
			animation.setDuration(100);// 动画效果时间
			ivBottomLine.startAnimation(animation);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
