/*
 * Binds document entries, each a map of affix fields, to rows of the toollist_item layout. Each
 * row shows a title, description, price, read count, type icon and view button. A button press
 * first passes a login check, then hands the entry's affixPath and affixID to the viewFile method
 * of the screen registered with setContainer, chosen by its simple class name. When a map is
 * supplied through setCheckedMap, rows also show a checkbox image. Tapping the type icon then
 * toggles the entry's affixID in that shared map and redraws the list.
 */
package com.gardefen.shop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.SvoToast;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ExpertViewActivity;
import com.gardefen.shop.activity.MyCollectionListActivity;
import com.gardefen.shop.activity.MyCollectionListMoreActivity;
import com.gardefen.shop.activity.MyHistoryListActivity;
import com.gardefen.shop.activity.MyHistoryListMoreActivity;
import com.gardefen.shop.activity.SearchMoreActivity;
import com.gardefen.shop.activity.SearchResultActivity;
import com.gardefen.shop.activity.ToolViewActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.fragment.FindFragment;
import com.gardefen.shop.fragment.LeftTypeFragment;
import com.gardefen.shop.util.PreferenceUtil;

import java.util.List;
import java.util.Map;

public class ToolsListAdapter extends BaseAdapter {
	private List<Map<String, Object>> toolsList;

	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call; the click listeners read their data from view tags rather
	 * than from this field.
	 */
	private ViewHolder viewHolder;
	/**
	 * The screen whose viewFile handles button presses; until setContainer is called, a press that
	 * passes the login check does nothing.
	 */
	private Object container;
	private Context mContext;
	/**
	 * Selection state owned by the caller and keyed by affixID; while it is null, no checkbox
	 * drawable is set and no toggle listener is installed on the icon.
	 */
	private Map<String, Object> checkedMap;

	public ToolsListAdapter(Context mContext,
			List<Map<String, Object>> toolsList) {
		this.mContext = mContext;
		this.toolsList = toolsList;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return toolsList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return toolsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		public TextView title;
		public TextView desc;
		public TextView price;
		public TextView readnum;

		public ImageView image;
		public Button button_view;

		public ImageView checkImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> entity = toolsList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.toollist_item, null);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.tool_title);
			viewHolder.desc = (TextView) convertView
					.findViewById(R.id.tool_desc);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.tool_price);
			viewHolder.readnum = (TextView) convertView
					.findViewById(R.id.tool_readnum);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.tool_image);
			viewHolder.button_view = (Button) convertView
					.findViewById(R.id.button_view);
			viewHolder.checkImage = (ImageView) convertView
					.findViewById(R.id.itemcheckimg);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText((String) entity.get("affixName"));
		viewHolder.desc.setText((String) entity.get("affixDesc"));
		// The price is parsed from its string form: "12.5" shows "¥12.5", "0" or "0.00" parse to
		// zero and show "免费", and a null or non-numeric value throws inside Double.valueOf and
		// also ends as "免费".
		try {
			double p = Double.valueOf("" + entity.get("price"));
			if (p == 0d) {
				viewHolder.price.setText("免费");
			} else {
				viewHolder.price.setText("¥" + entity.get("price"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.price.setText("免费");
		}

		viewHolder.readnum.setText(entity.get("readNum") + "次");
		String affixType = (String) entity.get("affixType");
		// Types are compared with their leading dot and are case-sensitive. Any other value clears
		// the icon here.
		if (".doc".equals(affixType) || ".docx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_doc);
		} else if (".xls".equals(affixType) || ".xlsx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_xls);
		} else if (".ppt".equals(affixType) || ".pptx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_ppt);
		} else {
			viewHolder.image.setImageDrawable(null);
		}

		// The entry travels on the button's tag, so the listener reads the map bound to this row
		// now, even after the view is recycled for another position.
		viewHolder.button_view.setTag(entity);
		viewHolder.button_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login check runs before the container check, so a logged-out user is sent to
				// the login screen even when no container is set.
				if (!checkLogin()) {
					return;
				}

				if (container == null) {
					return;
				}

				Map<String, Object> entity = (Map<String, Object>) v.getTag();

				// Matches the exact simple class name, so a subclass of one of these screens, or
				// any other class, falls through and the press is ignored.
				if ("FindFragment".equals(container.getClass()
						.getSimpleName())) {
					((FindFragment) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
				} else if ("ToolViewActivity".equals(container.getClass()
						.getSimpleName())) {
					((ToolViewActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
				} else if ("ExpertViewActivity".equals(container.getClass()
						.getSimpleName())) {
					((ExpertViewActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
				} else if ("LeftTypeFragment".equals(container.getClass()
						.getSimpleName())) {
					((LeftTypeFragment) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
				} else if ("SearchResultActivity".equals(container.getClass()
						.getSimpleName())){
					
					((SearchResultActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				}   else if ("SearchMoreActivity".equals(container.getClass()
						.getSimpleName())){
					
					((SearchMoreActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				}  else if ("MyCollectionListActivity".equals(container.getClass()
						.getSimpleName())){
					
					((MyCollectionListActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				} else if ("MyCollectionListMoreActivity".equals(container.getClass()
						.getSimpleName())){
					
					((MyCollectionListMoreActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				} else if ("MyHistoryListActivity".equals(container.getClass()
						.getSimpleName())){
					
					((MyHistoryListActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				}  else if ("MyHistoryListMoreActivity".equals(container.getClass()
						.getSimpleName())){
					
					((MyHistoryListMoreActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				}
			}
		});

		// Only the String "0" hides the button; null or any other value, including a non-String
		// zero, leaves it visible.
		if ("0".equals(entity.get("canView"))) {
			viewHolder.button_view.setVisibility(View.GONE);
		} else {
			viewHolder.button_view.setVisibility(View.VISIBLE);
		}
		
		if ( checkedMap != null ){
			if ( checkedMap.containsKey(entity.get("affixID"))){
				viewHolder.checkImage.setImageResource(R.drawable.checkbox_yesred);
			} else {
				viewHolder.checkImage.setImageResource(R.drawable.checkbox_nogray);
			}
			
			viewHolder.image.setTag(entity.get("affixID"));
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The affixID comes from the icon's tag, which is set on each bind, so the
					// toggle applies to the entry this row currently shows.
					String affixID=(String)v.getTag();
					if ( checkedMap.containsKey(affixID)){
						checkedMap.remove(affixID);
						notifyDataSetChanged();
					} else {
						// Only the key decides the checked state; notifyDataSetChanged makes the
						// visible rows rebind and repaint their checkbox images.
						checkedMap.put(affixID, "3");
						notifyDataSetChanged();
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Counts the user as logged in only when the stored user_islogin preference equals "1".
	 * Otherwise it shows a hint, opens UserLoginActivity with slide animations and returns false.
	 * mContext is cast to Activity, so the adapter must be built with an Activity context.
	 */
	private boolean checkLogin() {
		String isLogin = PreferenceUtil.getString(mContext, "user_islogin");
		if (!"1".equals(isLogin)) {
			SvoToast.showHint(mContext, "请您登录后操作", 5);
			Intent intent = new Intent();
			intent.setClass(mContext, UserLoginActivity.class);
			((Activity) mContext).startActivity(intent);
			((Activity) mContext).overridePendingTransition(
					R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}

	public void setContainer(Object object) {
		this.container = object;
	}

	/**
	 * Keeps a reference to the caller's map, so toggles made here are seen by the caller; it must
	 * be set before rows bind for checkboxes to appear.
	 */
	public void setCheckedMap(Map<String, Object> checkmap) {
		this.checkedMap = checkmap;
	}
}
