/*
 * Shows a table of contents with one row per map, rendering the "catalogueTitle" value as HTML and
 * highlighting one selected row. The selection is an index: the caller sets it directly with
 * setSelectedIndex, or sets cataId first and lets initSelectedIndex find it by matching
 * "catalogueID". getView only compares each position with this index, so the list must be redrawn
 * after the selection changes.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.bookmodel.TOCTree;

public class BookCatalogListAdapter extends BaseAdapter {
	private Context context;
	private int selectedIndex;
	private List<Map<String, Object>> tocList;
	/**
	 * initSelectedIndex reads this id, so it must be set before that call to have any effect.
	 */
	private String cataId;//用于在初始化的时候，使selectedIndex也同时初始化

	public BookCatalogListAdapter(Context context, List<Map<String, Object>> tocList) {
		this.context = context;
		this.tocList = tocList;
	}
	
	public int getCount() {
		return tocList.size();
	}

	public Object getItem(int position) {
		return tocList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView title;
	}

	public String getCataId() {
		return cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	/**
	 * Stores the index of the first entry whose "catalogueID" equals cataId as the selection and
	 * returns it. A null cataId, an empty list or no match returns 0 and leaves selectedIndex as
	 * it was. For example, ids [a, b, c] with cataId "b" gives 1.
	 */
	public int initSelectedIndex(){
		int selectId = 0;
		for (int rt = 0; rt < tocList.size(); rt++) {
			Map<String, Object> entity = tocList.get(rt);
			if(cataId==null)
				break;
			if (cataId.equals(entity.get("catalogueID"))) {
				selectId = rt;
				selectedIndex = rt;
				break;
			}
		}
		return selectId;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.book_catalog_item, null);
			holder.title = (TextView)convertView
					.findViewById(R.id.toc_tree_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> entity = tocList.get(position);

		
		// Non-selected rows are reset to the default colour as well, so a recycled row does not
		// keep an earlier highlight.
		if (selectedIndex == position) {
			holder.title.setTextColor(Color.parseColor("#8396FC"));
		} else {
			holder.title.setTextColor(context.getResources().getColor(R.color.black_333333));
		}

		holder.title.setTextSize(14);
		// The title is cast to String and parsed as HTML so that markup in titles is rendered; a
		// value of another type throws ClassCastException.
		holder.title.setText(Html.fromHtml((String)entity.get("catalogueTitle")));
		return convertView;
	}
	void openBookText(TOCTree reference) {
	}
}
