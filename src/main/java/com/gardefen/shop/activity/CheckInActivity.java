/*
 * Drives the checkout screen: it copies the cart from ShopCarManager into bookList, draws one row
 * per cart entry, fetches the member's default shipping address, and shows the order total, adding
 * a freight fee when the cart holds paper items that are not self-sold. addressid is shared state:
 * the address request, EventBus address events and the delete event each set it, and submit
 * refuses to post an order while it is null or empty. nonSelfItemNum is counted while rows are
 * drawn, then read by the freight request, and countOrderSum adds freightSum to the item total.
 * The activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.AddressVo;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ExitApplication;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class CheckInActivity extends BaseActivity {

    private Button submitButton;
    private TextView addr_name_txt;
    private TextView addr_mobile_txt;
    private TextView addr_add_txt;
    private TextView order_ordsum_txt;
    private EditText remarkInput;
    /**
     * Null until the address request or an address event fills it; set to "" when the address is
     * deleted, and sent as address_id when an order is posted.
     */
    private String addressid;
    private LinearLayout layout_real;
    private LinearLayout layout_add_address;
    //商品集合
    private List<ShopCarVo> bookList = new ArrayList<ShopCarVo>();
    private ShopCarManager shopCarManager; //购物车管理
    /**
     * Counts cart entries, not quantities: a non-self-sold paper entry counts once, whatever its
     * getBookNum.
     */
    private int nonSelfItemNum = 0; //非自营个数
    private TextView cargo_freight; //运费详情
    /**
     * Starts at 0.0 so countOrderSum can add it when no freight was fetched or the freight request
     * failed.
     */
    private Double freightSum = 0.0;    //运费

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        ExitApplication.getInstance().addActivity(CheckInActivity.class.getName(), this);
        // Must be called before any address event is posted, or the two onEventMainThread handlers
        // never run; onDestroy undoes it.
        EventBus.getDefault().register(this);
        shopCarManager = new ShopCarManager(this);
        LinearLayout return_linearlayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
        submitButton = (Button) findViewById(R.id.button_submit_order);
        addr_name_txt = (TextView) findViewById(R.id.addr_name);
        addr_mobile_txt = (TextView) findViewById(R.id.addr_mobile);
        addr_add_txt = (TextView) findViewById(R.id.addr_add);
        order_ordsum_txt = (TextView) findViewById(R.id.cargo_order_ordsum);
        remarkInput = (EditText) findViewById(R.id.remark_input);
        layout_real = (LinearLayout) findViewById(R.id.layout_real);
        layout_add_address = (LinearLayout) findViewById(R.id.layout_add_address);
        //运费详情
        cargo_freight = (TextView) findViewById(R.id.cargo_freight);
        return_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish to swap the default exit animation for a slide.
                CheckInActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });
        layout_real.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Passes the current address id, possibly null, on to the address list screen.
                intent.putExtra("addressid", addressid);
                intent.setClass(CheckInActivity.this, AddressListActivity.class);
                startActivity(intent);
                CheckInActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        layout_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the add-address screen in "select" mode, passing the current id, which may
                // be null or empty.
                intent.putExtra("optype", "select");
                intent.putExtra("id", addressid);
                intent.setClass(CheckInActivity.this, AddressAddActivity.class);
                startActivity(intent);
                CheckInActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        //初始化数据
        initListData();
        //读取列表内容
        initListView();
        // initListData has to run before initListView, because row drawing and the freight
        // decision read bookList.
        initReceiver();
    }


    /**
     * 载入默认收货地址
     */
    private void initReceiver() {
        // Without a network the two address layouts keep their layout-file visibility and
        // addressid stays null.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String url = "https://www.shop-host.example/app/user_getAddress.action?memberID=" + PreferenceUtil.getString(this, "user_memberid");
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            // One dialog per request, created with the handler; onStart shows it, and both
            // onFailure and onSuccess dismiss it.
            private LoadDialog loadDialog = new LoadDialog(CheckInActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObj) {
                super.onSuccess(jsonObj);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // A JSON null result turns into the string "null" via toString, so this test
                    // sends both a missing value and JSON null to the add-address branch; a
                    // missing "result" key makes get throw, which is caught and leaves the layouts
                    // unchanged.
                    if (jsonObj.get("result") != null && !"null".equals(jsonObj.get("result").toString())) {
                        JSONObject addObj = (JSONObject) jsonObj.get("result");
                        String linkPhone = addObj.getString("linkPhone");
                        String linkPerson = addObj.getString("linkPerson");
                        String area = addObj.getString("area");
                        String address = addObj.getString("address");
                        // Keeps the server's id so submit can send it as address_id.
                        addressid = addObj.getString("id");
                        layout_real.setVisibility(View.VISIBLE);
                        layout_add_address.setVisibility(View.GONE);
                        addr_name_txt.setText("联系人：" + linkPerson);
                        addr_mobile_txt.setText("电话：" + linkPhone);
                        addr_add_txt.setText("地址：" + area + "  " + address);
                    } else {
                        layout_real.setVisibility(View.GONE);
                        layout_add_address.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 填充列表数据
     */
    public void initListData() {
        if (shopCarManager == null) {
            shopCarManager = new ShopCarManager(this);
        }
        // bookList is cleared and refilled rather than replaced, so the field always refers to one
        // list object; a null or empty result leaves it empty.
        List<ShopCarVo> dataList = shopCarManager.getList();
        bookList.clear();
        if (dataList != null && dataList.size() > 0) {
            bookList.addAll(dataList);
        }
    }

    /**
     * 读取列表数据
     */
    private void initListView() {
        LinearLayout layoutlist = (LinearLayout) findViewById(R.id.id_gallery);
        LayoutInflater lf = LayoutInflater.from(this);
        for (ShopCarVo book : bookList) {
            // Inflating with attachToRoot false gives the row the gallery's layout params without
            // adding it, so addView below adds it exactly once.
            View view = lf.inflate(R.layout.horizontal_listview_item, layoutlist, false);
            ImageView book_img_list_item = (ImageView) view.findViewById(R.id.cargo_img_list_item);
            // The cover path is taken as relative to the shop host and joined to it.
            String book_coverImgPath = "http://www.shop-host.example" + book.getCoverImgPath();
            PicUtil.displayImage(this, book_coverImgPath, book_img_list_item);
            TextView book_title_list_item = (TextView) view.findViewById(R.id.cargo_text_list_item);
            TextView booklogo = (TextView) view.findViewById(R.id.cargo_detail_booklogo);
            //是否为自营
            if ("0".equals(book.getIsSelfSale())) {
                book_title_list_item.setText("【严选】" + book.getTitle());
                //计算非自营普通商品个数
                if ("1".equals(book.getBookType())) {
                    nonSelfItemNum++;
                }
            } else {
                book_title_list_item.setText("【自营】" + book.getTitle());
            }
            // bookType "1" gets the paper badge and any other value the electronic badge; both use
            // the same background.
            if ("1".equals(book.getBookType())) {
                booklogo.setText("纸");
                booklogo.setBackgroundResource(R.drawable.round_bgorange);
            } else {
                booklogo.setText("电");
                booklogo.setBackgroundResource(R.drawable.round_bgorange);
            }
            layoutlist.addView(view);
        }
        // Each path ends in countOrderSum: the freight request calls it from every outcome, so the
        // total is drawn only once freightSum is known or the request has given up.
        if (nonSelfItemNum > 0) {
            loadFreightFee();
        } else {
            countOrderSum();
        }
    }

    /**
     * 选中收货地址后刷新显示
     *
     * @param vo 选中的地址
     */
    @Subscribe
    public void onEventMainThread(AddressVo vo) {
        // Shows the address block and hides the add prompt, the same switch the address request
        // makes when it finds a default address.
        layout_real.setVisibility(View.VISIBLE);
        layout_add_address.setVisibility(View.GONE);
        addressid = vo.getId();
        addr_name_txt.setText("联系人：" + vo.getLinkName());
        addr_mobile_txt.setText("电话：" + vo.getLinkPhone());
        addr_add_txt.setText("地址：" + vo.getArea() + vo.getAddress());
    }

    //删除地址
    @Subscribe
    public void onEventMainThread(String result) {
        // Only the "address_delete" message is handled; other strings, such as "shopcar_changed",
        // are ignored. Clearing addressid to "" makes submit reject the order until an address is
        // chosen again.
        if ("address_delete".equals(result)) {
            addressid = "";
            addr_name_txt.setText("联系人：");
            addr_mobile_txt.setText("电话：");
            addr_add_txt.setText("地址：");
        }
    }

    /*
     * 获取运费
     */
    public void loadFreightFee() {
        // With no network the fee stays 0.0 and the total is shown at once.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            countOrderSum();
            return;
        }
        String url = "https://www.shop-host.example/app/order_getFreightFee.action";
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(CheckInActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                countOrderSum();
            }

            @Override
            public void onSuccess(JSONObject jsonObj) {
                super.onSuccess(jsonObj);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // If err_msg is anything other than "success", freightSum stays 0.0 and the
                    // freight line stays hidden, but the total is still drawn below.
                    if ("success".equals(jsonObj.get("err_msg"))) {
                        String initFee = jsonObj.getString("initFee");
                        String addFee = jsonObj.getString("addFee");
                        cargo_freight.setVisibility(View.VISIBLE);
                        //运费 = 初始费用 + 加成费用
                        freightSum = Double.valueOf(initFee) + (nonSelfItemNum - 1) * Double.valueOf(addFee);
                        cargo_freight.setText("其中含严选商品运费￥" + StringUtil.formatDouble(freightSum));
                    }
                } catch (Exception e) {

                }
                countOrderSum();
            }
        });
    }

    /*
     * 提交订单
     */
    public void submit() {
        String remark = remarkInput.getText().toString();
        // String.length counts UTF-16 chars, so the 200 limit counts each Chinese character as
        // one.
        if (remark != null && remark.length() > 200) {
            Toast.makeText(this, "备注不能超过200个字符", Toast.LENGTH_LONG).show();
            return;
        }
        // Checks run in order: remark length, then address, then login, then network; the first to
        // fail shows a toast, or opens login, and stops there.
        if (addressid == null || "".equals(addressid)) {
            Toast.makeText(this, "请填写收货地址", Toast.LENGTH_LONG).show();
            return;
        }
        // Only a stored login flag of "1" allows an order to be posted; any other value sends the
        // user to the login screen without a request.
        if ("1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
            if (!NetStateUtil.isNetworkAvailable(this)) {
                Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
                return;
            }
            String userId = PreferenceUtil.getString(this, "user_memberid");
            String url = "https://www.shop-host.example/app/order_createOrderForAndroid.action";
            RequestParams params = new RequestParams();
            params.put("address_id", addressid);
            params.put("memberID", userId);
            params.put("remark", remark);
            // The products payload is built from bookList as loaded in onCreate, not reread from
            // the manager.
            params.put("products", ShopCarManager.bookListToJson(bookList));
            HttpUtil.post(url, params, new JsonHttpResponseHandler() {
                private LoadDialog loadDialog = new LoadDialog(CheckInActivity.this);

                @Override
                public void onStart() {
                    super.onStart();
                    loadDialog.show("处理中...");
                    loadDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(JSONObject jsonObj) {
                    super.onSuccess(jsonObj);
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                    try {
                        if ("success".equals(jsonObj.get("err_msg"))) {
                            //清除购物车数据栏
                            shopCarManager.clear();
                            //消息推送
                            EventBus.getDefault().post("shopcar_changed");
                            ExitApplication.getInstance().remove();
                            //跳转
                            JSONObject result = jsonObj.getJSONObject("result");
                            Intent intent = new Intent();
                            intent.putExtra("order_id", result.getString("orderID"));
                            intent.setClass(CheckInActivity.this, OrderPayActivity.class);
                            startActivity(intent);
                            CheckInActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
                        } else {
                            Toast.makeText(CheckInActivity.this, "提交失败，稍后再试", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(CheckInActivity.this, "提交失败，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Intent intent = new Intent();
            intent.setClass(this, UserLoginActivity.class);
            startActivity(intent);
            CheckInActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering events to this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /*
     * 购物车待结算金额合计
     */
    public void countOrderSum() {
        // With an empty list the total shows zero and freightSum is not added.
        if (bookList != null && bookList.size() > 0) {
            double ordersum = 0.00;
            for (ShopCarVo book : bookList) {
                // Entries with isGift "1" are left out. For example, 20.0 × 2 plus a gift entry,
                // with a freight fee of 14, gives 40 + 14 = 54 before formatting.
                if (!"1".equals(book.getIsGift())) {
                    ordersum += book.getPrice() * book.getBookNum();
                }
            }
            //返回总金额
            order_ordsum_txt.setText("￥" + StringUtil.formatDouble(ordersum + freightSum));
        } else {
            order_ordsum_txt.setText("￥0.00");
        }
    }
}
