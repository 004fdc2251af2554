/*
 * Binds document entries to rows of the toollist_item2 layout, filling title, description, price,
 * read count and a type icon, and wiring a view button. A button press passes a login check read
 * from preferences. It then calls viewFile with the entry's affixPath and affixID on the screen
 * registered through setContainer, picked by comparing its simple class name. No selection state
 * is kept; the container reference is the only state the rows share.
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

public class ToolsListAdapter2 extends BaseAdapter {
	private List<Map<String, Object>> toolsList;

	private LayoutInflater inflater;
	private Object container;
	private Context mContext;

	public ToolsListAdapter2(Context mContext,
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

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> entity = toolsList.get(position);
		// The holder is local to each call and comes either from the recycled view's tag or from a
		// freshly inflated row.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder=new ViewHolder();
			convertView = inflater.inflate(R.layout.toollist_item2, null);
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
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText((String) entity.get("affixName"));
		viewHolder.desc.setText((String) entity.get("affixDesc"));
		// For example, a price of 3 shows "¥3" and 0 shows "免费". A missing price becomes the text
		// "null", which fails to parse and is caught, so it also shows "免费".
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
		// Only the six dotted, lower-case extensions get an icon; other types have the image
		// cleared.
		if (".doc".equals(affixType) || ".docx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_doc);
		} else if (".xls".equals(affixType) || ".xlsx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_xls);
		} else if (".ppt".equals(affixType) || ".pptx".equals(affixType)) {
			viewHolder.image.setImageResource(R.drawable.tool_ppt);
		} else {
			viewHolder.image.setImageDrawable(null);
		}

		// Putting the entry on the button's tag lets the listener act on whatever map this row is
		// bound to when it is pressed, not when it was created.
		viewHolder.button_view.setTag(entity);
		viewHolder.button_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login is checked first, so a logged-out user is sent to the login screen even
				// when no container has been set.
				if (!checkLogin()) {
					return;
				}

				if (container == null) {
					return;
				}

				Map<String, Object> entity = (Map<String, Object>) v.getTag();

				// Dispatch uses the exact simple class name, so an unlisted class, including a
				// subclass of a listed screen, makes the press a no-op.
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
					
				} else if ("SearchMoreActivity".equals(container.getClass()
						.getSimpleName())){
					
					((SearchMoreActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				} else if ("MyCollectionListActivity".equals(container.getClass()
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
					
				} else if ("MyHistoryListMoreActivity".equals(container.getClass()
						.getSimpleName())){
					
					((MyHistoryListMoreActivity) container).viewFile(
							(String) entity.get("affixPath"),
							(String) entity.get("affixID"));
					
				}
			}
		});

		// Only the String "0" hides the button; null, "1" or a numeric zero leave it visible, and
		// the else branch restores visibility on recycled rows.
		if ("0".equals(entity.get("canView"))) {
			viewHolder.button_view.setVisibility(View.GONE);
		} else {
			viewHolder.button_view.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Only a stored user_islogin of "1" passes. Any other value, including a missing one, shows a
	 * hint, starts UserLoginActivity with slide transitions and returns false. The context is cast
	 * to Activity for this.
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

	/**
	 * Presses open anything only after this is called with one of the listed screens; passing null
	 * makes presses no-ops again after the login check.
	 */
	public void setContainer(Object object) {
		this.container = object;
	}

	
}
