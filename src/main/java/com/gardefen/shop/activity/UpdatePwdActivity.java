/*
 * Lets a user change their password by entering the username, the old password and the new
 * password twice. onCreate binds the four fields and wires the back and submit buttons. save
 * validates the input locally, checks connectivity, then posts username, oldpass and pass to the
 * server. The err_msg in the reply decides the outcome: "success" closes the screen, any other
 * value reports a wrong username or old password.
 */
package com.gardefen.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class UpdatePwdActivity extends BaseActivity {

    ClearEditText usernameTxt;
    ClearEditText oldPasswordTxt;
    ClearEditText passwordTxt;
    ClearEditText repasswordTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatepwd);
        usernameTxt = (ClearEditText) findViewById(R.id.username);
        usernameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        oldPasswordTxt = (ClearEditText) findViewById(R.id.oldpassword);
        oldPasswordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        passwordTxt = (ClearEditText) findViewById(R.id.password);
        passwordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        repasswordTxt = (ClearEditText) findViewById(R.id.repassword);
        repasswordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        LinearLayout linearLayoutBack = (LinearLayout) findViewById(R.id.LinearLayout_back);
        linearLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });

        Button regBtn = (Button) findViewById(R.id.button_reg);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    // 保存
    private void save() {
        // Values are read as typed; only the emptiness checks trim, so spaces around the username
        // or old password are sent unchanged.
        String username=usernameTxt.getText().toString();
        String oldpassword = oldPasswordTxt.getText().toString();
        String password=passwordTxt.getText().toString();
        String repassword=repasswordTxt.getText().toString();
        if ("".equals(username.trim())) {
            Toast.makeText(this, "请输入登录用户名", Toast.LENGTH_LONG).show();
            return;
        }
        if ("".equals(oldpassword.trim())) {
            Toast.makeText(this, "原密码不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        // An empty new password passes this check and is stopped by the length check below;
        // together they require 6 to 16 ASCII letters or digits, e.g. "abc12" fails on length and
        // "abc12!" fails on characters.
        if (!"".equals(password) && !password.matches("[0-9A-Za-z]*")) {
            Toast.makeText(this, "新密码必须是6到16位的数字或字母", Toast.LENGTH_LONG).show();
            return;
        }
        if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(this, "新密码必须是6到16位的数字或字母", Toast.LENGTH_LONG).show();
            return;
        }
        // The new password already passed the character check, so it holds no spaces and the trim
        // changes nothing; the confirmation must match it exactly.
        if(!repassword.equals(password.trim())){
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_LONG).show();
            return;
        }
        if(!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String url= "https://www.shop.example/app/user_updatePwd.action";
        RequestParams param=new RequestParams();
        param.put("username", username);
        param.put("oldpass", oldpassword);
        param.put("pass",password);
        // A LoadDialog per request is shown in onStart and closed on both success and failure; a
        // failed request shows no message.
        HttpUtil.post(url, param,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog=new LoadDialog(UpdatePwdActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("正在提交...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog!=null) loadDialog.dismiss();
                try {
                    // getString throws when err_msg is absent, which lands in the catch and shows
                    // the system-error toast.
                    String success=response.getString("err_msg");
                    if("success".equals(success)){
                        Toast.makeText(UpdatePwdActivity.this, "保存成功，下次登录时生效", Toast.LENGTH_LONG).show();
                        // The screen closes only on success, so after a rejected save the fields
                        // keep their input for correction.
                        finish();
                    }
                    else{
                        Toast.makeText(UpdatePwdActivity.this, "保存失败，用户名或原密码错误", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(UpdatePwdActivity.this, "保存失败，系统发生错误", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
                if(loadDialog!=null) loadDialog.dismiss();
            }
        });

    }
}
