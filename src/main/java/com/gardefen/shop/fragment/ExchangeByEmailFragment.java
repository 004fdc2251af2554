/*
 * Floating dialog that collects an email address and asks the server to send a book's companion
 * files there. onCreate applies the floating dialog style, onCreateView wires the close area and
 * the exchange button, and onResume sizes the window to the screen width minus 100 pixels. submit
 * checks the address, checks the network, then sends a GET with the stored member id, the book id
 * and the email. On a "success" reply the dialog closes and paySuccess posts a reload event and
 * returns to MainActivity. The host must call setBookId before the user can submit.
 */
package com.gardefen.shop.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 通过邮箱兑换提示
 *
 */
public class ExchangeByEmailFragment extends DialogFragment {
    private String bookId;
    private View contentView; // 整个Fragment对应的布局
    private ClearEditText emailTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置样式
        int style = DialogFragment.STYLE_NORMAL, theme = 0;
        // The default theme of 0 is replaced here, so the dialog always uses FloatDialog with
        // STYLE_NORMAL.
        theme = R.style.FloatDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.exchange_email_fragment, container);

        LinearLayout closeBtn = (LinearLayout) contentView.findViewById(R.id.LinearLayout_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.emailTxt = (ClearEditText) contentView.findViewById(R.id.emailTxt);

        final Button button_exchange = (Button) contentView.findViewById(R.id.button_exchange);
        button_exchange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 submit();
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is done here, where the dialog's window exists, and is applied again on every
        // resume.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 获取屏幕宽、高用
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d);

        // For a screen 1080 pixels wide, the dialog becomes 980 pixels wide and as tall as its
        // content.
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.gravity = Gravity.CENTER_VERTICAL;

        // 宽度设置为屏幕宽度减100
        params.width = d.widthPixels - 100;
        // 根据内容自适应高度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(params);
    }

    /**
     * 发邮件
     */
    private void submit() {
        String email = emailTxt.getText().toString();

        // An empty field gets its own hint before the format check runs.
        if("".equals(email)){
            SvoToast.showHint(getActivity(), "请输入邮箱", 5);
            return;
        }

        if (!email.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
            Toast.makeText(getActivity(), "请输入正确的邮箱地址", Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetStateUtil.isNetworkAvailable(getActivity())) {
            SvoToast.showHint(getActivity(), "网络不可用", 5);
        } else {
            // memberID is read from the stored "user_memberid" preference and bookId from
            // setBookId; the values are joined into the query exactly as given.
            String path = "http://shop.example/app/user_addTooToSC.action?memberID="
                    + PreferenceUtil.getString(getActivity(), "user_memberid") + "&bookId=" + this.bookId
                    +"&email=" + email;
            HttpUtil.get(path, null, new JsonHttpResponseHandler() {

                private LoadDialog loadDialog = new LoadDialog(getActivity());

                @Override
                public void onStart() {
                    super.onStart();
                    loadDialog.show("正在处理...");
                    loadDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                    try {
                        // Only an err_msg equal to "success" closes the dialog; any other value
                        // shows "兑换失败". If err_msg is absent, get throws and the empty catch
                        // swallows it, so no feedback is shown.
                        if ("success".equals(response.get("err_msg"))) {
                            dismiss();
                            paySuccess();
                        } else {
                            SvoToast.showHint(getActivity(), "兑换失败", 5);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 兑换成功后打开MainActivity，并给上index参数
     */
    private void paySuccess(){
        String info = "随书其它文件发到您的邮箱，请查收";
        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();

        // A plain string event; any EventBus subscriber that listens for this string can reload
        // its lesson list.
        EventBus.getDefault().post("bookshelf_mylesson_reload");

        // Opens MainActivity with index 2 in the "index" extra; FLAG_ACTIVITY_CLEAR_TOP finishes
        // any activities above an existing MainActivity in the task.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("index", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * submit puts this value into the request, so it has to be set before the exchange button is
     * pressed.
     */
    public void setBookId(String bookId){
        this.bookId = bookId;
    }
}
