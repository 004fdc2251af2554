// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.library;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks and notes of the books, read from the books database. */
public final class Library {
	private static final Library ourInstance = new Library();

	public static Library Instance() {
		return ourInstance;
	}

	/** The book's bookmark at the cursor's paragraph, or null. */
	public Bookmark getBookmark(Book book, ZLTextWordCursor cursor) {
		for (Bookmark bookmark : bookmarks(book)) {
			if (bookmark.getParagraphIndex() == cursor.getParagraphIndex()) {
				return bookmark;
			}
		}
		return null;
	}

	/** Visible bookmarks (not notes) in text order. */
	public List<Bookmark> bookmarks(Book book) {
		List<Bookmark> result = new ArrayList<Bookmark>();
		if (book != null) {
			for (Bookmark bookmark : SQLiteBooksDatabase.Instance().loadBookmarks(book.getId(), false)) {
				if (bookmark.isVisible()) {
					result.add(bookmark);
				}
			}
		}
		return result;
	}

	/** Notes in text order. */
	public List<BookNote> notes(Book book) {
		List<BookNote> result = new ArrayList<BookNote>();
		if (book != null) {
			for (Bookmark note : SQLiteBooksDatabase.Instance().loadBookmarks(book.getId(), true)) {
				result.add((BookNote) note);
			}
		}
		return result;
	}
}
