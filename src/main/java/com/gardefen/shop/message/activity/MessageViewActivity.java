/*
 * Shows the full text of one message, fetched by the id string that MessageListActivity puts in
 * the launching intent under "id". onCreate reads the id, wires the back button and calls
 * loadMessage once; the request callback then fills messageView from the reply's nested message
 * object.
 */
package com.gardefen.shop.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class MessageViewActivity extends BaseActivity {
    private String id;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);
        Intent intent = getIntent();
        // May be null if the intent lacks the extra; it is concatenated into the request URL as it
        // is.
        id=intent.getStringExtra("id");

        LinearLayout LinearLayout_back=(LinearLayout)findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        messageView=(TextView)findViewById(R.id.message);
        loadMessage();
    }

    private void loadMessage() {
        // Offline, only a toast shows and the text view stays empty.
        if (!NetStateUtil.isNetworkAvailable(MessageViewActivity.this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.get("http://www.bookstore.example/app/jmessage_view.action?id="+id, null,new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(MessageViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }
            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try{
                    // A reply whose err_msg is not success leaves the view unchanged with no
                    // toast; only a thrown exception, such as one from a missing key, shows the
                    // failure toast.
                    if("success".equals(jsonObject.get("err_msg"))) {
                        JSONObject message=jsonObject.getJSONObject("message");
                        messageView.setText(message.getString("message"));
                    }
                }catch(Exception e){
                    Toast.makeText(MessageViewActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (loadDialog != null){
                    loadDialog.dismiss();
                }
            }
        });
    }
}
