// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * A position in a text model: paragraph index, element index (the stand-in counts elements as
 * characters of the paragraph) and char index.
 */
public final class ZLTextWordCursor {
	private final ZLTextModel myModel;
	private final int myParagraph;
	private final int myElement;
	private final int myChar;

	public ZLTextWordCursor(ZLTextModel model, int paragraph, int element, int charIndex) {
		myModel = model;
		myParagraph = paragraph;
		myElement = element;
		myChar = charIndex;
	}

	/** True when no text is open. */
	public boolean isNull() {
		return myModel == null;
	}

	public ZLTextModel getModel() {
		return myModel;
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

	public ParagraphCursor getParagraphCursor() {
		return new ParagraphCursor();
	}

	/** The paragraph the cursor is in. */
	public final class ParagraphCursor {
		public boolean isLast() {
			return myModel != null && myParagraph >= myModel.getParagraphsNumber() - 1;
		}
	}
}
