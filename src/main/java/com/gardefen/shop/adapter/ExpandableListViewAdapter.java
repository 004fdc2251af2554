/*
 * Shows a two-level category menu: each group row is a top-level sort from bookTypeList, and each
 * group with a non-empty "childList" gets exactly one child row holding a GridView of its
 * sub-sorts. Group rows switch between bold, larger, white-backed text when expanded and plain,
 * smaller, menu-coloured text when collapsed. Tapping a grid cell marks it selected in the inner
 * SubGridViewAdapter, passes the sub-sort's name to the object given through setContainer (cast to
 * LeftTypeFragment), and opens SearchListActivity with the cell's sort code and name.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.SearchListActivity;
import com.gardefen.shop.fragment.LeftTypeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Each map is one group, read through "sortName" for its label and "childList" for a List of
	 * sub-sort maps that carry "sortName" and "sortID"; the constructor replaces this empty list
	 * with the caller's list.
	 */
	private List<Map<String, Object>> bookTypeList = new ArrayList<Map<String, Object>>();
	LayoutInflater mInflater;
	/**
	 * Shared by getGroupView and getChildView; it only points at the holder of the row being bound
	 * at that moment, with gridView set for child rows and textView set for group rows.
	 */
	ViewChild mViewChild;
	Context context;
	
	public ExpandableListViewAdapter(Context context,List<Map<String, Object>> bookTypeList) {
		this.mInflater=LayoutInflater.from(context);
		this.context=context;
		this.bookTypeList = bookTypeList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition indexes the raw childList directly, even though getChildrenCount folds the
		// whole list into a single grid row.
		return ((List<Map<String, Object>>) bookTypeList.get(groupPosition).get("childList")).get(childPosition).get("sortName");
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView==null) {
			mViewChild=new ViewChild();
			// The single child row of a group; its GridView is found once and cached in the tag
			// for recycled rows.
			convertView=mInflater.inflate(R.layout.tab_lefttype_expandablelistview_item, null);
			mViewChild.gridView=((GridView) convertView.findViewById(R.id.channel_item_child_gridView));
			convertView.setTag(mViewChild);
		}else {
			mViewChild=(ViewChild) convertView.getTag();
		}

		// A new SubGridViewAdapter is built on every bind, so its selectedIndex starts again at 0
		// each time this row is rebound.
		final List<Map<String, Object>> bookTypeList = (List<Map<String, Object>>) this.bookTypeList.get(groupPosition).get("childList");
		final SubGridViewAdapter subAdapter = new SubGridViewAdapter(context,bookTypeList);

		mViewChild.gridView.setAdapter(subAdapter);
		// Set on each bind so the listener refers to the adapter just attached, not one from an
		// earlier bind.
		setGridViewListener(mViewChild.gridView, subAdapter);
		return convertView;
	}
	
	private void setGridViewListener(GridView gridView, final SubGridViewAdapter subAdapter){
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {

				// The cell layout must be a LinearLayout whose child 1 is the name TextView and
				// child 2 the id TextView, filled from "sortName" and "sortID" in
				// SubGridViewAdapter.getView; reordering that layout breaks these casts.
				LinearLayout layout = (LinearLayout) view;
				TextView name = (TextView) layout.getChildAt(1);
				TextView id2 = (TextView) layout.getChildAt(2);

				// Storing the index and then notifying redraws the grid so only the clicked cell
				// shows its selection line.
				subAdapter.setCheckIndex(position);
				subAdapter.notifyDataSetChanged();

				((LeftTypeFragment)container).clickSubType(name.getText()+"");
				// the sub-type's whole book list, by its id and name
				Intent list = new Intent(context, SearchListActivity.class);
				// The id text came from "sortID" + "", so a missing id arrives here as the text
				// "null".
				list.putExtra("sortCode", id2.getText() + "");
				list.putExtra("sortName", name.getText() + "");
				context.startActivity(list);
			}
		});
	}

	/**
	 * Assigned from outside; the click handler casts it to LeftTypeFragment, so setContainer must
	 * be called with such a fragment before any grid cell is tapped.
	 */
	private Object container;

	public void setContainer(Object container) {
		this.container = container;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The whole sub-sort list becomes one child row, the grid: 7 sub-sorts give 1, an empty
		// list gives 0 so the group has nothing to expand; a missing "childList" key gives null
		// and size() throws.
		int count = ((List<Map<String, Object>>) bookTypeList.get(groupPosition).get("childList")).size()>0?1:0;
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return bookTypeList.get(groupPosition).get("sortName");
	}

	@Override
	public int getGroupCount() {
		return bookTypeList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		
		if (convertView==null) {
			mViewChild=new ViewChild();		
			convertView= mInflater.inflate(R.layout.tab_leftype_expandablelistview, null);
			mViewChild.textView=((TextView)convertView.findViewById(R.id.channel_group_name));
			convertView.setTag(mViewChild);
		}else {
			mViewChild=(ViewChild) convertView.getTag();
		}


		//获取TextView的画笔对象  
		TextPaint tp = mViewChild.textView.getPaint();
		// Expanded groups get bold 14sp text on white, collapsed ones plain 13sp text on the menu
		// background; both branches set all three so recycled rows never keep the other state.
		if(isExpanded){
			// 加粗
			tp.setFakeBoldText(true);
			mViewChild.textView.setTextSize(14);
			mViewChild.textView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_white));
		}else{			
			// 不加粗
			tp.setFakeBoldText(false);
			mViewChild.textView.setTextSize(13);
			mViewChild.textView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_menu_subitem));
		}
		
		
		// Calls toString on the group's "sortName", so each group map needs a non-null name.
		mViewChild.textView.setText(getGroup(groupPosition).toString());
		
		return convertView;
	}
	
	/**
	 * Inner adapter for one group's grid of sub-sorts, keeping a single selected cell like a
	 * single-choice list.
	 */
	class SubGridViewAdapter extends BaseAdapter {
		/**
		 * 与父级界面的交互参数，当前选中项
		 */
		private int selectedIndex = 0;

		private Context context;
		private List<Map<String, Object>> subTypeList ;

		public SubGridViewAdapter(Context context,List<Map<String, Object>> subTypeList) {
			super();
			this.context = context;
			this.subTypeList = subTypeList;
		}

		public int getCount() {
			return subTypeList.size();
		}

		public Object getItem(int position) {
			return subTypeList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;

			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.tab_lefttype_gridview_item,
						null);
				holder.typeName = (TextView) view.findViewById(R.id.channel_gridview_item); // 商品类别
				holder.typeID = (TextView) view.findViewById(R.id.channel_gridview_itemid);// sort ID
				holder.selectTag = (View) view.findViewById(R.id.channel_line);
				// 将整个ViewHolder对象作为另一个对象（View对象）的标签保存起来
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 赋值
			Map<String, Object> entity=subTypeList.get(position);
			// Concatenating with "" shows a missing value as the text "null" instead of throwing.
			holder.typeName.setText(entity.get("sortName") + "");
			holder.typeID.setText(entity.get("sortID") + "");

			/**
			 * 显示选中状态 模仿ListView，实现单选的功能
			 */
			if (selectedIndex == position) {
				// Only the cell at selectedIndex shows its line; every other cell hides it,
				// including recycled ones.
				holder.selectTag.setVisibility(View.VISIBLE);
			} else {
				holder.selectTag.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Only stores the index; the caller must call notifyDataSetChanged for the change to show.
		 */
		public void setCheckIndex(int position) {
			selectedIndex = position;
		}

		class ViewHolder {
			TextView typeName;
			TextView typeID;
			View selectTag;
		}

	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return  true;
	}
	
	static class ViewChild{
		GridView gridView;
		TextView textView;
	}
}
