/*
 * Shows a floating dialog with a grid of books taken from a list of maps. The fragment and its
 * adapter share that list by reference, so loadNewBookList can append fetched entries and refresh
 * the grid. Tapping a cell records an analytics event and passes the book's map to
 * MainActivity.viewBook. A cell's share button passes its map to MainActivity.shareBook.
 */
package com.gardefen.shop.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LaunchSecondFragment extends DialogFragment{
	private View contentView;
	/**
	 * This list is shared by reference with the adapter. setBookList must be called before
	 * onCreateView, because the adapter keeps the list it was given when it was built.
	 */
	private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
	private GridView gridview;
	private LaunchSecondAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setStyle(STYLE_NORMAL, R.style.FloatDialog);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		contentView = inflater.inflate(R.layout.launchsecond_fragment, container);

		LinearLayout close_layout = (LinearLayout)contentView.findViewById(R.id.LinearLayout_close);
		close_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LaunchSecondFragment.this.dismiss();
			}
		});
		
		gridview = (GridView) contentView.findViewById(R.id.gridview);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions index straight into bookList, because the adapter reads the same list
				// and uses the position as the item id.
				Map<String,Object> book = bookList.get(position);
				
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("bookName", (String)book.get("bookName"));
				// An analytics event named "viewBook" is recorded with the book name as its only
				// parameter.
				MobclickAgent.onEvent(getActivity(), "viewBook", param);
				
				((MainActivity)getActivity()).viewBook(book);
			}
		});
		
		adapter = new LaunchSecondAdapter(getActivity(), bookList);
		gridview.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window dialogWindow = getDialog().getWindow();
        
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        
        DisplayMetrics d = new DisplayMetrics();;
        
		Display display = getActivity().getWindowManager().getDefaultDisplay();
        
        display.getMetrics(d);// 获取屏幕宽、高用
        
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        
        lp.gravity = Gravity.CENTER_VERTICAL;
        
        lp.width = (int) (d.widthPixels-100);
        
        // The height is fixed rather than wrapped: a 1920 px tall screen gives a 1720 px tall
        // dialog, next to the width reduced by 100 px.
        lp.height = d.heightPixels-200;
        
        dialogWindow.setAttributes(lp);
    }
	
    /**
     * Fetches the recent-book list and appends it to the shared list. Each successful call adds
     * entries without clearing the old ones, and notifyDataSetChanged then redraws the grid.
     */
    private void loadNewBookList() {
        // 检查当前网络是否可用
        if(!NetStateUtil.isNetworkAvailable(getActivity())) {
        	Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
			return;
        }
        HttpUtil.get("http://www.ebookstore.example/app/book_getRecentBookList.action", null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(getActivity());
            @Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				if(loadDialog!=null) {
					loadDialog.dismiss();
				}
				
				try {
					if("success".equals(response.get("err_msg"))) {
						JSONDeserializer<List<Map<String,Object>>> deserializer = new JSONDeserializer<List<Map<String,Object>>>();
						// dataList is converted to its JSON text and deserialized into a list of
						// maps, one map per book.
						List<Map<String,Object>> tempList = deserializer.deserialize(response.get("dataList").toString());
						bookList.addAll(tempList);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "新书加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A network failure only closes the loading dialog; no message is shown.
				super.onFailure(error, content);
				if(loadDialog!=null) {
					loadDialog.dismiss();
				}
			}
			
		});
    }
	
	public void setBookList(List<Map<String, Object>> bookList) {
		// Only the field is replaced. An adapter that already exists keeps pointing at the
		// previous list.
		this.bookList = bookList;
	}
	
    /**
     * Binds each book map to a grid cell, reusing cell views through a ViewHolder stored in the
     * view's tag.
     */
    public class LaunchSecondAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflater;
        private List<Map<String, Object>> bookList;
        
        public LaunchSecondAdapter(Context c, List<Map<String, Object>> bookList) {
            mContext = c;
            this.bookList = bookList;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
		public int getCount() {
            // A null list yields zero cells instead of an exception.
            return bookList!=null?bookList.size():0;
        }

        @Override
		public Object getItem(int position) {
            return bookList.get(position);
        }

        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when no recycled view is offered. Its child views are
            // looked up once and cached in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.launchsecond_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.bookshelf_title);
        		holder.image = (ImageView) convertView.findViewById(R.id.bookshelf_image);
        		holder.price = (TextView) convertView.findViewById(R.id.price);
        		holder.shareBtn = (TextView)convertView.findViewById(R.id.button_share);
        		convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Map<String, Object> book = bookList.get(position);

    		// The cover path is appended to the site base, so coverImgPath is expected to begin
    		// with "/".
    		PicUtil.displayImage(mContext, "http://www.ebookstore.example" + book.get("coverImgPath"), holder.image);
    		holder.title.setText((String)book.get("bookName"));
    		
    		// The price goes through toString, so a number or a numeric string both parse. A value
    		// of 25 is shown as "25.0".
    		Double price = Double.valueOf(book.get("price").toString());
    		holder.price.setText("原价：" + price);
    		// The strike-through flag is OR-ed into the existing flags, so applying it again to a
    		// recycled cell changes nothing.
    		holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
    		
    		// The position is stored in the button's tag on every bind, so a recycled cell's click
    		// reads the row it currently shows.
    		holder.shareBtn.setTag(position);
    		holder.shareBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer tagPosition = (Integer)v.getTag();
					// The adapter's Context must be a MainActivity, since it is cast to
					// MainActivity to share the book.
					Map<String,Object> data = bookList.get(tagPosition);
					((MainActivity)mContext).shareBook(data);
				}
			});
    		
            return convertView;
        }
        
        class ViewHolder {
        	public TextView title;
    		public ImageView image;
    		public TextView price;
    		public TextView shareBtn;
        }
    }
}
