// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;
import java.util.List;

/** A book's text as a list of paragraphs. */
public final class ZLTextModel {
	private final String myId;
	private final List<String> myParagraphs;

	public ZLTextModel(String id, List<String> paragraphs) {
		myId = id;
		myParagraphs = new ArrayList<String>(paragraphs);
	}

	public String getId() {
		return myId;
	}

	public int getParagraphsNumber() {
		return myParagraphs.size();
	}

	/** Null for an index outside the text. */
	public String getParagraphText(int index) {
		return index >= 0 && index < myParagraphs.size() ? myParagraphs.get(index) : null;
	}
}
