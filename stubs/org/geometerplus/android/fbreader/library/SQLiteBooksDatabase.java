// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookNote;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * The books the reader has opened (with where reading stopped and the percent read) and their
 * bookmarks and notes. The first instance created is the one Instance() returns.
 */
public final class SQLiteBooksDatabase extends SQLiteOpenHelper {
	private static SQLiteBooksDatabase ourInstance;

	public static SQLiteBooksDatabase Instance() {
		return ourInstance;
	}

	public SQLiteBooksDatabase(Context context, String name) {
		super(context.getApplicationContext() != null ? context.getApplicationContext() : context, name, null, 1);
		if (ourInstance == null) {
			ourInstance = this;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE books (book_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT UNIQUE NOT NULL, "
			+ "title TEXT, paragraph INTEGER NOT NULL DEFAULT 0, element INTEGER NOT NULL DEFAULT 0, progress REAL NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE bookmarks (bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, "
			+ "model_id TEXT, paragraph INTEGER, element INTEGER, char INTEGER, chapter TEXT, text TEXT, "
			+ "visible INTEGER, created INTEGER, is_note INTEGER, note TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public Book loadBook(ZLFile file) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT book_id, title FROM books WHERE file_path = ?", new String[] { file.getPath() });
		try {
			return cursor.moveToFirst() ? new Book(cursor.getLong(0), file, cursor.getString(1)) : null;
		} finally {
			cursor.close();
		}
	}

	public Book insertBook(ZLFile file, String title) {
		ContentValues values = new ContentValues();
		values.put("file_path", file.getPath());
		values.put("title", title);
		return new Book(getWritableDatabase().insertOrThrow("books", null, values), file, title);
	}

	/** 0 for a book never stored. */
	public double loadProgress(long bookId) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT progress FROM books WHERE book_id = ?", new String[] { String.valueOf(bookId) });
		try {
			return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** {paragraph, element}; {0, 0} for a book never stored. */
	public int[] loadPosition(long bookId) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT paragraph, element FROM books WHERE book_id = ?", new String[] { String.valueOf(bookId) });
		try {
			return cursor.moveToFirst() ? new int[] { cursor.getInt(0), cursor.getInt(1) } : new int[] { 0, 0 };
		} finally {
			cursor.close();
		}
	}

	public void storePosition(long bookId, int paragraph, int element, double progress) {
		ContentValues values = new ContentValues();
		values.put("paragraph", paragraph);
		values.put("element", element);
		values.put("progress", progress);
		getWritableDatabase().update("books", values, "book_id = ?", new String[] { String.valueOf(bookId) });
	}

	/** Inserts a bookmark without id, else updates it; returns its id. */
	public long saveBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("model_id", bookmark.getModelId());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("element", bookmark.getElementIndex());
		values.put("char", bookmark.getCharIndex());
		values.put("chapter", bookmark.getChapterTitle());
		values.put("text", bookmark.getText());
		values.put("visible", bookmark.isVisible() ? 1 : 0);
		values.put("created", bookmark.getCreationTime());
		values.put("is_note", bookmark instanceof BookNote ? 1 : 0);
		values.put("note", bookmark instanceof BookNote ? ((BookNote) bookmark).getNoteText() : null);
		if (bookmark.getId() < 0) {
			return getWritableDatabase().insertOrThrow("bookmarks", null, values);
		}
		getWritableDatabase().update("bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(bookmark.getId()) });
		return bookmark.getId();
	}

	public void deleteBookmark(long bookmarkId) {
		getWritableDatabase().delete("bookmarks", "bookmark_id = ?", new String[] { String.valueOf(bookmarkId) });
	}

	/** The book's bookmarks (notes: BookNote objects) in text order. */
	public List<Bookmark> loadBookmarks(long bookId, boolean notes) {
		List<Bookmark> result = new ArrayList<Bookmark>();
		Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT bookmark_id, model_id, paragraph, element, char, chapter, text, visible, created, note FROM bookmarks "
			+ "WHERE book_id = ? AND is_note = ? ORDER BY paragraph, element, created",
			new String[] { String.valueOf(bookId), notes ? "1" : "0" });
		try {
			while (cursor.moveToNext()) {
				if (notes) {
					result.add(new BookNote(cursor.getLong(0), bookId, cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getLong(8), cursor.getString(9)));
				} else {
					result.add(new Bookmark(cursor.getLong(0), bookId, cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7) != 0, cursor.getLong(8)));
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
