// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader.api;

/** What the read-aloud code asks of the open book. */
public interface Api {
	/** Null outside the text. */
	String getParagraphText(int paragraphIndex);

	/** Highlights the paragraphs from start's up to (not including) end's. */
	void highlightArea(TextPosition start, TextPosition end);

	void clearHighlighting();
}
