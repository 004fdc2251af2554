// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.library;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/** A saved position in a book with its chapter and the text that starts there. Kept in the books database. */
public class Bookmark {
	private long myId;
	private final long myBookId;
	private final String myModelId;
	private final int myParagraph;
	private final int myElement;
	private final int myChar;
	private final String myChapterTitle;
	private final String myText;
	private final boolean myIsVisible;
	private final long myCreated;

	/** A new, not yet saved bookmark at the cursor; its text is up to maxLength characters from there. */
	public Bookmark(Book book, String modelId, ZLTextWordCursor cursor, int maxLength, String chapterTitle, boolean visible) {
		this(-1, book.getId(), modelId, cursor.getParagraphIndex(), cursor.getElementIndex(), cursor.getCharIndex(),
			chapterTitle, textAt(cursor, maxLength), visible, System.currentTimeMillis());
	}

	/** A bookmark read from the database. */
	public Bookmark(long id, long bookId, String modelId, int paragraph, int element, int charIndex,
			String chapterTitle, String text, boolean visible, long created) {
		myId = id;
		myBookId = bookId;
		myModelId = modelId;
		myParagraph = paragraph;
		myElement = element;
		myChar = charIndex;
		myChapterTitle = chapterTitle;
		myText = text;
		myIsVisible = visible;
		myCreated = created;
	}

	private static String textAt(ZLTextWordCursor cursor, int maxLength) {
		String text = cursor.isNull() ? null : cursor.getModel().getParagraphText(cursor.getParagraphIndex());
		if (text == null) {
			return "";
		}
		text = text.substring(Math.min(cursor.getElementIndex(), text.length()));
		return text.length() > maxLength ? text.substring(0, maxLength) + "…" : text;
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getModelId() {
		return myModelId;
	}

	public int getParagraphIndex() {
		return myParagraph;
	}

	public int getElementIndex() {
		return myElement;
	}

	public int getCharIndex() {
		return myChar;
	}

	public String getChapterTitle() {
		return myChapterTitle;
	}

	public String getText() {
		return myText;
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public long getCreationTime() {
		return myCreated;
	}

	/** Inserts the bookmark, or updates it once it has an id. */
	public void save() {
		myId = SQLiteBooksDatabase.Instance().saveBookmark(this);
	}

	public void delete() {
		if (myId >= 0) {
			SQLiteBooksDatabase.Instance().deleteBookmark(myId);
			myId = -1;
		}
	}
}
