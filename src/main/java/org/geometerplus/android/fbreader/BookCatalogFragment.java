/*
 * Shows the open book's table of contents as a list and jumps the reader to an entry when it is
 * tapped. onCreateView takes the FBReaderApp singleton, colours the background from the active
 * colour profile, attaches a CatalogListAdapter to cataList and only then calls loadCataList,
 * which fills that list and notifies the adapter. The fragment and the adapter share the same
 * cataList instance, so refilling it needs no new adapter. A tap goes to openBookText, which
 * finishes the host activity and moves the book view to the entry's paragraph.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardefen.reader.R;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.ui.android.library.UncaughtExceptionHandler;

public class BookCatalogFragment extends Fragment {
	private Activity activity;
	private FBReaderApp fbreader;

	private ListView listView;
	private CatalogListAdapter myAdapter;
	private TOCTree mySelectedItem;

	/**
	 * Filled only by loadCataList and read by the adapter through the same reference.
	 */
	private List<TOCTree> cataList = new ArrayList<TOCTree>();
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reader_catalogs, container, false);
		// Replaces the process-wide default handler each time the view is built, using the current
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this.getActivity()));
		
		fbreader = (FBReaderApp) ZLApplication.Instance();
		mySelectedItem = fbreader.getCurrentTOCElement();
		
		listView = (ListView) view.findViewById(R.id.listview_cataloge);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view,  
                    int position, long id) {
            	TOCTree toctree = (TOCTree)myAdapter.getItem(position);
            	myAdapter.openBookText(toctree);
            }  
        });  
		
		LinearLayout aboutview = (LinearLayout) view.findViewById(R.id.LinearLayout_catamain);
		// Only the "defaultLight" profile uses the profile's own background colour, with white if
		// none is set. Every other profile gets a black background.
		final String defaultColorProfileName = "defaultLight";
		if(defaultColorProfileName.equals(fbreader.getColorProfileName())){
			ZLColor color = fbreader.getColorProfile().BackgroundOption.getValue();
			if(color != null){
				aboutview.setBackgroundColor(Color.rgb(color.Red, color.Green, color.Blue));
			}else{
				aboutview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}else{
			aboutview.setBackgroundColor(Color.parseColor("#000000"));
		}
		
		listView.setDivider(new ColorDrawable(Color.GRAY)); // 设置分割线颜色
		listView.setDividerHeight(1); // 设置分割线高度
		
		// The adapter must exist before loadCataList runs, because that method calls
		// notifyDataSetChanged on it.
		myAdapter = new CatalogListAdapter(activity,cataList);
		listView.setAdapter(myAdapter);
		
		loadCataList(fbreader);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Rebuilds the list in place: it clears the old entries, then keeps every subtree from
	 * allSubTrees(3) that has non-null text, so getView never receives a null title.
	 */
	private void loadCataList(FBReaderApp fbreader){
		cataList.clear();
	
		for (TOCTree item : fbreader.Model.TOCTree.allSubTrees(3)) {
			if(item.getText() != null){
				cataList.add(item);
			}
		}
		this.myAdapter.notifyDataSetChanged();
	}

	/**
	 * Row adapter over the shared TOC list. Item ids are simply list positions.
	 */
	private class CatalogListAdapter extends BaseAdapter{
		private Context context;
		private List<TOCTree> tocList;
		
		/**
		 * The context must be an Activity, because openBookText casts it to finish the screen.
		 */
		public CatalogListAdapter(Context context, List<TOCTree> talist){
			this.context = context;
			this.tocList = talist;
		}
		
		@Override
		public int getCount() {
			return this.tocList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.tocList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the ViewHolder pattern. Since a row view may be reused for an entry at another
		 * level, each branch sets padding, boldness and size again; otherwise a recycled level-1
		 * row would stay bold. Indent is 0, 40 or 80 px, and levels deeper than 3 look like level
		 * 3.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.reader_catalog_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.toc_tree_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				
			}
			TOCTree toctree = this.tocList.get(position);
			if (toctree.Level == 1){
				holder.title.setPadding(0, 0, 0, 0);
				holder.title.getPaint().setFakeBoldText(true);
				holder.title.setTextSize(16);
			} else if (toctree.Level == 2){
				holder.title.setPadding(40, 0, 0, 0);
				holder.title.getPaint().setFakeBoldText(false);
				holder.title.setTextSize(14);
			} else if (toctree.Level == 3){
				holder.title.setPadding(80, 0, 0, 0);
				holder.title.getPaint().setFakeBoldText(false);
				holder.title.setTextSize(14);
			} else {
				holder.title.setPadding(80, 0, 0, 0);
				holder.title.getPaint().setFakeBoldText(false);
				holder.title.setTextSize(14);
			}
			
			// Text is dark on the light profile and light on every other profile, matching the
			// background chosen in onCreateView.
			final String defaultColorProfileName = "defaultLight";
			if(defaultColorProfileName.equals(fbreader.getColorProfileName())){
				holder.title.setTextColor(Color.parseColor("#333333"));
			}else{
				holder.title.setTextColor(Color.parseColor("#eeeeee"));
			}
			
			holder.title.setText(toctree.getText());
		
			return convertView;
		}

		class ViewHolder {
			TextView title;
		}
		
		/**
		 * Does nothing for entries without a reference. Otherwise it finishes the activity, then
		 * tells the app-wide book view to go to the referenced paragraph, with both of the other
		 * position arguments zero, and shows it.
		 */
		void openBookText(TOCTree toctree) {
			final TOCTree.Reference reference = toctree.getReference();
			if (reference != null) {
				((Activity)this.context).finish();
				
				FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
				fbreader.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
				fbreader.showBookTextView();
				
			}
		}
	}
	
}
