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
import org.geometerplus.fbreader.library.BookNote;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * Notes tab: lists the current book's notes and jumps to the chosen one.
 */
public class BookNotesFragment extends Fragment {
	private Activity activity;
	private FBReaderApp fbreader;

	private ListView listView;
	private TextView emptyView;
	private NoteListAdapter myAdapter;
	private List<BookNote> noteList = new ArrayList<BookNote>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reader_notes, container, false);
		fbreader = (FBReaderApp) ZLApplication.Instance();

		listView = (ListView) view.findViewById(R.id.listview_notes);
		emptyView = (TextView) view.findViewById(R.id.txt_notes_empty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myAdapter.openBookText((BookNote) myAdapter.getItem(position));
			}
		});

		LinearLayout mainview = (LinearLayout) view.findViewById(R.id.LinearLayout_notesmain);
		if ("defaultLight".equals(fbreader.getColorProfileName())) {
			ZLColor color = fbreader.getColorProfile().BackgroundOption.getValue();
			if (color != null) {
				mainview.setBackgroundColor(Color.rgb(color.Red, color.Green, color.Blue));
			} else {
				mainview.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		} else {
			mainview.setBackgroundColor(Color.parseColor("#000000"));
		}

		listView.setDivider(new ColorDrawable(Color.GRAY));
		listView.setDividerHeight(1);

		myAdapter = new NoteListAdapter(activity, noteList);
		listView.setAdapter(myAdapter);

		loadNoteList();
		return view;
	}

	private void loadNoteList() {
		noteList.clear();
		if (fbreader.Model != null) {
			noteList.addAll(Library.Instance().notes(fbreader.Model.Book));
		}
		emptyView.setVisibility(noteList.isEmpty() ? View.VISIBLE : View.GONE);
		myAdapter.notifyDataSetChanged();
	}

	private class NoteListAdapter extends BaseAdapter {
		private Context context;
		private List<BookNote> list;

		public NoteListAdapter(Context context, List<BookNote> list) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.reader_note_item, null);
				holder.chapter = (TextView) convertView.findViewById(R.id.note_item_chapter);
				holder.date = (TextView) convertView.findViewById(R.id.note_item_date);
				holder.text = (TextView) convertView.findViewById(R.id.note_item_text);
				holder.note = (TextView) convertView.findViewById(R.id.note_item_note);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BookNote note = list.get(position);
			int color = "defaultLight".equals(fbreader.getColorProfileName()) ? Color.parseColor("#333333") : Color.parseColor("#eeeeee");
			holder.chapter.setTextColor(color);
			holder.note.setTextColor(color);
			holder.chapter.setText(note.getChapterTitle());
			holder.date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(note.getCreationTime())));
			holder.text.setText(note.getText());
			holder.note.setText(note.getNoteText());
			return convertView;
		}

		class ViewHolder {
			TextView chapter;
			TextView date;
			TextView text;
			TextView note;
		}

		/** Finishes the navigate activity, then shows the reader at the note. */
		void openBookText(BookNote note) {
			((Activity) this.context).finish();
			fbreader.BookTextView.gotoPosition(note.getParagraphIndex(), note.getElementIndex(), note.getCharIndex());
			fbreader.showBookTextView();
		}
	}
}
