// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

/** A bookmark with the reader's own note text. */
public final class BookNote extends Bookmark {
	private String myNoteText;

	public BookNote(Book book, String modelId, ZLTextWordCursor cursor, int maxLength, String chapterTitle, String noteText) {
		super(book, modelId, cursor, maxLength, chapterTitle, true);
		myNoteText = noteText;
	}

	/** A note read from the database. */
	public BookNote(long id, long bookId, String modelId, int paragraph, int element, int charIndex,
			String chapterTitle, String text, long created, String noteText) {
		super(id, bookId, modelId, paragraph, element, charIndex, chapterTitle, text, true, created);
		myNoteText = noteText;
	}

	public String getNoteText() {
		return myNoteText;
	}

	public void setNoteText(String noteText) {
		myNoteText = noteText;
	}
}
