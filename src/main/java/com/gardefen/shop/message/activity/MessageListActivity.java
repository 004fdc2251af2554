/*
 * Shows a paged, pull-to-refresh list of the signed-in member's messages, fetched as JSON over
 * HTTP, and opens a single message when its row is tapped. MessageListActivity owns messageList
 * and hands that same list object to MessageListAdapter, so any append or clear done by the
 * request callbacks only shows after a notifyDataSetChanged call. Paging state lives in
 * currentPage and pageCount: loadMessageList requests currentPage, appends the rows, then either
 * advances currentPage or fixes pageCount. A pull-down resets both before reloading. clearAll asks
 * the server to delete everything and empties the local list only when the reply reports success.
 */
package com.gardefen.shop.message.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    /**
     * Backs both the activity's callbacks and the adapter, which reads this same list object, so
     * it must be changed in place rather than reassigned.
     */
    private List<Map<String, Object>> messageList = new ArrayList<>();
    private MessageListAdapter adapter;
    // -1 while more pages may follow; otherwise the last page loaded
    private int pageCount=-1;
    /**
     * Page number sent with the next request; starts at 1 and moves forward only after a full page
     * arrives.
     */
    private int currentPage=1;
    /**
     * Page size sent to the server and also the threshold for spotting the last page: a reply
     * shorter than this ends paging.
     */
    private int perPage=20;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        listView=(PullToRefreshListView)findViewById(R.id.message_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears the list and paging state only when the network is up; offline, the old
                // rows stay and loadMessageList just shows its toast and stops the spinner.
                if (NetStateUtil.isNetworkAvailable(MessageListActivity.this)) {
                    messageList.clear();
                    adapter.notifyDataSetChanged();
                    currentPage=1;
                    pageCount=-1;
                }
                loadMessageList();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests the next page only while pageCount is still -1; once the last page is
                // known, the footer is marked complete and the spinner stopped without any
                // request.
                if(pageCount==-1)
                {
                    loadMessageList();
                }
                else
                {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }

            }
        });

        LinearLayout LinearLayout_back=(LinearLayout)findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });
        LinearLayout LinearLayout_clear=(LinearLayout)findViewById(R.id.LinearLayout_clear);
        LinearLayout_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty list opens no dialog.
                if(messageList.size()>0)
                {
                    CustomDialog.Builder builder = new CustomDialog.Builder(MessageListActivity.this);
                    // The positive button carries the cancel label and only dismisses; deletion
                    // runs from the negative button below.
                    builder.setType("confirm").setTitle("确认信息").setMessage("您确认要删除所有信息吗？").setPositiveButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearAll();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }


            }
        });

        adapter=new MessageListAdapter(this,messageList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row read locally before opening it, so its unread flag hides at once
                // without a reload; the id is passed on as a string built by concatenation.
                Map<String, Object> obj = messageList.get(position);
                if(!"1".equals(obj.get("isRead")))
                {
                    obj.put("isRead", "1");
                    adapter.notifyDataSetChanged();
                }
                Intent intent = new Intent();
                intent.putExtra("id", "" + obj.get("id"));
                intent.setClass(MessageListActivity.this, MessageViewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        loadMessageList();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Posts this string event on the default EventBus whenever the screen closes, so
        // subscribers to it can react to read states changed here.
        EventBus.getDefault().post("notread_message_reload");
    }


    /**
     * Fetches page currentPage of perPage rows for the member id stored in preferences and appends
     * them. Example with perPage 20: page 1 returns 20 rows, so currentPage becomes 2; page 2
     * returns 7, so pageCount becomes 2 and later pull-ups send nothing. With exactly 40 messages,
     * page 3 returns 0 rows and sets pageCount to 3.
     */
    private void loadMessageList() {
        if (!NetStateUtil.isNetworkAvailable(MessageListActivity.this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }
        HttpUtil.get("http://www.bookstore.example/app/jmessage_getList.action?memberID="+ PreferenceUtil.getString(MessageListActivity.this, "user_memberid")+"&pageCurrent="+currentPage+"&size="+perPage, null,new JsonHttpResponseHandler() {
            // Each request gets its own loading dialog, shown in onStart and dismissed in both
            // outcome callbacks.
            private LoadDialog loadDialog = new LoadDialog(MessageListActivity.this);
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
                    // A missing err_msg or dataList key, or a reply that does not deserialize to a
                    // list of maps, throws and lands in the catch below, which ends the refresh
                    // and shows the same failure toast.
                    if("success".equals(jsonObject.get("err_msg"))) {
                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(jsonObject.get("dataList").toString());
                        // Rows are appended, never replaced; a pull-down cleared the list
                        // beforehand, so a fresh load starts from empty.
                        messageList.addAll(dataList);
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        if(dataList.size()<perPage){
                            listView.setIsComplete(true);
                            pageCount=currentPage;
                        }
                        else{
                            listView.setIsComplete(false);
                            currentPage++;
                        }
                    }
                    else {
                        listView.onRefreshComplete();
                        Toast.makeText(MessageListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    listView.onRefreshComplete();
                    Toast.makeText(MessageListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (loadDialog != null){
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
                Toast.makeText(MessageListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks the server to delete all of the member's messages. The local list is cleared only when
     * err_msg is success; any other reply, parse error or network failure leaves the list as it is
     * and does nothing beyond closing the dialog. The paging counters are not reset here.
     */
    private void clearAll() {
        if (!NetStateUtil.isNetworkAvailable(MessageListActivity.this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.get("http://www.bookstore.example/app/jmessage_clear.action?memberID="+ PreferenceUtil.getString(MessageListActivity.this, "user_memberid"), null,new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(MessageListActivity.this);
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
                    if("success".equals(jsonObject.get("err_msg"))) {
                        messageList.clear();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(MessageListActivity.this, "信息已清空", Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){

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

    class MessageListAdapter extends BaseAdapter {
        /**
         * This initial empty list is replaced in the constructor by the activity's own list.
         */
        private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
        private Context mContext;

        public MessageListAdapter(Context context, List<Map<String, Object>> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when rows are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GViewHolder holder;
            // Inflates a row only when no recycled view is given, and caches its three text views
            // in a holder stored as the view's tag; recycled views reuse that holder.
            if (convertView == null) {
                holder = new GViewHolder();
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.activity_message_item, parent, false);
                holder.readFlag=(TextView)convertView.findViewById(R.id.readFlag);
                holder.messageTxt=(TextView)convertView.findViewById(R.id.message);
                holder.createTimeTxt=(TextView)convertView.findViewById(R.id.createTime);
                convertView.setTag(holder);
            } else {
                holder = (GViewHolder) convertView.getTag();
            }
            Map<String, Object> obj = getItem(position);
            holder.messageTxt.setText((String)obj.get("message"));
            holder.createTimeTxt.setText((String)obj.get("createTime"));
            // The unread flag shows for any isRead value other than the string "1", including a
            // missing one.
            if(!"1".equals(obj.get("isRead")))
            {
                holder.readFlag.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.readFlag.setVisibility(View.GONE);
            }
            return convertView;
        }

        class GViewHolder {
            TextView readFlag;
            TextView messageTxt;
            TextView createTimeTxt;
        }
    }
}
