/*
 * Shows a ranked grid of books fetched from the shop server for a chosen time window, and opens a
 * book's detail screen when one is tapped. The host sets the ranking kind through setType, and
 * every request built by loadList reads it together with a period string. Four period buttons each
 * highlight themselves, grey out the other three and call loadList, and onCreateView itself starts
 * with the 7-day list. Responses replace the contents of the bookList list that the grid adapter
 * holds, then notify the adapter. Tapping an item calls openTo, which picks the plain or suit
 * detail activity from the item's ifSuit value.
 */
package com.gardefen.shop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookDetailActivity;
import com.gardefen.shop.activity.BookSuitDetailActivity;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 排行榜fragment
 *
 */
public class BookRankListFragment extends Fragment {

    /**
     * Captured in onAttach, which the framework runs before onCreateView; it serves as the Context
     * for the adapter, the network check, the load dialog and the navigation intents.
     */
    private Activity activity;
    private ExtendGridView booksGridView;
    private BookListAdapter bookListAdapter;
    /**
     * The adapter is built on this same list instance, so it is only ever changed in place (clear,
     * addAll) and never reassigned; a new list would no longer be the one the grid shows.
     */
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private Button btn_period_7;
    private Button btn_period_30;
    private Button btn_period_180;
    private Button btn_period_all;

    /**
     * Sent as the type query parameter on every load; it is only set through setType.
     */
    private String type;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_ranklist_book, container, false);

        booksGridView = (ExtendGridView) view.findViewById(R.id.bookListGridView);
        bookListAdapter = new BookListAdapter(activity, bookList);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes bookList directly, because the adapter was built on that
                // same list.
                Map<String, Object> book = bookList.get(position);
                // Only the exact string "1" counts as a suit, so "1" opens the suit detail screen
                // and any other value, or a missing key, opens the plain book detail screen.
                if("1".equals(book.get("ifSuit"))){//套装图书
                    openTo("suitbook", (String)book.get("bookID"));
                }else{
                    openTo("book", (String) (book.get("bookID")));
                }
            }
        });

        btn_period_7 = (Button) view.findViewById(R.id.btn_period_7);
        btn_period_7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each period handler paints its own button purple and the other three grey, so
                // the last pressed button is the only highlighted one; the other buttons are read
                // only on click, after onCreateView has assigned all four.
                btn_period_7.setBackground(getResources().getDrawable(R.drawable.buttonpurple_round));
                btn_period_30.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_180.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_all.setBackground(getResources().getDrawable(R.drawable.buttongray));

                loadList("7");
            }
        });

        btn_period_30 = (Button) view.findViewById(R.id.btn_period_30);
        btn_period_30.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_period_30.setBackground(getResources().getDrawable(R.drawable.buttonpurple_round));
                btn_period_7.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_180.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_all.setBackground(getResources().getDrawable(R.drawable.buttongray));

                loadList("30");
            }
        });

        btn_period_180 = (Button) view.findViewById(R.id.btn_period_180);
        btn_period_180.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_period_180.setBackground(getResources().getDrawable(R.drawable.buttonpurple_round));
                btn_period_7.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_30.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_all.setBackground(getResources().getDrawable(R.drawable.buttongray));

                loadList("180");
            }
        });

        btn_period_all = (Button) view.findViewById(R.id.btn_period_all);
        btn_period_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_period_all.setBackground(getResources().getDrawable(R.drawable.buttonpurple_round));
                btn_period_7.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_30.setBackground(getResources().getDrawable(R.drawable.buttongray));
                btn_period_180.setBackground(getResources().getDrawable(R.drawable.buttongray));

                // The all-time button sends an empty period, so the query ends in "period=" with
                // no value.
                loadList("");
            }
        });

        // The first load asks for the 7-day ranking as soon as the view is built.
        loadList("7");
        return view;
    }

    /**
     * With no network it shows a toast and returns without touching bookList, so the previous
     * results stay on screen; otherwise the GET runs and its result arrives in the handler
     * callbacks below.
     */
    private void loadList(String period) {
        if (!NetStateUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        } else {
            String url = "http://shop.example/app/book_getRankList.action?type="+type+"&period="+period;
            HttpUtil.get(url, null ,new JsonHttpResponseHandler(){
                // A new dialog is made for each request; it is shown in onStart and dismissed in
                // both onSuccess and onFailure.
                private LoadDialog loadDialog = new LoadDialog(activity);

                @Override
                public void onStart() {
                    super.onStart();
                    loadDialog.show("加载中...");
                    loadDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                    try {
                        //先全部清空，然后再加载
                        bookList.clear();

                        // A JSON null in bookList prints as the text "null", so that case, like a
                        // null value, leaves the grid empty; org.json's get throws when the key is
                        // absent, which lands in the catch.
                        if (response.get("bookList") != null
                                && !"null".equals(response.get("bookList").toString())) {

                            // flexjson turns the array text into a list of maps, one map per book,
                            // with keys such as bookID and ifSuit.
                            List<Map<String, Object>> liveList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("bookList").toString());
                            bookList.addAll(liveList);
                        }
                        bookListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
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
     * Both branches pass the id under the "bookId" extra and use the same slide-in and slide-out
     * animations; a source other than "book" or "suitbook" does nothing.
     */
    private void openTo(String source, String bookId) {
        if ("book".equals(source)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", bookId);
            intent.setClass(activity, BookDetailActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if ("suitbook".equals(source)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", bookId);
            intent.setClass(activity, BookSuitDetailActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    /**
     * Must be called before the view is created, because onCreateView starts the first request and
     * that request reads this value.
     */
    public void setType(String type){
        this.type = type;
    }
}
