/*
 * Hosts three pages in a NoPreloadViewPager: the catalog, bookmarks and notes fragments. Above
 * them are three text tabs and an underline image that slides to the chosen tab. onCreate colours
 * the background from the colour profile. It must call initView before initTabClickListener,
 * because initView assigns the tab fields. initTabWidth computes offset, position_one and
 * position_two, which the page listener uses as the underline's x positions. currIndex remembers
 * the last selected page, so each animation starts from the old tab's position.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gardefen.reader.R;
import com.gardefen.shop.common.NoPreloadViewPager;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.util.ZLColor;

public class BookNavigateActivity extends FragmentActivity {

	/**
	 * Used as the divisor when splitting the screen width into tab slots, so it must match the
	 * three fragments added in initView.
	 */
	public static final int num = 3;// 选项卡个数
	private TextView tvTab1;
	private TextView tvTab2;
	private TextView tvTab3;

	private ImageView ivBottomLine;
	/**
	 * Starts at 0 because initView selects page 0.
	 */
	private int currIndex = 0;
	private int bottomLineWidth;
	private int offset = 0;// 动画图片偏移量
	private int position_one;
	private int position_two;

	private FBReaderApp fbreader;
	private NoPreloadViewPager mPager;// 定义viewpager对象
	private ArrayList<Fragment> fragmentsList;//Fragment集合

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_book_navigate);
		
		LinearLayout btnBack = (LinearLayout)findViewById(R.id.LinearLayout_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Called right after finish so the slide transition replaces the default close
				// animation.
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		fbreader = (FBReaderApp) ZLApplication.Instance();

		LinearLayout mainview = (LinearLayout) findViewById(R.id.LinearLayout_mainview);
		final String defaultColorProfileName = "defaultLight";
		if(defaultColorProfileName.equals(fbreader.getColorProfileName())){
			ZLColor color = fbreader.getColorProfile().BackgroundOption.getValue();
			if(color != null){
				mainview.setBackgroundColor(Color.rgb(color.Red, color.Green, color.Blue));
			}else{
				mainview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}else{
			mainview.setBackgroundColor(Color.parseColor("#000000"));
		}

		initView();
		initTabClickListener();
		initTabWidth();
		
		// Only the presence of a non-empty "tabIndex" extra is checked; its value is never parsed.
		// Any such value opens page 2, the notes page.
		String indexStr = getIntent().getStringExtra("tabIndex");
		if(indexStr != null && !"".equals(indexStr)){
			mPager.setCurrentItem(2);
		}
	}
	
	/**
	 * 各个选项卡按钮的事件
	 */
	public void initTabClickListener() {

		tvTab1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mPager.setCurrentItem(0);
			}
		});

		tvTab2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mPager.setCurrentItem(1);
			}
		});

		tvTab3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mPager.setCurrentItem(2);
			}
		});
	}
	
	
	/**
	 * 初始化Viewpager页面
	 */
	private void initView() {

		mPager = (NoPreloadViewPager) findViewById(R.id.vPager);
		tvTab1 = (TextView) findViewById(R.id.tv_tab_1);
		tvTab2 = (TextView) findViewById(R.id.tv_tab_2);
		tvTab3 = (TextView) findViewById(R.id.tv_tab_3);
		
		final String defaultColorProfileName = "defaultLight";
		if(defaultColorProfileName.equals(fbreader.getColorProfileName())){
			// Tab 1 starts highlighted because the pager starts on page 0. On non-light profiles
			// the highlight is a light colour instead of dark.
			tvTab1.setTextColor(getResources().getColor(R.color.black_333333));
			tvTab2.setTextColor(getResources().getColor(R.color.black_999999));
			tvTab3.setTextColor(getResources().getColor(R.color.black_999999));
		}else{
			tvTab1.setTextColor(Color.parseColor("#eeeeee"));
			tvTab2.setTextColor(getResources().getColor(R.color.black_999999));
			tvTab3.setTextColor(getResources().getColor(R.color.black_999999));
		}

		// The order here sets the page indices, 0 catalog, 1 bookmarks, 2 notes, which the tab
		// listeners and onPageSelected rely on.
		BookCatalogFragment cataFragment = new BookCatalogFragment();
		BookmarksFragment bookmarksFragment = new BookmarksFragment();
		BookNotesFragment noteFragment = new BookNotesFragment();
		
		
		fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(cataFragment);
		fragmentsList.add(bookmarksFragment);
		fragmentsList.add(noteFragment);
		
		mPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragmentsList));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		mPager.setCurrentItem(0);
	}
	
	/**
	 * 计算出每一个tab选项卡的宽度
	 */
	private void initTabWidth() {

		// 获取底部动画图片控件
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// This is the width from the layout params, not a measured width, because the view has not
		// been laid out yet in onCreate.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		// Removes 35dp from the screen width, splits the rest into num slots and centres the
		// underline in the first slot, plus 2 px. For example, with a width of 1080 px, density 3
		// and a line width of 60: (1080-105)/3 = 325, and (325-60)/2+2 = 134. Then margin is 325,
		// position_one is 459 and position_two is 784.
		offset = (int) ((screenW - dp2px(this, 35)) / num - bottomLineWidth) / 2 + 2;
		int margin = (screenW - dp2px(this, 35)) / num;

		position_one = margin + offset;
		position_two = margin * 2 + offset;

		// A zero-length move from offset to offset; setFillAfter keeps the underline drawn at the
		// first tab's position.
		Animation animation = new TranslateAnimation(offset, offset, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(100);
		ivBottomLine.startAnimation(animation);
		
	}
	
	/**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel before truncation. For example, 35dp at density
        // 2.75 is 96.25, which gives 96.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 内部类FragmentPagerAdapter
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
    
    /**
     * 选项卡切换监听器
     *
     */
    public class MyOnPageChangeListener implements NoPreloadViewPager.OnPageChangeListener {

    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        /**
         * Sets all three tabs to grey, then highlights the selected one. It builds a translation
         * from the underline's old x, chosen by currIndex, to the new tab's x. currIndex is
         * updated only after the animation is chosen, because the starting point depends on the
         * previous value. setFillAfter keeps the line at its destination.
         */
        public void onPageSelected(int index) {
            Animation animation = null;
            tvTab1.setTextColor(getResources().getColor(R.color.black_999999));
            tvTab2.setTextColor(getResources().getColor(R.color.black_999999));
            tvTab3.setTextColor(getResources().getColor(R.color.black_999999));
            switch (index) {
                case 0:
                    final String defaultColorProfileName = "defaultLight";
					if(defaultColorProfileName.equals(fbreader.getColorProfileName())){
						tvTab1.setTextColor(getResources().getColor(R.color.black_333333));
					}else{
						tvTab1.setTextColor(Color.parseColor("#eeeeee"));
					}
                    
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(position_one, offset, 0, 0);
                    }
                    if (currIndex == 2) {
                        animation = new TranslateAnimation(position_two, offset, 0, 0);
                    }
                    break;

                case 1:
                	final String defaultColorProfileName2 = "defaultLight";
					if(defaultColorProfileName2.equals(fbreader.getColorProfileName())){
						tvTab2.setTextColor(getResources().getColor(R.color.black_333333));
					}else{
						tvTab2.setTextColor(Color.parseColor("#eeeeee"));
					}
                    
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(offset, position_one, 0, 0);
                    }
                    if (currIndex == 2) {
                        animation = new TranslateAnimation(position_two, position_one, 0, 0);
                    }
                    break;

                case 2:
                	final String defaultColorProfileName3 = "defaultLight";
					if(defaultColorProfileName3.equals(fbreader.getColorProfileName())){
						tvTab3.setTextColor(getResources().getColor(R.color.black_333333));
					}else{
						tvTab3.setTextColor(Color.parseColor("#eeeeee"));
					}
                    
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(offset, position_two, 0, 0);
                    }
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(position_one, position_two, 0, 0);
                    }
                    break;
            }
            currIndex = index;
            animation.setFillAfter(true);
            animation.setDuration(100);
            ivBottomLine.startAnimation(animation);
        }

        public void onPageScrollStateChanged(int state) {}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
