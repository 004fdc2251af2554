package org.geometerplus.android.fbreader;

import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.Library;

/**
 * Notes tab: lists the current book's notes, each with its note, and jumps to the chosen one.
 */
public class BookNotesFragment extends BookmarksFragment {

	@Override
	protected List<? extends Bookmark> marks(Book book) {
		return Library.Instance().notes(book);
	}

	@Override
	protected String emptyText() {
		return "暂无笔记";
	}
}
