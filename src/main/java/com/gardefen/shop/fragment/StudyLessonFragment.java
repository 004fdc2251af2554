/*
 * Shows the signed-in member's lessons in a grid and opens an audio or video player screen when
 * one is tapped. onCreateView builds the grid around an adapter made from lessonsList.
 * loadMyLessonsList then fetches the member's lessons over HTTP and refills that same list. String
 * events on the default EventBus trigger the same reload while the view exists. The host activity
 * captured in onAttach is used for toasts, the loading dialog, intents and transitions.
 */
package com.gardefen.shop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.LessonAudioViewActivity;
import com.gardefen.shop.activity.LessonViewActivity;
import com.gardefen.shop.adapter.MyLessonsAdapter;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class StudyLessonFragment extends Fragment {

    /**
     * Host captured in onAttach, which the fragment lifecycle runs before onCreateView, so it is
     * set before any toast, dialog or launch here uses it.
     */
    private Activity activity;
    private View view;
    private ExtendGridView myLessonsGridview;
    private MyLessonsAdapter lessonsAdapter;
    /**
     * Each map is one lesson, and the click handler reads its "type" and "videoId" keys; the list
     * is only cleared and refilled, never reassigned.
     */
    private List<Map<String, Object>> lessonsList = new ArrayList<Map<String, Object>>();

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_studycenter_lesson_fragment, container, false);

        // Registration here pairs with unregister in onDestroyView, keeping the two balanced each
        // time the view is rebuilt; EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);

        myLessonsGridview = (ExtendGridView)view.findViewById(R.id.myLessonsGridView);
        myLessonsGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes lessonsList directly, which lines up because the adapter was
                // built from this list.
                Map<String, Object> lesson = lessonsList.get(position);
                String type = (String)lesson.get("type");
                String videoId = (String) lesson.get("videoId");

                // Only "audio" and "video" launch a screen, each given videoId as the "id" extra;
                // any other or missing type makes the tap do nothing.
                if("audio".equals(type)){
                    Intent intent = new Intent();
                    intent.putExtra("id", videoId);
                    intent.setClass(activity, LessonAudioViewActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                            R.anim.umeng_fb_slide_out_from_left);
                }else if("video".equals(type)){
                    Intent intent = new Intent();
                    intent.putExtra("id", videoId);
                    intent.setClass(activity, LessonViewActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                            R.anim.umeng_fb_slide_out_from_left);
                }
            }
        });

        lessonsAdapter = new MyLessonsAdapter(getActivity(), lessonsList);
        myLessonsGridview.setAdapter(lessonsAdapter);

        loadMyLessonsList();

        return view;
    }

    /**
     * Checks run in order: with no network a toast is shown and nothing is sent, while a missing
     * or empty stored member id stops silently.
     */
    private void loadMyLessonsList(){

        if (!NetStateUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        String memberId = PreferenceUtil.getString(getActivity(), "user_memberid");

        if(memberId==null || "".equals(memberId)){
            return;
        }

        String urlPath = "http://www.bookstore.example/app/user_getMyVideosList.action?memberID="+ memberId;
        HttpUtil.get(urlPath, null, new JsonHttpResponseHandler(){

            // Created when the request is issued, shown in onStart and dismissed on both success
            // and failure.
            private LoadDialog loadDialog = new LoadDialog(StudyLessonFragment.this.activity);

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
                    // failure toast; any err_msg other than "success" leaves the list as it was,
                    // with no message.
                    if ("success".equals(response.get("err_msg"))){
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> resultList = deserializer.deserialize(response.get("dataList").toString());
                        // Clearing before adding makes the grid show exactly the server's rows, so
                        // repeated reloads never duplicate entries.
                        lessonsList.clear();
                        lessonsList.addAll(resultList);

                        lessonsAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "加载失败", Toast.LENGTH_LONG).show();
                }
            }

            // A failed request only closes the dialog; the grid keeps its previous rows.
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

        // A reload request and a login both refetch; other strings on the bus are ignored.
        if("bookshelf_mylesson_reload".equals(action)){
            loadMyLessonsList();
        }else if("login".equals(action)){
            loadMyLessonsList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
