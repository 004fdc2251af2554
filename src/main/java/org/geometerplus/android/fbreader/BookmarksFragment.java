/*
 * Builds a list of the current book's marks from the reader engine. onCreateView inflates the
 * layout, takes the engine from the ZLApplication singleton, colours the background from its
 * colour profile, puts a BaseAdapter over one shared list and then loads it. loadBookmarkList
 * fills that list from marks(), which a subclass overrides to list notes instead, and shows the
 * empty text when nothing comes back. A tap finishes the hosting activity, then moves the engine's
 * text view to the mark's paragraph, element and character and shows it. onAttach has to run
 * before onCreateView, because the adapter and the finish call both use the activity stored there.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookNote;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * Bookmarks tab: lists the current book's bookmarks and jumps to the chosen one. The notes tab
 * (BookNotesFragment) is this list over the book's notes.
 */
public class BookmarksFragment extends Fragment {
	/**
	 * Set in onAttach. It is the adapter's context and the activity finished when a mark is
	 * tapped.
	 */
	private Activity activity;
	/**
	 * Assigned in onCreateView. It supplies the colour profile, the open model and the text view
	 * to navigate.
	 */
	private FBReaderApp fbreader;

	private ListView listView;
	private TextView emptyView;
	private BookmarkListAdapter myAdapter;
	/**
	 * One list object, shared by reference with the adapter. loadBookmarkList clears and refills
	 * it in place, so the adapter sees new data after notifyDataSetChanged without being rebuilt.
	 */
	private List<Bookmark> bookmarkList = new ArrayList<Bookmark>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reader_bookmarks, container, false);
		// Must be set before the profile checks below and before loadBookmarkList, which both read
		// it.
		fbreader = (FBReaderApp) ZLApplication.Instance();

		listView = (ListView) view.findViewById(R.id.listview_bookmarks);
		emptyView = (TextView) view.findViewById(R.id.txt_bookmarks_empty);
		// The text comes from the emptyText hook, so the notes subclass shows its own message in
		// the same view.
		emptyView.setText(emptyText());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns list.get(position), so the clicked row's position indexes
				// straight into the shared list.
				myAdapter.openBookText((Bookmark) myAdapter.getItem(position));
			}
		});

		LinearLayout mainview = (LinearLayout) view.findViewById(R.id.LinearLayout_bookmarksmain);
		// Only the "defaultLight" profile takes its colour from the reader's background option,
		// falling back to white when that option is null. Every other profile gets black.
		if ("defaultLight".equals(fbreader.getColorProfileName())) {
			ZLColor color = fbreader.getColorProfile().BackgroundOption.getValue();
			if (color != null) {
				// Color.rgb gives an opaque colour, so only the option's red, green and blue are
				// used.
				mainview.setBackgroundColor(Color.rgb(color.Red, color.Green, color.Blue));
			} else {
				mainview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		} else {
			mainview.setBackgroundColor(Color.parseColor("#000000"));
		}

		listView.setDivider(new ColorDrawable(Color.GRAY));
		listView.setDividerHeight(1);

		myAdapter = new BookmarkListAdapter(activity, bookmarkList);
		listView.setAdapter(myAdapter);

		// This runs after setAdapter because loadBookmarkList calls notifyDataSetChanged on
		// myAdapter, which is still null before that point.
		loadBookmarkList();
		return view;
	}

	private void loadBookmarkList() {
		bookmarkList.clear();
		// With no open model the list stays empty and the empty text is shown.
		if (fbreader.Model != null) {
			bookmarkList.addAll(marks(fbreader.Model.Book));
		}
		emptyView.setVisibility(bookmarkList.isEmpty() ? View.VISIBLE : View.GONE);
		myAdapter.notifyDataSetChanged();
	}

	/** The marks this tab lists. */
	protected List<? extends Bookmark> marks(Book book) {
		// The default hook lists bookmarks. The notes tab overrides it with the book's notes.
		return Library.Instance().bookmarks(book);
	}

	protected String emptyText() {
		return "暂无书签";
	}

	private class BookmarkListAdapter extends BaseAdapter {
		private Context context;
		private List<Bookmark> list;

		/**
		 * The context must be an Activity, because openBookText casts it in order to finish it.
		 */
		public BookmarkListAdapter(Context context, List<Bookmark> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The first inflation caches the four text views in the view's tag. A recycled row
			// reads them back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.reader_bookmark_item, null);
				holder.chapter = (TextView) convertView.findViewById(R.id.bookmark_item_chapter);
				holder.date = (TextView) convertView.findViewById(R.id.bookmark_item_date);
				holder.text = (TextView) convertView.findViewById(R.id.bookmark_item_text);
				holder.note = (TextView) convertView.findViewById(R.id.bookmark_item_note);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Bookmark bookmark = list.get(position);
			// The colour is chosen on every bind: dark text under "defaultLight" and light text
			// otherwise. The date view keeps the colour its layout gives it.
			int color = "defaultLight".equals(fbreader.getColorProfileName()) ? Color.parseColor("#333333") : Color.parseColor("#eeeeee");
			holder.chapter.setTextColor(color);
			holder.text.setTextColor(color);
			holder.note.setTextColor(color);
			holder.chapter.setText(bookmark.getChapterTitle());
			// The creation time is read as epoch milliseconds and formatted in the default time
			// zone, with a new formatter for each row.
			holder.date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(bookmark.getCreationTime())));
			holder.text.setText(bookmark.getText());
			// Visibility is set on every bind, so a recycled row that last showed a note hides the
			// note line for a plain bookmark.
			holder.note.setVisibility(bookmark instanceof BookNote ? View.VISIBLE : View.GONE);
			if (bookmark instanceof BookNote) {
				holder.note.setText(((BookNote) bookmark).getNoteText());
			}
			return convertView;
		}

		class ViewHolder {
			TextView chapter;
			TextView date;
			TextView text;
			TextView note;
		}

		/** Finishes the navigate activity, then shows the reader at the bookmark. */
		void openBookText(Bookmark bookmark) {
			((Activity) this.context).finish();
			// The position is moved first and the text view shown afterwards, so the reader opens
			// at the mark.
			fbreader.BookTextView.gotoPosition(bookmark.getParagraphIndex(), bookmark.getElementIndex(), bookmark.getCharIndex());
			fbreader.showBookTextView();
		}
	}
}
