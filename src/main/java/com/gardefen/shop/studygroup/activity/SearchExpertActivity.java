/*
 * Lets a logged-in member search experts for a study group, page through the results with
 * pull-to-refresh, and buy an expert's service through Alipay or WeChat Pay. onCreate wires the
 * search box, list and adapter. loadDataList then fetches pages by keyword and appends them to
 * dataList, which the adapter displays. Tapping an expert's check button stores that row in
 * checkAuthor and opens a bottom popup, whose pay button calls pay; pay asks the server for an
 * order and hands the reply to invokeAlipay or invokeWxpay. Both payment paths end in
 * showConfirmDialog: Alipay through alipayHandler, WeChat through a "wxpay_success" string event.
 */
package com.gardefen.shop.studygroup.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ExpertViewActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.studygroup.adapter.GroupExpertListAdapter;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class SearchExpertActivity extends BaseActivity {
	
	private PullToRefreshListView listView;
	private ClearEditText editText;
	
	/**
	 * Read from the launching intent and sent with the pay request, so the purchase is tied to
	 * this group; it is null if the extra was not supplied.
	 */
	private String groupId;
	
	/**
	 * Set to true after a non-empty search. The text watcher checks it, so clearing the box
	 * reloads the unfiltered list once rather than on every edit of empty text.
	 */
	private boolean isSearchState=false;
	
	private GroupExpertListAdapter listAdapter;
	/**
	 * The same list instance is handed to the adapter, so it is only changed in place with clear
	 * and addAll; assigning a new list would leave the adapter showing the old one.
	 */
	private List<Map<String,Object>> dataList= new ArrayList<Map<String,Object>>();
	
	/**
	 * currentPage is the next page to request. pageCount is -1 while more pages may follow,
	 * otherwise it holds the number of the last page loaded.
	 */
	private int currentPage=1;
	private int perPage=10;
	private int pageCount=1;
	
	private CircleImageView phoneImg;
	private TextView authorNameTxt;
	private TextView servicePriceTxt;
	private TextView tipTxt;
	
	private View contentView;
	private PopupWindow popupJoinWindow;
	/**
	 * The row map chosen in the adapter; showExpertPay reads imgPath and authorName from it, and
	 * pay reads authorID.
	 */
	private Map<String, Object> checkAuthor;
	
	/**
	 * Default values shown in the popup until a list response overwrites them; each successful
	 * load replaces both, so the popup shows the latest values.
	 */
	private String servicePrice="2000";
	private String serviceTip="";
	
	private LinearLayout order_pay_zfb;
	private ImageView orderpay_zfbcheck;
	private LinearLayout order_pay_wx;
	private ImageView orderpay_wxcheck;
	
	/**
	 * Either "alipay" or "wx", set by the two option rows in the popup; it is null until one is
	 * tapped and keeps its value across later openings of the popup.
	 */
	private String payManner;
	
	
	/**
	 * Created in pay's success branch just before invokeWxpay calls sendReq on it.
	 */
	private IWXAPI wxapi; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_searchexpert);
		groupId=getIntent().getStringExtra("groupId");
	
		LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
		LinearLayout_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SearchExpertActivity.this.finish();
		    	SearchExpertActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
        });
		
		editText=(ClearEditText) findViewById(R.id.search_txt);
		editText.setHintTextColor(getResources().getColor(R.color.black_bababa));
		editText.addTextChangedListener(searchTextWatcher);
		LinearLayout LinearLayout_search = (LinearLayout) findViewById(R.id.LinearLayout_search);
		LinearLayout_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Trimming makes a whitespace-only query count as empty, so it never starts a
				// search.
				if("".equals(editText.getText().toString().trim())){
					Toast.makeText(SearchExpertActivity.this, "搜索关键字不能为空", Toast.LENGTH_LONG).show();;
					return;
				}
				// Clearing the list and restarting at page 1 makes the search results replace the
				// current rows instead of being appended to them.
				isSearchState=true;
				dataList.clear();
				currentPage=1;
				loadDataList();
			}
        });
		
		listView = (PullToRefreshListView)findViewById(R.id.searchmore_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Emptying the list and notifying before the request clears the rows at once; the
				// reload uses whatever keyword is currently in the box, so an active search stays
				// filtered.
				dataList.clear();
				listAdapter.notifyDataSetChanged();
				currentPage=1;
				loadDataList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Trace with perPage 10: a full first page sets currentPage 2 and pageCount -1, so
				// a pull-up loads page 2. If that returns 4 rows, pageCount becomes 2, and the
				// next pull-up sees 2>=2 with pageCount not -1, so it just ends the refresh.
				if(currentPage>=pageCount && pageCount!=-1){
					 	listView.setIsComplete(true);
					 	listView.onRefreshComplete();
					} else {
						loadDataList();
					}
			}
  		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		          // Row taps only log the position; viewing or buying an expert goes through the
		          // adapter's button listener below.
		          Log.d("brace.info","================" + position);
		       }
		    });
		// listAdapter is assigned after the refresh listener is set, but that listener only reads
		// it when a pull happens, which is after this point.
		listAdapter=new GroupExpertListAdapter(this, dataList);
		listAdapter.setOnCheckBtnClickListener(new GroupExpertListAdapter.GroupExpertListBtnListener() {
			@Override
			public void onCheckBtnClick(Map<String, Object> map) {
                // The chosen row must be stored before showExpertPay runs, because the popup fills
                // its views from checkAuthor.
                checkAuthor=map;
				showExpertPay();				
			}
			@Override
			public void onViewBtnClick(Map<String, Object> map) {
	            Intent intent = new Intent();
	            intent.putExtra("id", (String)map.get("authorID"));
	    		intent.setClass(SearchExpertActivity.this, ExpertViewActivity.class);
	    		startActivity(intent);
	    		SearchExpertActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);	
			}
		});
		listView.setAdapter(listAdapter);
		// The first load runs with the empty search box, so it lists experts without a keyword
		// filter.
		loadDataList();


	}
	
	/**
	 * Each exit path calls onRefreshComplete so the pull indicator is never left spinning. A load
	 * needs network access and the stored login flag equal to "1".
	 */
	private void loadDataList(){
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();;
			listView.onRefreshComplete();
			return;
		}
		String user_islogin=PreferenceUtil.getString(this, "user_islogin");
		if(!"1".equals(user_islogin)){
			Toast.makeText(this, "请您登陆后操作", Toast.LENGTH_LONG).show();;
			listView.onRefreshComplete();
			return;
		}
		String memberId=PreferenceUtil.getString(this, "user_memberid");
		
		// Only the keyword is URI-encoded; the page number and perPage decide which slice of
		// results the server returns.
		String url = "http://www.bookshop.example/app/jgroup_queryExpertList.action?keyword="+Uri.encode(editText.getText().toString())+"&memberID="+memberId+"&pageCurrent="+currentPage+"&size="+perPage;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			// A new dialog is created per request: it is shown in onStart and dismissed in both
			// onSuccess and onFailure.
			private LoadDialog loadDialog = new LoadDialog(SearchExpertActivity.this);
	                @Override
	                public void onStart() {
	                    super.onStart();
	                    loadDialog.show("加载中...");
	                    loadDialog.setCanceledOnTouchOutside(false);//不可手动取消

	                }

	                @Override
	                public void onSuccess(JSONObject response) {
	                    super.onSuccess(response);
	                    if(loadDialog != null)
	                    loadDialog.dismiss();
	                    JSONDeserializer<List<Map<String, Object>>> json = new JSONDeserializer<List<Map<String, Object>>>();
	            		try {
							List<Map<String, Object>> list = json.deserialize(response.get("dataList")
									.toString());
							
							// Rows are appended, so callers that want a fresh list must clear
							// dataList and reset currentPage first, as the search and pull-down
							// paths do.
							dataList.addAll(list);
							servicePrice=response.getString("servicePrice");
							serviceTip=response.getString("serviceTip");
							listAdapter.notifyDataSetChanged();
							listView.onRefreshComplete();
							// A page shorter than perPage is taken as the last one; a full page
							// advances currentPage, so the next pull-up asks for the following
							// page.
							if(list.size()<perPage){
								pageCount=currentPage;
								listView.setIsComplete(true);
							}else{
								listView.setIsComplete(false);
								pageCount=-1;
							    currentPage++;
							}
							
						} catch (Exception e) {
						}
	                }

	                // On failure currentPage is not advanced, so the next pull-up requests the
	                // same page again.
	                public void onFailure(Throwable arg0, String arg1) {
	                    super.onFailure(arg0, arg1);
	                    if(loadDialog != null)
	                    loadDialog.dismiss();
	                    listView.onRefreshComplete();
	                }
			
		});
	}
	
	/**
	 * The popup and its views are built only on first use and then reused; later calls just refill
	 * the texts and image for the currently chosen expert.
	 */
	private void showExpertPay(){
		
		if(popupJoinWindow==null){
			LayoutInflater inflater = LayoutInflater.from(this);
			contentView = inflater.inflate(R.layout.activity_group_checkexpert, null);
			
			phoneImg=(CircleImageView) contentView.findViewById(R.id.phoneImg);
			authorNameTxt = (TextView) contentView.findViewById(R.id.title);    
			servicePriceTxt = (TextView) contentView.findViewById(R.id.price);    
			tipTxt = (TextView) contentView.findViewById(R.id.tipTxt);      
			LinearLayout save = (LinearLayout) contentView.findViewById(R.id.save);      
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pay();
				}
			});
			
			order_pay_zfb=(LinearLayout) contentView.findViewById(R.id.order_pay_zfb);
			orderpay_zfbcheck=(ImageView) contentView.findViewById(R.id.orderpay_zfbcheck);
			// Each option row switches both check images so that only one method ever looks
			// selected, and it records the choice in payManner.
			order_pay_zfb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					orderpay_wxcheck.setImageResource(R.drawable.checkbox_nobig);
					orderpay_zfbcheck.setImageResource(R.drawable.checkbox_yesbig);
					payManner="alipay";
				}
			});
			order_pay_wx=(LinearLayout) contentView.findViewById(R.id.order_pay_wx);
			orderpay_wxcheck=(ImageView) contentView.findViewById(R.id.orderpay_wxcheck);
			order_pay_wx.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					orderpay_zfbcheck.setImageResource(R.drawable.checkbox_nobig);
					orderpay_wxcheck.setImageResource(R.drawable.checkbox_yesbig);
					payManner="wx";
				}
			});
	
			
			popupJoinWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			popupJoinWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			// The fixed height replaces the WRAP_CONTENT passed to the constructor.
			popupJoinWindow.setHeight(900);
			// Making the popup focusable and touchable from outside lets a tap outside dismiss it,
			// which fires the dismiss listener that restores the background alpha.
			popupJoinWindow.setFocusable(true);
			popupJoinWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
			popupJoinWindow.setOutsideTouchable(true);
			popupJoinWindow.setTouchable(true);
		}
		// Refilled on every opening, so the popup reflects the current checkAuthor and the
		// servicePrice and serviceTip from the latest list response.
		PicUtil.displayImage(this, "http://www.bookshop.example"+checkAuthor.get("imgPath"), phoneImg);
		authorNameTxt.setText((String)checkAuthor.get("authorName"));       
		servicePriceTxt.setText(servicePrice+"元/月");   
		tipTxt.setText(serviceTip);
		
		
		// Dims the activity behind the popup; onDismiss puts it back to 1.
		setBackgroundAlpha(0.5f);
		
		popupJoinWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupJoinWindow.showAtLocation(contentView,Gravity.BOTTOM, 0, 0); 

	}
	/**
	 * Changes the alpha of the whole activity window, where 1f is fully opaque and 0.5f half
	 * transparent.
	 */
	public void setBackgroundAlpha(float bgAlpha) {  
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        lp.alpha = bgAlpha;  
        getWindow().setAttributes(lp);  
    }  
	
	/**
	 * The checks run in order: login first (which opens the login screen), then the payment
	 * method, then the network; only when all pass is the order request posted.
	 */
	private void pay() {
		String user_islogin=PreferenceUtil.getString(this, "user_islogin");
		if(!"1".equals(user_islogin)){
			SvoToast.showHint(this, "请您先登录后再支付", 5);
        	Intent intent = new Intent();
    		intent.setClass(this, UserLoginActivity.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);	
			return;
		}
		if (payManner == null || "".equals(payManner)) {
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();;
			return;
		}
		String memberId=PreferenceUtil.getString(this, "user_memberid");
		
		String url = "http://www.bookshop.example/app/jgroup_topay.action";
		RequestParams params=new RequestParams();
		params.put("payManner", payManner);
		params.put("memberID", memberId);
		params.put("groupId", groupId);
		params.put("authorId", (String)checkAuthor.get("authorID"));	
		HttpUtil.post(url, params, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog =  new LoadDialog(SearchExpertActivity.this);
		                @Override
		                public void onStart() {
		                    super.onStart();
		                    loadDialog.show("加载中...");
		                    loadDialog.setCanceledOnTouchOutside(false);//不可手动取消

		                }

		                @Override
		                public void onSuccess(JSONObject response) {
		                    super.onSuccess(response);
		                    if(loadDialog != null)
		                    loadDialog.dismiss();
		                    try {
								String err_msg = response.getString("err_msg");
								
								// An err_msg of "success" means the server created an order; the
								// rest of the response then carries the data for the chosen
								// payment method.
								if("success".equals(err_msg)){
						    		if ("wx".equals(payManner)) {
						    			// The WeChat API object is created and registered on every
						    			// payment, before invokeWxpay uses it.
						    			wxapi = WXAPIFactory.createWXAPI(SearchExpertActivity.this, "YOUR_WX_APP_ID");
						    			wxapi.registerApp("YOUR_WX_APP_ID");
						    			invokeWxpay(response);
									} else if ("alipay".equals(payManner)) {
										try {
											// getString throws if "reval" is missing; the inner
											// catch then reports a signing failure instead of the
											// generic order error.
											String reval=response.getString("reval");
											invokeAlipay(reval);
										} catch (Exception e) {
											e.printStackTrace();
											SvoToast.showHint(SearchExpertActivity.this, "支付宝签名失败", 5);
										} 
										
									}
								}else{
									SvoToast.showHint(SearchExpertActivity.this, "支付订单生成失败", 5);
								}
								
								
							} catch (Exception e) {
								SvoToast.showHint(SearchExpertActivity.this, "支付订单生成失败", 5);
							}
		                }

		                public void onFailure(Throwable arg0, String arg1) {
		                    super.onFailure(arg0, arg1);
		                    if(loadDialog != null)
		                    loadDialog.dismiss();
		                }
		});

	}
	/*************************************************************************************************************************
	 * *****************************************支付宝调用逻辑****************************************************************
	 * **********************************************************************************************************************/
    private Handler alipayHandler = new Handler() {
        // Created while the activity is constructed on the main thread, so handleMessage runs
        // there and can show toasts and dialogs for results sent from the payment thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                PayResult payResult = new PayResult((String) msg.obj);
                String resultInfo = payResult.getResultStatus();
                // A status of "9000" leads to the purchase confirmation, "8000" and "4000" get
                // their own messages, and any other status is shown after the failure text.
                if (TextUtils.equals(resultInfo, "9000")) {
        			showConfirmDialog();
                } else {
                    if (TextUtils.equals(resultInfo, "8000")) {
                        Toast.makeText(SearchExpertActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultInfo, "4000")) {
                        Toast.makeText(SearchExpertActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(SearchExpertActivity.this, "支付失败-"+resultInfo,Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Shows whatever object came with the message as a check result.
            case 2: {
                Toast.makeText(SearchExpertActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
            }
        };
    };
    
    
    /**
     * PayTask.pay blocks until the Alipay flow returns, so it runs on a new thread; the result
     * string is sent back to alipayHandler with what set to 1.
     */
    private void invokeAlipay(final String payInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(SearchExpertActivity.this);
                String result = alipay.pay(payInfo,true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

	
	
	
	/**************************************************************************************************************
	 * 微信支付逻辑
	 **************************************************************************************************************/
	private void invokeWxpay(JSONObject response){
		try {
			// All fields are read before retcode is checked, so a missing key throws a
			// JSONException, which the catch below turns into the generic WeChat failure toast.
			int retcode = response.getInt("retcode");
			
			String appid = response.getString("appid");
			String partnerid = response.getString("partnerid");
			String noncestr = response.getString("noncestr");
			String packageValue = response.getString("package");
			String prepayid = response.getString("prepayid");
			String timestamp = response.getString("timestamp");
			String sign = response.getString("sign");
			
            //retcode不为0表明获取微信预支付单号失败
            if (retcode != 0) {
            	Toast.makeText(this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
            	return;
            }
            // 发送支付请求
            PayReq req = new PayReq();
            req.appId = appid;  
            req.partnerId = partnerid; // 商户号 
            req.prepayId = prepayid; // 预支付交易会话ID 
            req.nonceStr = noncestr; 
            req.timeStamp = timestamp;
            req.packageValue = packageValue;
            req.sign = sign;
            // Relies on wxapi having been created in pay; the outcome of the payment comes back
            // later as a string event handled by onEventMainThread.
            wxapi.sendReq(req); 
		} catch (Exception e) {
        	Toast.makeText(SearchExpertActivity.this, "调用微信支付失败", Toast.LENGTH_LONG).show();
		} 

	}
    /**
     * 支付回调
     * @param str
     */
    @Subscribe
	public void onEventMainThread(String str){
		 // Any other posted string is ignored here.
		 if("wxpay_success".equals(str)){
			 showConfirmDialog();
		 }
	}
    
	private void showConfirmDialog(){
        // Posts the "login" event before building the dialog, so subscribers are notified as soon
        // as payment succeeds, whether or not the user taps confirm.
        EventBus.getDefault().post("login");
		CustomDialog.Builder builder = new CustomDialog.Builder(SearchExpertActivity.this);
		builder.setType("info");
		builder.setTitle("提示信息");
		builder.setMessage("您已成功购买导师服务，学习过程中有何疑惑，可以向导师咨询！");
		builder.setNegativeButton("确认",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // After confirming, the "study_task_save_success" event is posted and the
                    // activity closes with the same slide-out animation as the back button.
                    EventBus.getDefault().post("study_task_save_success");
					SearchExpertActivity.this.finish();
			    	SearchExpertActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
                }
            });
        builder.create().show();
	}
	
	
	/**
	 * Only afterTextChanged does work; the other two callbacks are required by the interface and
	 * left empty.
	 */
	private TextWatcher searchTextWatcher= new TextWatcher() {
		
		public void afterTextChanged(Editable s) {
			// Fires only when the box becomes empty after a search, resetting to page 1 and
			// reloading the unfiltered list; ordinary typing never triggers a request.
			if("".equals(editText.getText().toString().trim()) && isSearchState){
				dataList.clear();
				currentPage=1;
				isSearchState=false;
				loadDataList();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}
	};

	
	
}
