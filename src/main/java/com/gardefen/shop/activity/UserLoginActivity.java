/*
 * Signs a member in either with a username and password or through a third-party account
 * authorised with ShareSDK. Both paths post to the server and pass the JSON reply to the same
 * branching. When the reply's isValidate is "1", processLoginSuccess stores the session in
 * preferences, registers the push device token, posts a "login" event on the EventBus default bus
 * and closes the screen; any other value sends the account data on to UserMobileActivity through
 * checkMobile. Platform listener callbacks are packed into Messages and passed through UIHandler
 * to handleMessage, which first hides the progressDialog that authorize showed.
 */
package com.gardefen.shop.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExitApplication;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mob.MobSDK;
import com.mob.tools.utils.UIHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener, Handler.Callback {
    /**
     * The only value ever placed in Message.what; handleMessage tells outcomes apart by arg1
     * instead.
     */
    private final static int MSG_ACTION_CCALLBACK = 0;
    ClearEditText usernameTxt, passwordTxt;
    /**
     * Created lazily by authorize and reused on later taps, then hidden when any platform outcome
     * reaches handleMessage.
     */
    private LoadDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlogin);

        ExitApplication.getInstance().addActivity(UserLoginActivity.class.getName(), this);
        usernameTxt = (ClearEditText) findViewById(R.id.username);
        usernameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));

        passwordTxt = (ClearEditText) findViewById(R.id.password);
        passwordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        Button loginBtn = (Button) findViewById(R.id.button_login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        Button registBtn = (Button) findViewById(R.id.button_regist);
        registBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UserLoginActivity.this, UserRegistActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        Button resetpwdBtn = (Button) findViewById(R.id.button_resetpass);
        resetpwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UserLoginActivity.this, UserResetPassActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        ImageView wxImg = (ImageView) findViewById(R.id.wxLogin);
        // Both platform icons use this activity's onClick, which tells them apart by view ID.
        wxImg.setOnClickListener(this);
        ImageView qqImg = (ImageView) findViewById(R.id.qqLogin);
        qqImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Platform p;
        switch (v.getId()) {
            case R.id.wxLogin:
                // MobSDK.init runs on every tap, before getPlatform is called.
                MobSDK.init(this);
                p = ShareSDK.getPlatform(Wechat.NAME);
                p.setPlatformActionListener(this);
                p.SSOSetting(false);
                // The type value 1 or 2 only selects a branch in authorize, and both branches
                // there do the same thing.
                authorize(p, 1);
                break;
            case R.id.qqLogin:
                MobSDK.init(this);
                p = ShareSDK.getPlatform(QQ.NAME);
                p.setPlatformActionListener(this);
                p.SSOSetting(false);
                authorize(p, 2);
                break;

        }
    }

    /**
     * Shows the shared progress dialog, then clears any still-valid stored authorisation with
     * removeAccount(true) so the user must authorise again. Last it calls showUser(null), whose
     * outcome comes back through onComplete, onError or onCancel on the listener set in onClick.
     */
    private void authorize(Platform plat, int type) {
        switch (type) {
            case 1:
                if (progressDialog == null) {
                    progressDialog = new LoadDialog(this);
                }
                progressDialog.show();
                break;
            case 2:
                if (progressDialog == null) {
                    progressDialog = new LoadDialog(this);
                }
                progressDialog.show();
                break;
        }

        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.showUser(null);
    }

    /**
     * Trims both fields and refuses to send if either is empty afterwards, so a password of only
     * spaces counts as empty. With no network it shows a toast and returns before any request is
     * built. Any err_msg other than "success" shows the wrong-credentials toast, and both JSON
     * errors and transport failures show the same try-later toast.
     */
    private void login() {

        String uname = "", upass = "";
        try {
            uname = usernameTxt.getText().toString().trim();
            upass = passwordTxt.getText().toString().trim();
        } catch (Exception e) {

        }
        if ("".equals(uname) || "".equals(upass)) {
            Toast.makeText(UserLoginActivity.this, "用户名或密码不能为空", Toast.LENGTH_LONG).show();
        } else {
            try {
                boolean connected = NetStateUtil.isNetworkAvailable(UserLoginActivity.this);
                if (!connected) {
                    Toast.makeText(UserLoginActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ne) {

            }
            try {
                String url = "https://www.app-server.example/app/user_login.action";
                RequestParams params = new RequestParams();
                params.put("userName", uname);
                params.put("password", upass);
                HttpUtil.post(url, params, new JsonHttpResponseHandler() {
                    private LoadDialog loadDialog;

                    {
                        loadDialog = new LoadDialog(UserLoginActivity.this);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        loadDialog.show("正在登录...");
                        loadDialog.setCanceledOnTouchOutside(false);
                    }

                    @Override
                    public void onSuccess(JSONObject resp) {
                        super.onSuccess(resp);
                        // The dialog is dismissed before parsing, so it closes even when parsing
                        // throws.
                        if (loadDialog != null)
                            loadDialog.dismiss();

                        try {
                            Object status = resp.get("err_msg");
                            if ("success".equals(status)) {
                                JSONObject data = (JSONObject) resp.get("results");
                                String isValidate = data.getString("isValidate");
                                // Only the exact string "1" completes sign-in here; every other
                                // value, empty included, goes to the mobile step.
                                if ("1".equals(isValidate))
                                    processLoginSuccess(data);
                                else
                                    checkMobile(data);
                            } else {
                                Toast.makeText(UserLoginActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Toast.makeText(UserLoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String s) {
                        super.onFailure(e, s);
                        if (loadDialog != null)
                            loadDialog.dismiss();
                        Toast.makeText(UserLoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
            }

        }

    }

    /**
     * Throws if loginName, nickName or memberID is missing, and the caller's catch then shows the
     * failure toast. Keys written before the missing one stay in preferences.
     */
    private void processLoginSuccess(JSONObject data) throws Exception {
        PreferenceUtil.putString(this, "user_username", data.getString("loginName"));
        PreferenceUtil.putString(this, "user_nickname", data.getString("nickName"));
        PreferenceUtil.putString(this, "user_memberid", data.getString("memberID"));
        PreferenceUtil.putString(this, "user_islogin", "1");

        // saveToken reads user_memberid back from preferences, so it must run after the putString
        // calls above. Called earlier on a first login, it would find no member ID and return
        // without posting.
        saveToken();//保存token
        // Subscribers that take String events receive "login" before this screen closes.
        EventBus.getDefault().post("login");
        finish();
    }

    /**
     * Copies five string fields from the reply into the intent for UserMobileActivity, then
     * finishes so this screen is dropped once the next one has started. A missing field throws
     * before startActivity, and the caller reports that with a toast.
     */
    private void checkMobile(JSONObject data) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("memberID", data.getString("memberID"));
        intent.putExtra("loginName", data.getString("loginName"));
        intent.putExtra("nickName", data.getString("nickName"));
        intent.putExtra("password", data.getString("password"));
        intent.putExtra("isValidate", data.getString("isValidate"));

        intent.setClass(UserLoginActivity.this, UserMobileActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        finish();
    }

    /**
     * Prints the trace, then starts an activity for the "android.fbreader.action.ERROR" action,
     * whose data URI has only the scheme BookReadingException. The stacktrace extra joins the
     * exception's simple class name, actionName and full trace with ":::", so an IOException with
     * actionName "open" gives "IOException:::open:::" followed by the trace. If no activity
     * handles the intent, the ActivityNotFoundException is printed and otherwise ignored.
     */
    protected void processException(Exception e, String actionName) {
        e.printStackTrace();
        final Intent intent = new Intent(
                "android.fbreader.action.ERROR",
                new Uri.Builder().scheme("BookReadingException").build()
        );
        intent.putExtra("fbreader.message", e.getMessage());
        final StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        intent.putExtra("fbreader.stacktrace", e.getClass().getSimpleName() + ":::" + actionName + ":::" + writer.toString());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

        // arg1 holds the outcome code that handleMessage reads: 1 here, 2 in onError and 3 in
        // onCancel. arg2 keeps the SDK's action code, and obj holds the platform, or the throwable
        // on error.
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        // Passing the message through UIHandler, with this activity as callback, moves the
        // follow-up work out of this SDK callback and into handleMessage.
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {

        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = t;
        UIHandler.sendMessage(msg, this);

    }

    @Override
    public void onCancel(Platform platform, int action) {

        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        hideProgressDialog();
        switch (msg.arg1) {
            case 1:
                final Platform platform = (Platform) msg.obj;
                final String userId = platform.getDb().getUserId();
                String userName = platform.getDb().getUserName();
                String token = platform.getDb().getToken();

                try {
                    String url = "https://www.app-server.example/app/user_checkLoginOrRegist.action";
                    RequestParams params = new RequestParams();
                    params.put("username", userId);
                    params.put("nickname", userName);
                    params.put("token_id", token);
                    params.put("registSrc", "2");

                    HttpUtil.post(url, params, new JsonHttpResponseHandler() {
                        private LoadDialog loadDialog;

                        {
                            loadDialog = new LoadDialog(UserLoginActivity.this);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            loadDialog.show("正在登录...");
                            loadDialog.setCanceledOnTouchOutside(false);
                        }

                        @Override
                        public void onSuccess(JSONObject resp) {
                            super.onSuccess(resp);
                            if (loadDialog != null)
                                loadDialog.dismiss();

                            try {
                                Object status = resp.get("err_msg");
                                if ("success".equals(status)) {
                                    JSONObject data = (JSONObject) resp.get("results");
                                    String isValidate = data.getString("isValidate");
                                    if ("1".equals(isValidate))
                                        processLoginSuccess(data);
                                    else
                                        checkMobile(data);
                                } else {
                                    Toast.makeText(UserLoginActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                Toast.makeText(UserLoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String s) {
                            super.onFailure(e, s);
                            if (loadDialog != null)
                                loadDialog.dismiss();
                            Toast.makeText(UserLoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                }
                break;
            case 2:
                Toast.makeText(UserLoginActivity.this, "授权登录失败", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(UserLoginActivity.this, "授权登录取消", Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }


    /**
     * 保存用户push的token
     */
    private void saveToken() {
        // Returns without sending anything when offline, when no deviceToken is stored, or when
        // user_memberid is null or empty. The checks run in that order, so when offline the
        // preferences are not read at all.
        boolean connected = NetStateUtil.isNetworkAvailable(this);
        if (!connected)
            return;

        RequestParams params = new RequestParams();

        String dt = PreferenceUtil.getString(this, "deviceToken");
        if (dt == null || "".equals(dt))
            return;

        String memberID = PreferenceUtil.getString(this, "user_memberid");
        if (memberID == null || "".equals(memberID))
            return;

        //sv: system version
        //os: operate system
        //pm: product model
        //mid: member id
        //dt: device token
        params.put("sv", Build.VERSION.RELEASE);
        params.put("os", "android");
        params.put("pm", Build.MODEL);
        params.put("mid", memberID);
        params.put("dt", dt);

        // The reply is never inspected, because each override only calls super; a failed
        // registration is neither reported nor retried.
        HttpUtil.post("https://www.app-server.example/app/jpush.action", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(JSONObject resp) {
                super.onSuccess(resp);
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
            }
        });

    }

}
