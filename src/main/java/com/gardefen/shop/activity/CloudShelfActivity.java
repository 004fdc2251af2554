/*
 * Shows the books the server keeps for the logged-in member that are not already on the local
 * shelf, and lets the user put one or all of them back. The local shelf is a JSON string in
 * preferences under Constant.BOOKSHELF_KEY. Loading reads it to filter the server results. Each
 * restore reads it, adds books, writes it back and posts "bookshelf_reload" on the EventBus. The
 * grid adapter wraps bookList itself, so every change to that list must be followed by
 * notifyDataSetChanged.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.CloudShelfAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云书架
 */
public class CloudShelfActivity extends BaseActivity {
	private GridView gridview;
	/**
	 * Holds only server books not found on the local shelf. The adapter shares this list by
	 * reference, so it must stay the same object and is changed in place.
	 */
	private List<BookShelfVo> bookList = new ArrayList<BookShelfVo>();
	private CloudShelfAdapter adapter;
	/**
	 * Set when a grid cell is tapped and read by addBookToShelf once the user confirms. It is the
	 * same object as the entry in bookList, so bookList.remove(book) finds it.
	 */
	BookShelfVo book;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudshelf);
		
		((LinearLayout) this.findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		((LinearLayout) this.findViewById(R.id.LinearLayout_restore)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(bookList != null && bookList.size() > 0){
					CustomDialog.Builder builder = new CustomDialog.Builder(CloudShelfActivity.this);
					// The button set as positive is labeled cancel and only dismisses the dialog;
					// the restore runs from the button set as negative.
					builder.setType("info").setTitle("确认信息").setMessage("您确认要所有图书都恢复到书架吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addAllBookToShelf();
							// The hint is shown without checking any result from
							// addAllBookToShelf.
							SvoToast.showHint(CloudShelfActivity.this, "已成功恢复到书架", 5);
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					SvoToast.showHint(CloudShelfActivity.this, "云书架已没有可以恢复的图书", 5);
				}
			}
		});

		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// position indexes bookList directly because the adapter was built over that same
				// list.
				book = bookList.get(position);
				CustomDialog.Builder builder = new CustomDialog.Builder(CloudShelfActivity.this);
				builder.setType("info").setTitle("确认信息").setMessage("您确认要将该书恢复到书架吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addBookToShelf();
						SvoToast.showHint(CloudShelfActivity.this,"已成功恢复到书架" , 5);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		adapter = new CloudShelfAdapter(this,bookList);
		gridview.setAdapter(adapter);
		// Loading starts after the adapter is attached, so books appended later appear once
		// notifyDataSetChanged runs.
		loadCloudShelf();

	}
	/**
	 * 加载云书架
	 */
	private void loadCloudShelf() {
		// With no network the user sees a toast and the grid stays empty; nothing retries later.
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.bookshop.example/app/user_getCloudShelf.action?memberID="+PreferenceUtil.getString(this, "user_memberid");
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// The progress dialog is created with the handler, so each load has its own; it is
			// dismissed on both success and failure.
			private LoadDialog loadDialog = new LoadDialog(CloudShelfActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject jo) {
				super.onSuccess(jo);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					Object status = jo.get("err_msg");
					// Any other err_msg value leaves the grid unchanged without a message.
					if("success".equals(status)){
						JSONArray list = jo.getJSONArray("dataList");
						String idstr = PreferenceUtil.getString(CloudShelfActivity.this,Constant.BOOKSHELF_KEY);//从偏好设置查询书架图书
						List<BookShelfVo> books;//书架book
						// A missing, empty or "null" (in any case) preference counts as an empty
						// shelf, and so does a stored value that fails to parse, so the load can
						// still go on.
						if(idstr!=null && !"".equals(idstr) && !"null".equals(idstr.toLowerCase())){
							try{
								books = BookShelfManager.jsonToBookList(idstr);//转成books
							}catch(Exception e){
								books = new ArrayList<BookShelfVo>();
							}
						}else{
							books = new ArrayList<BookShelfVo>();
						}
						// Each server entry becomes a non-trial book of type "f", and one already
						// on the local shelf per checkExist is skipped. For example, 5 server
						// books with 2 already shelved leave 3 in the grid. A missing key throws
						// and jumps to the failure toast, and entries added before it stay in
						// bookList.
						for(int j=0;j<list.length();j++){
							JSONObject jsob = list.getJSONObject(j);
							BookShelfVo vo = new BookShelfVo();
							vo.setId(jsob.getString("bookID"));
							vo.setName(jsob.getString("bookName"));
							vo.setImgurl(jsob.getString("coverImgPath"));
							vo.setIsTryRead("0");
							vo.setType("f");
							vo.setGgkCode(jsob.getString("ggkCode"));
							if(!BookShelfManager.checkExist(books, vo)){//如果不存在
								bookList.add(vo);
							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Toast.makeText(CloudShelfActivity.this,"云书架加载失败" , Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failed request only closes the dialog; no message is shown.
				super.onFailure(error, content);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 全书恢复到书架
	 */
	public void addAllBookToShelf(){
		// Does nothing on an empty list; the restore click handler checks this too.
		if(bookList != null && bookList.size() > 0){
			String idstr = PreferenceUtil.getString(this,Constant.BOOKSHELF_KEY);//从偏好设置查询书架图书
			List<BookShelfVo> books = null;
			// Here only an exact "null" or an empty string counts as no shelf. A null result from
			// jsonToBookList is replaced by an empty list on the next check.
			if(idstr != null && !"null".equals(idstr) && !"".equals(idstr)){
				books = BookShelfManager.jsonToBookList(idstr);//转成books
			}else{
				books = new ArrayList<BookShelfVo>();
			}
			if(books == null) books = new ArrayList<BookShelfVo>();
			for(int i = 0 ; i < bookList.size() ; i++){
				BookShelfVo book = bookList.get(i);
				// Each restored book is stored as non-trial before BookShelfManager merges it into
				// the shelf list.
				book.setIsTryRead("0");//非试读
				//添加到书架上
				BookShelfManager.addBookToShelf(books, book);
			}
			//转换为JSON存入偏好
			String ln = BookShelfManager.bookListToJson(books);
			// The whole shelf is rewritten as JSON, then listeners are told to reload, then the
			// grid is emptied because every listed book is now on the shelf.
			PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY, ln);
			EventBus.getDefault().post("bookshelf_reload");
			bookList.clear();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * 书恢复到书架
	 */
	public void addBookToShelf(){
		// Relies on book having been set by a grid tap; until then it is null and nothing happens.
		if(book != null){
			String idstr = PreferenceUtil.getString(this,Constant.BOOKSHELF_KEY);//从偏好设置查询书架图书
			List<BookShelfVo> books = null;
			if(idstr != null && !"null".equals(idstr) && !"".equals(idstr)){
				books = BookShelfManager.jsonToBookList(idstr);//转成books
			}else{
				books = new ArrayList<BookShelfVo>();
			}
			if(books == null) books = new ArrayList<BookShelfVo>();
				book.setIsTryRead("0");//非试读
				//添加到书架上
				BookShelfManager.addBookToShelf(books, book);
			//转换为JSON存入偏好
			String ln = BookShelfManager.bookListToJson(books);
			PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY, ln);
			EventBus.getDefault().post("bookshelf_reload");
			// Removes only the restored book from the grid, leaving the rest for later restores.
			bookList.remove(book);
			adapter.notifyDataSetChanged();
		}
	}
	
}
