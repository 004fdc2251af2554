/*
 * Lists the signed-in member's tools in a grid and lets each one be opened in a viewer, opened as
 * a file, or mailed to an address. loadMyToolsList fetches the list over HTTP and refills
 * toolsList, the list the adapter was built from. EventBus string events trigger reloads while the
 * view exists. The adapter's button callback either stores the tool's affixId and opens a mail
 * popup, or checks storage permission and passes the file to DownFileService. The popup's send
 * button hands the typed address and that stored affixId to sendmail.
 */
package com.gardefen.shop.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ToolViewActivity;
import com.gardefen.shop.adapter.MyToolsAdapter;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class StudyToolFragment extends Fragment {

    /**
     * Request code passed to EasyPermissions with the storage request, so its result can be told
     * apart from other permission requests.
     */
    private static final int RC_STORAGE_PERM = 123;

    private Activity activity;
    /**
     * contentView holds the mail popup's layout; it is inflated once and passed as the parent view
     * on every showAtLocation call.
     */
    private View view, contentView;
    private ExtendGridView myToolsGridview;
    private MyToolsAdapter toolsAdapter;
    private List<Map<String, Object>> toolsList = new ArrayList<Map<String, Object>>();
    private PopupWindow popupMailWindow;
    /**
     * Written by the "mail" button just before the popup opens and read when send is pressed.
     * Because the popup is built only once, this field is what makes it mail the most recently
     * chosen tool.
     */
    private String affixId;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_studycenter_tool_fragment, container, false);

        EventBus.getDefault().register(this);

        myToolsGridview = (ExtendGridView)view.findViewById(R.id.myToolsGridView);
        myToolsGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Map<String, Object> tool = toolsList.get(position);
                // This local shadows the affixId field, so opening a tool here does not change
                // which tool the mail popup sends.
                String affixId = (String)tool.get("affixId");
                Intent intent = new Intent();
                intent.putExtra("id", affixId);
                intent.setClass(activity, ToolViewActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });

        toolsAdapter = new MyToolsAdapter(getActivity(), toolsList);
        myToolsGridview.setAdapter(toolsAdapter);

        toolsAdapter.setOnViewBtnClickListener(new MyToolsAdapter.ToolBtnListener() {
            @Override
            public void onViewBtnClick(String action, Map<String, Object> toolInfo) {

                // The adapter reports the pressed button as a string; only "mail" and "view" are
                // handled, and anything else is ignored.
                if("mail".equals(action)){
                    affixId = (String)toolInfo.get("affixId");
                    //email
                    showPopMail();
                }else if("view".equals(action)){
                    // Opening the file needs write access to external storage. Without it, only
                    // the permission request is made, with the rationale string and
                    // RC_STORAGE_PERM, and this tap opens nothing.
                    if (hasStoragePermission()) {

                        DownFileService downFileService = new DownFileService(getActivity());
                        downFileService.preOpenFile((String)toolInfo.get("path"), (String)toolInfo.get("affixId"));
                    } else {
                        // Ask for one permission
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_ask),
                                RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });

        loadMyToolsList();

        return view;
    }

    /**
     * Same order of checks as the lesson list: with no network a toast is shown and nothing is
     * sent, and a missing or empty member id stops silently without a request.
     */
    private void loadMyToolsList(){

        if (!NetStateUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        String memberId = PreferenceUtil.getString(getActivity(), "user_memberid");

        if(memberId==null || "".equals(memberId)){
            return;
        }

        String urlPath = "http://www.bookstore.example/app/user_getMyToolsList.action?memberID="+ memberId;
        HttpUtil.get(urlPath, null, new JsonHttpResponseHandler(){

            private LoadDialog loadDialog = new LoadDialog(StudyToolFragment.this.activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {

                if(loadDialog !=null){
                    loadDialog.dismiss();
                }

                super.onSuccess(response);
                try {

                    // A reply without "err_msg" or "dataList" throws into the catch and shows the
                    // failure toast; a non-"success" err_msg keeps the old rows with no message.
                    if ("success".equals(response.get("err_msg"))){
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> resultList = deserializer.deserialize(response.get("dataList").toString());
                        // Clearing before adding replaces the rows with exactly the server's list,
                        // so a reload never duplicates tools.
                        toolsList.clear();
                        toolsList.addAll(resultList);

                        toolsAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "加载失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if(loadDialog !=null){
                    loadDialog.dismiss();
                }
            }
        });
    }

    private void showPopMail(){

        // The popup and its views are built on the first call only and reused afterwards. That is
        // why the send listener reads the affixId field at click time rather than capturing a
        // value.
        if (popupMailWindow == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.tab_bookshelf_mail, null);

            final ClearEditText mailTxt = (ClearEditText) contentView.findViewById(R.id.mail_txt);

            LinearLayout sendmailBtn = (LinearLayout)contentView.findViewById(R.id.sendmail);
            sendmailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String email = mailTxt.getText().toString();

                    sendmail(email, affixId);
                }
            });

            popupMailWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupMailWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBackgroundAlpha(1f);
                }
            });

            // These fixed pixel sizes replace the MATCH_PARENT and WRAP_CONTENT given to the
            // constructor, so the popup is 800 by 400 pixels on any screen.
            popupMailWindow.setHeight(400);
            popupMailWindow.setWidth(800);

            // Focusable lets the email field take keyboard input. With a background drawable set
            // and outside touches enabled, a tap outside dismisses the popup, which fires the
            // listener that restores full opacity.
            popupMailWindow.setFocusable(true);
            popupMailWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
            popupMailWindow.setOutsideTouchable(true);
            popupMailWindow.setTouchable(true);
        }
        // The window is dimmed to half opacity on every show. Only the dismiss listener undoes
        // this, so every way of closing the popup must go through dismiss.
        setBackgroundAlpha(0.5f);
        popupMailWindow.setAnimationStyle(R.style.popwindow_anim_style);
        popupMailWindow.showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
    }

    /**
     * Sets the alpha of the whole activity window, not a single view: 0.5f makes everything half
     * transparent and 1f makes it opaque again.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Validation stops early in this order: a badly formed address shows a toast, no network shows
     * a toast, and a missing member id stops silently. Only then is the request sent.
     */
    private void sendmail(final String email, final String affixId){

        if(!ToolUtil.isEmail(email)){
            Toast.makeText(activity, "请输入正确的Email", Toast.LENGTH_LONG).show();
            return;
        }

        if (!NetStateUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        String memberId = PreferenceUtil.getString(getActivity(), "user_memberid");

        if(memberId==null || "".equals(memberId)){
            return;
        }

        // the address is typed by the user, so it is encoded before going into the query
        String urlPath = "http://www.bookstore.example/app/jtool_sendmail.action?email="+ Uri.encode(email) +"&affixID="+ affixId +"&memberID="+ memberId;
        HttpUtil.get(urlPath, null, new JsonHttpResponseHandler(){

            private LoadDialog loadDialog = new LoadDialog(StudyToolFragment.this.getActivity());

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("正在发送...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);

                if(loadDialog !=null){
                    loadDialog.dismiss();
                }

                try {

                    // Any reply whose err_msg is not "success" shows the failure toast, and a
                    // reply with no err_msg throws into the catch with the same toast.
                    if ("success".equals(response.get("err_msg"))){
                        Toast.makeText(activity, "邮件发送成功", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(activity, "邮件发送失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "邮件发送失败", Toast.LENGTH_LONG).show();
                }

                // The popup closes after any server reply, which also restores window opacity
                // through its dismiss listener. On a network failure it stays open, so the address
                // can be sent again.
                if(popupMailWindow !=null){
                    popupMailWindow.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if(loadDialog !=null){
                    loadDialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onEventMainThread(String action) {

        // A tool reload request and a login both refetch; other strings on the bus are ignored.
        if("bookshelf_mytool_reload".equals(action)){
            loadMyToolsList();
        }else if("login".equals(action)){
            loadMyToolsList();
        }
    }

    private boolean hasStoragePermission() {
        // Checked on every "view" tap instead of being stored, so a permission granted or revoked
        // in the meantime is taken into account.
        return EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so the fragment stops receiving events
        // once its view is gone.
        EventBus.getDefault().unregister(this);
    }
}
