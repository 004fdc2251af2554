/*
 * Shows and edits the signed-in member's profile, keyed by the member ID kept in preferences under
 * "user_memberid". On creation it wires the back, photo and save controls, then fetches the
 * profile and fills the username, nickname, mobile and email fields and the circular photo view.
 * Tapping the photo row sends the bitmap now on screen, Base64-encoded, to PhotoUploadActivity
 * under request code 1, and onActivityResult swaps in the image that screen returns. Saving checks
 * the three editable fields locally before posting them, and the photo is not part of that post.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PhotoUtils;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    TextView usernameTxt;
    ClearEditText nicknameTxt, mobileTxt, emailTxt;
    CircleImageView photo;
    Button editBtn;
    boolean isEditable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        usernameTxt = (TextView) findViewById(R.id.username);
        nicknameTxt = (ClearEditText) findViewById(R.id.nickname);
        nicknameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        mobileTxt = (ClearEditText) findViewById(R.id.mobile);
        mobileTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        emailTxt = (ClearEditText) findViewById(R.id.email);
        emailTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
        photo = (CircleImageView) findViewById(R.id.photo);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling overridePendingTransition right after finish makes the closing use these
                // slide animations instead of the default ones; they are the reverse of the pair
                // used when PhotoUploadActivity is opened.
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        LinearLayout photoLayout = (LinearLayout) findViewById(R.id.linear_photo);
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes whatever the photo view currently draws, either the downloaded photo or an
                // image returned by an earlier upload, so the upload screen starts from what the
                // user sees.
                BitmapDrawable bd = (BitmapDrawable) photo.getDrawable();
                String strBase64 = PhotoUtils.bitmapToBase64(bd.getBitmap());
                Intent intent = new Intent();
                String memberID = PreferenceUtil.getString(UserInfoActivity.this, "user_memberid");
                intent.putExtra("from", "userinfo");
                intent.putExtra("memberID", memberID);
                intent.putExtra("imgdata", strBase64);
                intent.setClass(UserInfoActivity.this, PhotoUploadActivity.class);
                // Request code 1 is the value onActivityResult checks for, so changing it here
                // means changing it there too.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        editBtn = (Button) findViewById(R.id.button_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // Loading runs last because the response handler writes straight into the views bound
        // above.
        loadUserInfo();
    }

    /**
     * Fetches the profile with a GET that carries the member ID in the query string. With no
     * network it shows a toast and sends nothing. The handler builds its loading dialog when it is
     * created, shows it in onStart and dismisses it in both onSuccess and onFailure. A reply whose
     * err_msg is not "success" leaves the fields unchanged and shows no message.
     */
    private void loadUserInfo() {
        boolean connected = NetStateUtil.isNetworkAvailable(UserInfoActivity.this);
        if (!connected) {
            Toast.makeText(UserInfoActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String memberID = PreferenceUtil.getString(UserInfoActivity.this, "user_memberid");
        String url = "http://www.app-server.example/app/user_getUserInfo.action?memberID=" + memberID;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(UserInfoActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject resp) {
                super.onSuccess(resp);
                if (loadDialog != null)
                    loadDialog.dismiss();

                try {
                    // resp.get throws when err_msg is absent, and the catch below then reports it
                    // with the load-failure toast.
                    Object status = resp.get("err_msg");
                    if ("success".equals(status)) {
                        JSONObject data = (JSONObject) resp.get("results");
                        // getString throws on a missing key, which jumps to the catch; fields
                        // already set before that key keep their new text.
                        usernameTxt.setText(data.getString("loginName"));
                        nicknameTxt.setText(data.getString("nickName"));
                        mobileTxt.setText(data.getString("mobile"));
                        emailTxt.setText(data.getString("email"));

                        // photoPath is appended to the server root, and the current time in
                        // milliseconds is added as s, so each load asks for a different URL and
                        // any cache keyed by URL cannot return an earlier photo.
                        String url = "http://www.app-server.example"
                                + data.getString("photoPath") + "?s=" + new Date().getTime();
                        PicUtil.displayImage(UserInfoActivity.this, url, photo);
                    }

                } catch (Exception e) {
                    Toast.makeText(UserInfoActivity.this, "个人信息加载失败", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
                if (loadDialog != null)
                    loadDialog.dismiss();
            }
        });
    }

    /**
     * Checks the nickname, then the mobile, then the email, and stops at the first failure with a
     * single toast, so one problem is reported per tap. Nickname length is String.length, a count
     * of UTF-16 chars, so 20 passes and 21 is refused. Both patterns must match the whole string,
     * so an empty mobile or email fails and both fields are in effect required.
     */
    private void save() {
        String nickname = nicknameTxt.getText().toString();
        String phone = mobileTxt.getText().toString();
        String email = emailTxt.getText().toString();

        //校验邮箱的正则
        String emailReg = "^[a-z0-9A-Z._%+-]+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        // Eleven digits, starting with 1 and then a digit from 3 to 9: "13912345678" passes, while
        // "12912345678" and any ten-digit number fail.
        String phoneReg = "^1[3-9]\\d{9}$";

        if (nickname.length() > 20) {
            Toast.makeText(this, "输入的昵称不能超过20个字符", Toast.LENGTH_LONG).show();
        } else {
            if (!phone.matches(phoneReg)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
            } else if (!email.matches(emailReg)) {
                Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_LONG).show();
            } else {
                String memberID = PreferenceUtil.getString(this, "user_memberid");
                // The network check comes after validation, so bad input is still reported while
                // offline.
                boolean connected = NetStateUtil.isNetworkAvailable(UserInfoActivity.this);
                if (!connected) {
                    Toast.makeText(UserInfoActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
                } else {
                    String url = "http://www.app-server.example/app/user_modify.action";
                    RequestParams params = new RequestParams();
                    params.put("email", email);
                    params.put("mobile", phone);
                    params.put("nickName", nickname);
                    params.put("memberID", memberID);

                    HttpUtil.post(url, params, new JsonHttpResponseHandler() {
                                private LoadDialog loadDialog;

                                {
                                    loadDialog = new LoadDialog(UserInfoActivity.this);
                                }

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    loadDialog.show("正在提交...");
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
                                            // On success the screen closes without setting a
                                            // result, so the caller gets no updated data from
                                            // here.
                                            finish();
                                        } else {
                                            Toast.makeText(UserInfoActivity.this, "个人信息修改失败", Toast.LENGTH_LONG).show();
                                        }

                                    } catch (Exception e) {
                                        Toast.makeText(UserInfoActivity.this, "系统错误，修改失败", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable e, String s) {
                                    super.onFailure(e, s);
                                    if (loadDialog != null)
                                        loadDialog.dismiss();
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity.RESULT_OK is -1, so only a confirmed return for request code 1 changes the
        // photo; a cancelled upload leaves the old image. The returned "imgdata" extra is Base64
        // text, the same form sent out, and is decoded back into a bitmap.
        if (requestCode == 1 && resultCode == -1) {
            Bitmap rssBitmap = PhotoUtils.stringToBitmap(data.getStringExtra("imgdata"));
            photo.setImageBitmap(rssBitmap);
        }
    }
}
