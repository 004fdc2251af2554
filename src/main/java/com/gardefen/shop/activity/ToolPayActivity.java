/*
 * Shows a tool with its price and lets the user pay for its order through Alipay or WeChat.
 * onCreate reads the tool and order maps from the intent's "param" extra, fills the views, and
 * keeps the order number and amount for later requests. Tapping a payment row sets payManner, and
 * the pay button dispatches on it; either path posts the order to the shop server and hands the
 * reply to the matching SDK. The Alipay result comes back from a background thread through
 * alipayHandler, while WeChat success arrives as an EventBus string event, and both end in
 * paySuccess. The activity registers with EventBus in onCreate and unregisters in onDestroy, so
 * events are only received while it exists.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.SerializableMap;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 支付界面
 */
public class ToolPayActivity extends BaseActivity {

    private Map<String,Object> tool; // 工具包信息
    private TextView titleTxt; // 工具包标题txt
    private TextView priceTxt; // 工具包价格txt
    private TextView contentTxt; // 工具包内容txt
    private ImageView toolImg; // 工具包缩略图
    private LinearLayout zfbPayView; // 支付宝支付
    private LinearLayout wxPayView; // 微信支付
    private ImageView zfbImage; // 支付宝复选框
    private ImageView wxImage; // 微信复选框
    private Button button_pay;
    /**
     * Null until a payment row is tapped; pay() refuses to continue while it is null or empty, and
     * only "zfb" or "wx" lead to a payment.
     */
    private String payManner; // 支付方式 zfb-支付宝 wx-微信
    /**
     * Set only in pay() just before wxpay(), so invokeWxpay can use it without its own check.
     */
    private IWXAPI wxapi;
    private Map<String,Object> orderMap;
    private String orderNo;
    /**
     * Amount actually charged, taken from the order's orderMoney rather than the tool's displayed
     * price; 0 when orderMoney is absent.
     */
    private Double needPaySum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_pay);
        BaseApplication.getInstance().addActivity(this);
        // Needed so onEventMainThread can receive the WeChat success event; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
        titleTxt = (TextView)findViewById(R.id.tool_title);
        priceTxt = (TextView)findViewById(R.id.tool_price);
        contentTxt = (TextView)findViewById(R.id.tool_desc);
        toolImg = (ImageView)findViewById(R.id.coverimg);
        zfbPayView = (LinearLayout)findViewById(R.id.order_pay_zfb);
        wxPayView = (LinearLayout)findViewById(R.id.order_pay_wx);
        zfbImage = (ImageView)findViewById(R.id.orderpay_zfbcheck);
        wxImage = (ImageView)findViewById(R.id.orderpay_wxcheck);
        LinearLayout linearLayoutBack = (LinearLayout)findViewById(R.id.LinearLayout_back);
        linearLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });
        button_pay = (Button)findViewById(R.id.button_pay);
        button_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        zfbPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中支付宝支付
                zfbImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.checkbox_yesbig));
                wxImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.checkbox_nobig));
                payManner="zfb";
            }
        });
        wxPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 微信支付
                wxImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.checkbox_yesbig));
                zfbImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.checkbox_nobig));
                payManner="wx";
            }
        });
        // The extra must hold a SerializableMap whose toolMap and orderMap entries are both
        // present, since none of the lookups below are null-checked.
        SerializableMap paramMap = (SerializableMap) getIntent().getExtras().get("param");
        Map<String,Object> map = paramMap.getMap();
        tool = (Map<String,Object>)map.get("toolMap");
        orderMap=(Map<String,Object>)map.get("orderMap");
        orderNo=(String)orderMap.get("orderNo");
        // 订单需支付金额
        needPaySum=orderMap.get("orderMoney")==null?0d:Double.valueOf(""+orderMap.get("orderMoney"));
        initBaseInfo(tool);
    }

    private void initBaseInfo(Map<String,Object> tool){
        titleTxt.setText((String) tool.get("affixName"));
        contentTxt.setText((String) tool.get("affixDesc"));
        priceTxt.setText("¥"+tool.get("price"));
        button_pay.setText("¥"+tool.get("price")+"  立即支付");
        // 缩略图
        String affixType=(String)tool.get("affixType");
        // Only the doc, xls and ppt families, old and new extensions, set an icon; any other type
        // leaves toolImg as it is.
        if(".doc".equals(affixType)||".docx".equals(affixType))
            toolImg.setImageResource(R.drawable.tool_doc);
        else if(".xls".equals(affixType)||".xlsx".equals(affixType))
            toolImg.setImageResource(R.drawable.tool_xls);
        else if(".ppt".equals(affixType)||".pptx".equals(affixType))
            toolImg.setImageResource(R.drawable.tool_ppt);
    }

    // 支付
    private void pay(){
        if(payManner==null|| "".equals(payManner)){
            Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
            return;
        }
        if("zfb".equals(payManner)){
            alipay();
        }
        else if("wx".equals(payManner)){
            // The API object is created and registered on every WeChat attempt, before the prepay
            // request is sent.
            wxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
            wxapi.registerApp("WX_APP_ID_PLACEHOLDER");
            wxpay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 支付宝支付
    private void alipay(){
        if(!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // 保留两位小数
        String sumPrice=new DecimalFormat("##0.00").format(needPaySum);
        String memberId=PreferenceUtil.getString(ToolPayActivity.this, "user_memberid");
        // memberID、tradeNo、productName、productDescription、amount 5个参数
        RequestParams params=new RequestParams();
        params.put("memberID", memberId);
        params.put("tradeNo", orderNo);
        params.put("productName", "示例工具");
        params.put("productDescription", "示例工具");
        // The amount goes out in yuan with two decimals, e.g. needPaySum 12.5 becomes "12.50" and
        // a missing orderMoney becomes "0.00".
        params.put("amount", sumPrice);
        String url= "http://www.shop.example/app/jvideo_alipay.action";
        // Each request gets its own LoadDialog, shown in onStart and dismissed on both success and
        // failure; a failure shows no message to the user.
        HttpUtil.post(url, params,new JsonHttpResponseHandler() {
            private LoadDialog loadDialog=new LoadDialog(ToolPayActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog!=null) loadDialog.dismiss();
                String alipayInfo;
                try {
                    // Joins the server's order spec and signature in the quoted key=value form
                    // handed to PayTask; if orderSpec or signedString is missing the exception is
                    // only logged and the user sees nothing.
                    alipayInfo=(String)response.get("orderSpec")+"&sign=\""+(String)response.get("signedString")+"\"&sign_type=\"RSA\"";
                    // 调用支付宝支付
                    invokeAlipay(alipayInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
                if(loadDialog!=null) loadDialog.dismiss();
            }
        });
    }

    /**
     * Created with no looper argument while the activity is constructed, so it handles messages on
     * the main thread and the toasts and navigation below run on the UI thread.
     */
    private Handler alipayHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Message what 1 carries the raw result string returned by PayTask, which
                    // PayResult parses to obtain the status compared below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // 支付成功
                        paySuccess();
                    } else {
                        // “8000”代表支付结果确认中
                        if (TextUtils.equals(resultInfo, "8000")) {
                            Toast.makeText(ToolPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值判断为支付失败
                            if(TextUtils.equals(resultInfo, "4000")){
                                // 订单支付失败
                                Toast.makeText(ToolPayActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // Any status other than the handled ones is shown with its raw
                                // code appended after the dash.
                                Toast.makeText(ToolPayActivity.this, "支付失败-"+resultInfo, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    Toast.makeText(ToolPayActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        };
    };

    // 调用支付宝支付
    private void invokeAlipay(final String payInfo){
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and posts its
        // result to alipayHandler as what 1 rather than touching views directly.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(ToolPayActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                alipayHandler .sendMessage(msg);
            }
        };
        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    // 微信支付
    private void wxpay(){
        if(!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // 转换成以分为单位
        String sumPrice=new DecimalFormat("###").format(needPaySum*100);
        String memberId=PreferenceUtil.getString(ToolPayActivity.this, "user_memberid");
        // memberID、order_no、product_name、order_price 4个参数
        RequestParams params=new RequestParams();
        params.put("memberID", memberId);
        params.put("order_no", orderNo);
        params.put("product_name", "示例工具");
        // The price goes out as whole fen, e.g. needPaySum 12.5 times 100 is 1250, and the "###"
        // pattern prints "1250" with no grouping or decimals.
        params.put("order_price", sumPrice);
        String url= "http://www.shop.example/app/jvideo_wxpay.action";
        HttpUtil.post(url, params,new JsonHttpResponseHandler() {
            private LoadDialog loadDialog=new LoadDialog(ToolPayActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog!=null) loadDialog.dismiss();
                try {
                    // 调用微信支付
                    invokeWxpay(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
                if(loadDialog!=null) loadDialog.dismiss();
            }
        });
    }

    // 调用微信支付
    private void invokeWxpay(JSONObject json){
        try {
            int retcode=-1;
            String sign="";
            String nostr="";
            String timestamp="";
            String partnerid="";
            String packageValue="";
            String prepayid="";
            String appid="";
            JSONObject jsonObject=json;
            // 支付结果，0：成功
            retcode=(int)jsonObject.getInt("retcode");

            appid=jsonObject.getString("appid");
            partnerid=jsonObject.getString("partnerid");
            nostr=jsonObject.getString("noncestr");
            packageValue=jsonObject.getString("package");
            prepayid=jsonObject.getString("prepayid");
            timestamp=jsonObject.getString("timestamp");
            sign=jsonObject.getString("sign");
            // Every field is read before retcode is checked, so a failure reply missing any of
            // them throws and shows the generic call-failed toast instead of the prepay-failure
            // one.
            if(retcode!=0){
                Toast.makeText(this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
                return;
            }
            // 调用微信支付
            PayReq req = new PayReq();
            req.appId=appid;
            req.partnerId=partnerid;
            req.prepayId=prepayid;
            req.nonceStr=nostr;
            req.timeStamp=timestamp;
            req.packageValue=packageValue;
            req.sign=sign;
            // Nothing is returned here; success is handled later when a "wxpay_success" string
            // event reaches onEventMainThread.
            wxapi.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(this, "调用微信支付失败", Toast.LENGTH_LONG).show();
        }
    }

    // 支付成功后续操作
    private void paySuccess(){
        Toast.makeText(this, "工具已经添加到我的书架",
                Toast.LENGTH_LONG).show();
        // This activity also receives the posted string, but onEventMainThread ignores it because
        // only "wxpay_success" matches.
        EventBus.getDefault().post("bookshelf_mylesson_reload");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("index", 2);
        // 设置intent的Flag，使栈中的MainActivity单例
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ACTIVITY_CLEAR_TOP, a MainActivity already in the task has the activities
        // above it, this one included, finished, and receives index 2 as an extra.
        startActivity(intent);
    }

    // 接收支付成功回调
    @Subscribe
    public void onEventMainThread(String event)  {
        // A plain @Subscribe runs on the posting thread; the method receives every String event
        // posted while registered and acts on only one value.
        if ("wxpay_success".equals(event)) {
            paySuccess();
        }
    }
}
