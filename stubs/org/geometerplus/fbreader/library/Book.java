// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.library;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/** A book that has been opened in the reader: a row of the books database with its reading position. */
public final class Book {
	private final long myId;
	public final ZLFile File;
	private final String myTitle;

	public Book(long id, ZLFile file, String title) {
		myId = id;
		File = file;
		myTitle = title;
	}

	public long getId() {
		return myId;
	}

	public String getTitle() {
		return myTitle;
	}

	/** The book stored for this file, or null when it was never opened or no database exists. */
	public static Book getByFile(ZLFile file) {
		SQLiteBooksDatabase db = SQLiteBooksDatabase.Instance();
		return file == null || db == null ? null : db.loadBook(file);
	}

	/** The stored book, or a new row for it; the database must exist. */
	public static Book getOrCreate(ZLFile file) {
		Book book = getByFile(file);
		return book != null ? book : SQLiteBooksDatabase.Instance().insertBook(file, file.getShortName());
	}

	/** Percent read (0-100) of the book with that id, as stored when it was last closed. */
	public double getStoredProgress(long id) {
		return SQLiteBooksDatabase.Instance().loadProgress(id);
	}

	/** {paragraph, element} where reading stopped. */
	public int[] getStoredPosition() {
		return SQLiteBooksDatabase.Instance().loadPosition(myId);
	}

	public void storePosition(int paragraph, int element, double progress) {
		SQLiteBooksDatabase.Instance().storePosition(myId, paragraph, element, progress);
	}
}
