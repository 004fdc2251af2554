package com.gardefen.shop.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.AboutUsActivity;
import com.gardefen.shop.activity.AddressListActivity;
import com.gardefen.shop.activity.BookMoneyChargeActivity;
import com.gardefen.shop.activity.CloudShelfActivity;
import com.gardefen.shop.activity.KFActivity;
import com.gardefen.shop.activity.MarketActivity;
import com.gardefen.shop.activity.MyAttentionListActivity;
import com.gardefen.shop.activity.MyCollectionListActivity;
import com.gardefen.shop.activity.MyExchangeListActivity;
import com.gardefen.shop.activity.MyHistoryListActivity;
import com.gardefen.shop.activity.MyOrderListActivity;
import com.gardefen.shop.activity.MyStudyReportActivity;
import com.gardefen.shop.activity.QAActivity;
import com.gardefen.shop.activity.RentOrderActivity;
import com.gardefen.shop.activity.UpdatePwdActivity;
import com.gardefen.shop.activity.UserInfoActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.activity.UserPrivateActivity;
import com.gardefen.shop.activity.UserResetPassActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.message.activity.MessageListActivity;
import com.gardefen.shop.util.DataCleanManager;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 个人中心
 * 
 */
public class MineFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	TextView mineTitleTxt;// 昵称
	TextView mineSubTitleTxt;// 账户余额
	TextView mineMonthpayEnddateTxt;// 会员有效期
	LinearLayout linear_mine_monthpay;// 会员部分
	LinearLayout linear_mine_subtitle;// 头部部分
	TextView logoutTitle;// 注销标题
	private List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
	GridView gview;
	JSONObject member;// 用户信息
	CircleImageView mine_avator;
	MenuListAdapter menuAdapter;
	private Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_mine_fragment, container,
				false);
		// 注册事件
		EventBus.getDefault().register(this);
		mine_avator = (CircleImageView) view.findViewById(R.id.mine_avator);

		LinearLayout linear_mine_avator = (LinearLayout) view
				.findViewById(R.id.linear_mine_avator);
		linear_mine_avator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String user_islogin = PreferenceUtil.getString(activity,
						"user_islogin");
				Intent intent = new Intent();
				if ("1".equals(user_islogin)) {
					intent.setClass(activity, UserInfoActivity.class);
				} else {
					intent.setClass(activity, UserLoginActivity.class);
				}
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		mineTitleTxt = (TextView) view.findViewById(R.id.mine_title_txt);
		mineSubTitleTxt = (TextView) view.findViewById(R.id.mine_subtitle_txt);
		mineMonthpayEnddateTxt = (TextView) view
				.findViewById(R.id.mine_monthpay_enddate_txt);
		linear_mine_monthpay = (LinearLayout) view
				.findViewById(R.id.linear_mine_monthpay);
		linear_mine_subtitle = (LinearLayout) view
				.findViewById(R.id.linear_mine_subtitle);

		gview = (GridView) view.findViewById(R.id.grid_menus);
		initMenuData();
		menuAdapter = new MenuListAdapter(activity, menuList);
		gview.setAdapter(menuAdapter);
		gview.setOnItemClickListener(this);

		// 清除缓存
		LinearLayout linear_clear_cache = (LinearLayout) view
				.findViewById(R.id.clear_cache);
		linear_clear_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DataCleanManager.cleanInternalCache(activity);
				DataCleanManager.cleanExternalCache(activity);
				Toast.makeText(activity, "清除成功", Toast.LENGTH_LONG).show();
			}
		});

		// 修改密码
		LinearLayout linear_setting_reset = (LinearLayout) view
				.findViewById(R.id.setting_reset);
		linear_setting_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UpdatePwdActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 找回密码
		LinearLayout linear_setting_findpass = (LinearLayout) view
				.findViewById(R.id.setting_findpass);
		linear_setting_findpass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserResetPassActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 关于我们
		LinearLayout linear_setting_about = (LinearLayout) view
				.findViewById(R.id.setting_about);
		linear_setting_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, AboutUsActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 用户协议及隐私
		LinearLayout setting_private = (LinearLayout) view
				.findViewById(R.id.setting_private);
		setting_private.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserPrivateActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 我的客服
		LinearLayout setting_myservice = (LinearLayout) view
				.findViewById(R.id.setting_myservice);
		setting_myservice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, KFActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 常见问题
		LinearLayout linear_setting_question = (LinearLayout) view
				.findViewById(R.id.setting_question);
		linear_setting_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, QAActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 注销
		LinearLayout linear_setting_logout = (LinearLayout) view
				.findViewById(R.id.setting_logout);
		logoutTitle = (TextView) view.findViewById(R.id.settings_logouttitle);
		linear_setting_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user_islogin = PreferenceUtil.getString(
						activity, "user_islogin");
				if ("1".equals(user_islogin)) {
					PreferenceUtil.putString(activity,
							"user_islogin", "0");
					PreferenceUtil.putString(activity,
							"user_memberid", "");
					Toast.makeText(activity, "已成功退出登陆", Toast.LENGTH_LONG)
							.show();
					logoutTitle.setText("登录");
					EventBus.getDefault().post("loginout");// 发送自定义事件
				} else {
					Intent intent = new Intent();
					intent.setClass(activity, UserLoginActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
				}
			}
		});

		// 是否登陆
		String user_islogin = PreferenceUtil.getString(activity,
				"user_islogin");
		if ("1".equals(user_islogin)) {
			loadNewMessage();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String user_islogin = PreferenceUtil.getString(activity,
				"user_islogin");
		if ("1".equals(user_islogin)) {
			logoutTitle.setText("退出登录");
			loadUserInfo();
		} else {
			logoutTitle.setText("登录");
			mineTitleTxt.setText("企业阅读，本土实践");
			linear_mine_subtitle.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化菜单
	 */
	private void initMenuData() {
		int[] menuLogo = { R.drawable.mine_order, R.drawable.mine_collect,
				R.drawable.mine_address, R.drawable.mine_shelf,
				R.drawable.mine_charge, R.drawable.mine_exchange,
				R.drawable.mine_service, R.drawable.mine_history,
				R.drawable.mine_order, R.drawable.mine_buymember,
				R.drawable.mine_invite, R.drawable.mine_message };
		String[] menuText = { "我的订单", "我的收藏", "我的地址", "云书架", "我的书币", "兑换记录",
				"我的关注", "浏览历史", "学习报告", "购买会员", "邀请有礼", "消息中心" };
		for (int i = 0; i < menuLogo.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("menuLogo", menuLogo[i]);
			map.put("menuText", menuText[i]);
			if (i == 10) {
				map.put("newFlag", "1");
			} else {
				map.put("newFlag", "0");
			}
			menuList.add(map);
		}
	}

	/**
	 * 菜单项被点击后
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		switch (position) {
		case 0:
			if (checkLogin()) {
				intent.setClass(activity, MyOrderListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 1:
			if (checkLogin()) {
				intent.setClass(activity, MyCollectionListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 2:
			if (checkLogin()) {
				intent.setClass(activity, AddressListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 3:
			if (checkLogin()) {
				intent.setClass(activity, CloudShelfActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 4:
			if (checkLogin()) {
				intent.setClass(activity, BookMoneyChargeActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 5:
			if (checkLogin()) {
				intent.setClass(activity, MyExchangeListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 6:
			if (checkLogin()) {
				intent.setClass(activity, MyAttentionListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 7:
			if (checkLogin()) {
				intent.setClass(activity, MyHistoryListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 8:
			if (checkLogin()) {
				intent.setClass(activity, MyStudyReportActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 9:
			if (checkLogin()) {
				intent.setClass(activity, RentOrderActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 10:
			if (checkLogin()) {
				intent.setClass(activity, MarketActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		case 11:
			if (checkLogin()) {
				intent.setClass(activity, MessageListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
			break;
		}
	}

	/**
	 * 检测是否登陆
	 */
	private boolean checkLogin() {
		String user_islogin = PreferenceUtil.getString(getActivity(),
				"user_islogin");
		if (!"1".equals(user_islogin)) {
			SvoToast.showHint(activity, "请您登录后查看",
					5);
			Intent intent = new Intent();
			intent.setClass(activity, UserLoginActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 加载用户中心
	 */
	private void loadUserInfo() {
		// 检测网络状态
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// 请求路径
		String url = "https://www.bookstore.example/app/user_getUserInfo.action?memberID="
				+ PreferenceUtil.getString(activity, "user_memberid");

		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					if ("success".equals(response
							.get("err_msg"))) {
						// 头部布局
						linear_mine_subtitle.setVisibility(View.VISIBLE);
						// 用户信息
						member = (JSONObject) response
								.get("results");
						String nickName = member
								.getString("nickName");
						if (nickName == null || "".equals(nickName)
								|| "null".equals(nickName)) {
							mineTitleTxt.setText(member
									.getString("loginName"));
						} else {
							mineTitleTxt.setText(nickName);
						}
						PicUtil.displayImage(
								activity,
								"http://www.bookstore.example"
										+ member.getString("photoPath")
										+ "?s=" + new Date().getTime(),
								mine_avator);
						// 金额
						DecimalFormat df = new DecimalFormat("##.##");
						mineSubTitleTxt.setText(""
								+ df.format(member
										.getDouble("moneySum")));
						if (response.get("enddate") != null
								&& !"".equals(response.get("enddate"))) {
							linear_mine_monthpay.setVisibility(View.VISIBLE);
							String begindate = (String) response
									.get("begindate");
							String enddate = (String) response.get("enddate");
							mineMonthpayEnddateTxt.setText("会员  "
									+ begindate.replace("-", "/") + "—"
									+ enddate.replace("-", "/"));
						} else {
							linear_mine_monthpay.setVisibility(View.GONE);
						}
					} else {
						// 登录失效，恢复未登录状态
						PreferenceUtil.putString(activity,
								"user_islogin", "0");
						logoutTitle.setText("登录");
						mineTitleTxt.setText("企业阅读，本土实践");
						linear_mine_subtitle.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}

		});
	}

	/**
	 * 加载新消息
	 */
	private void loadNewMessage() {
		// 检测网络状态
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// 请求路径
		String url = "https://www.bookstore.example/app/jmessage_loadNotRead.action?memberID="
				+ PreferenceUtil.getString(activity, "user_memberid");

		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if ("success".equals(response
							.get("err_msg"))) {
						int msgNum = response.getInt("messageNum");
						if (msgNum > 0) {
							Map<String, Object> map = menuList.get(menuList
									.size() - 1);
							map.put("newFlag", "1");
							menuList.set(menuList.size() - 1, map);
							menuAdapter.notifyDataSetChanged();
						} else {
							Map<String, Object> map = menuList.get(menuList
									.size() - 1);
							map.put("newFlag", "0");
							menuList.set(menuList.size() - 1, map);
							menuAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
			}

		});
	}

	/**
	 * 接收自定义事件
	 * @param msg
	 */
	@Subscribe
	public void onEventMainThread(String msg) {
		if ("reload_userinfo".equals(msg)) {
			loadUserInfo();
		} else if ("loginout".equals(msg)) {
			linear_mine_subtitle.setVisibility(View.GONE);
			linear_mine_monthpay.setVisibility(View.GONE);
			mine_avator.setImageResource(R.drawable.personal_avatar_unlogin_normal);
			mineTitleTxt.setText("企业阅读，本土实践");
		} else if ("notread_message_reload".equals(msg)) {
			loadNewMessage();
		} else if ("login".equals(msg)) {
			loadNewMessage();
		}
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消注册
        EventBus.getDefault().unregister(this);
    }
    
	/**
	 * 个人中心菜单适配器
	 * 
	 */
	class MenuListAdapter extends BaseAdapter {

		private Context mContext;// 上下文
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();// 数据集合

		public MenuListAdapter(Context mContext,
				List<Map<String, Object>> mList) {
			this.mContext = mContext;
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder holder;
			if (convertView == null) {
				holder = new GViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.tab_mine_menuitem, parent, false);
				holder.new_flag = (TextView) convertView
						.findViewById(R.id.new_flag);
				holder.menu_logo = (ImageView) convertView
						.findViewById(R.id.menu_logo);
				holder.menu_text = (TextView) convertView
						.findViewById(R.id.menu_text);
				convertView.setTag(holder);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}

			Map<String, Object> user = getItem(position);
			holder.menu_text.setText((String) user.get("menuText"));
			holder.menu_logo.setImageResource((Integer) user.get("menuLogo"));
			if ("1".equals(user.get("newFlag"))) {
				holder.new_flag.setVisibility(View.VISIBLE);
			} else {
				holder.new_flag.setVisibility(View.GONE);
			}
			return convertView;
		}

		class GViewHolder {
			TextView new_flag;
			ImageView menu_logo;
			TextView menu_text;
		}
	}
}
