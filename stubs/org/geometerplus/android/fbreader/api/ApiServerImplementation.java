// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader.api;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/** Api on the running reader's text view. */
public class ApiServerImplementation implements Api {
	private final FBReaderApp myReader = (FBReaderApp) ZLApplication.Instance();

	@Override
	public String getParagraphText(int paragraphIndex) {
		ZLTextModel model = myReader.getTextView().getModel();
		return model == null ? null : model.getParagraphText(paragraphIndex);
	}

	@Override
	public void highlightArea(TextPosition start, TextPosition end) {
		myReader.getTextView().highlight(start.ParagraphIndex, end.ParagraphIndex);
		myReader.showBookTextView();
	}

	@Override
	public void clearHighlighting() {
		myReader.getTextView().clearHighlighting();
		myReader.showBookTextView();
	}
}
