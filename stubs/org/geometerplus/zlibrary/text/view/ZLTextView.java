// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * The reading position in a text model, in pages of PAGE_PARAGRAPHS paragraphs. A page starts at
 * any paragraph (a jump to a chapter starts the page there) and shows that paragraph and the
 * following ones. Also keeps the highlighted paragraphs (the ones being read aloud).
 */
public class ZLTextView extends ZLView {
	public static final int PAGE_PARAGRAPHS = 8;

	private ZLTextModel myModel;
	private int myStart;
	private int myStartElement;
	private int myHighlightStart = -1;
	private int myHighlightEnd = -1;

	/** Page number (from 1) and page count. */
	public static final class PagePosition {
		public final int Current;
		public final int Total;

		PagePosition(int current, int total) {
			Current = current;
			Total = total;
		}
	}

	/** Paragraphs up to the end of the page, and paragraphs in the book; never 0. */
	public static final class PageSizePosition {
		public final int LCurrent;
		public final int LTotal;

		PageSizePosition(int current, int total) {
			LCurrent = current;
			LTotal = total;
		}
	}

	public synchronized void setModel(ZLTextModel model) {
		myModel = model;
		myStart = 0;
		myStartElement = 0;
		clearHighlighting();
	}

	public synchronized ZLTextModel getModel() {
		return myModel;
	}

	private int size() {
		return myModel == null ? 0 : myModel.getParagraphsNumber();
	}

	/** Starts the page at the paragraph, clamped to the text; elementIndex is kept for the cursor. */
	public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		int paragraph = Math.max(0, Math.min(paragraphIndex, size() - 1));
		myStart = paragraph;
		myStartElement = paragraph == paragraphIndex ? Math.max(0, elementIndex) : 0;
	}

	public void gotoHome() {
		gotoPosition(0, 0, 0);
	}

	/** Page numbers start at 1. */
	public void gotoPage(int page) {
		gotoPosition((page - 1) * PAGE_PARAGRAPHS, 0, 0);
	}

	/** Turns one page; false at the start or the end of the text. */
	public synchronized boolean turnPage(boolean forward) {
		if (forward) {
			int next = getEndParagraph() + 1;
			if (next >= size()) {
				return false;
			}
			myStart = next;
		} else {
			if (myStart == 0) {
				return false;
			}
			myStart = Math.max(0, myStart - PAGE_PARAGRAPHS);
		}
		myStartElement = 0;
		return true;
	}

	/** Index of the page's last paragraph; -1 when no text is open. */
	public synchronized int getEndParagraph() {
		return Math.min(myStart + PAGE_PARAGRAPHS, size()) - 1;
	}

	public synchronized ZLTextWordCursor getStartCursor() {
		return new ZLTextWordCursor(myModel, myStart, myStartElement, 0);
	}

	/** After the page's last character. */
	public synchronized ZLTextWordCursor getEndCursor() {
		int end = getEndParagraph();
		String text = myModel == null ? null : myModel.getParagraphText(end);
		return new ZLTextWordCursor(myModel, end, text == null ? 0 : text.length(), 0);
	}

	public synchronized PagePosition pagePosition() {
		int total = Math.max(1, (size() + PAGE_PARAGRAPHS - 1) / PAGE_PARAGRAPHS);
		return new PagePosition(Math.min(total, myStart / PAGE_PARAGRAPHS + 1), total);
	}

	public synchronized PageSizePosition pageSizePosition() {
		return new PageSizePosition(getEndParagraph() + 1, Math.max(1, size()));
	}

	/** Highlights paragraphs from start up to but not including end (at least the start one). */
	public synchronized void highlight(int startParagraph, int endParagraph) {
		myHighlightStart = startParagraph;
		myHighlightEnd = Math.max(startParagraph + 1, endParagraph);
	}

	public synchronized void clearHighlighting() {
		myHighlightStart = -1;
		myHighlightEnd = -1;
	}

	public synchronized boolean isHighlighted(int paragraphIndex) {
		return paragraphIndex >= myHighlightStart && paragraphIndex < myHighlightEnd;
	}
}
