// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.fbreader;

import java.io.IOException;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;
import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

/** The reader: the open book, its text view, colours and actions. FBReader is its window. */
public final class FBReaderApp extends ZLApplication {
	public volatile BookModel Model;
	public final ZLTextView BookTextView = new ZLTextView();
	private volatile FBReader myWindow;

	public void setWindow(FBReader window) {
		myWindow = window;
	}

	/** The activity that draws the text view; null when no reader is open. */
	public FBReader getViewWidget() {
		return myWindow;
	}

	public ZLTextView getTextView() {
		return BookTextView;
	}

	/** Reads the book file and goes to where reading stopped last time. */
	public void openBook(ZLFile file) throws IOException {
		BookModel model = BookModel.load(Book.getOrCreate(file));
		Model = model;
		BookTextView.setModel(model.BookTextModel);
		int[] position = model.Book.getStoredPosition();
		BookTextView.gotoPosition(position[0], position[1], 0);
	}

	/** Saves the position and the percent read of the open book. */
	public void storePosition() {
		BookModel model = Model;
		if (model != null) {
			ZLTextWordCursor cursor = BookTextView.getStartCursor();
			ZLTextView.PageSizePosition position = BookTextView.pageSizePosition();
			model.Book.storePosition(cursor.getParagraphIndex(), cursor.getElementIndex(), 100.0 * position.LCurrent / position.LTotal);
		}
	}

	/** The last table-of-contents entry that starts at or before the page start; null before the first. */
	public TOCTree getCurrentTOCElement() {
		BookModel model = Model;
		if (model == null) {
			return null;
		}
		int paragraph = BookTextView.getStartCursor().getParagraphIndex();
		TOCTree result = null;
		for (TOCTree tree : model.TOCTree.allSubTrees(Integer.MAX_VALUE)) {
			if (tree.getReference() != null && tree.getReference().ParagraphIndex <= paragraph) {
				result = tree;
			}
		}
		return result;
	}

	/** Draws the text view again at its current position. */
	public void showBookTextView() {
		FBReader window = myWindow;
		if (window != null) {
			window.repaint();
		}
	}

	/** A new, unsaved bookmark at the page start, named after its chapter. */
	public Bookmark addBookmark(String chapterTitle, int maxLength, boolean visible) {
		return new Bookmark(Model.Book, BookTextView.getModel().getId(), BookTextView.getStartCursor(), maxLength, chapterTitle, visible);
	}

	public String getColorProfileName() {
		return ZLSQLiteConfig.getValue("Colors.ColorProfile", ColorProfile.DAY);
	}

	public void setColorProfileName(String name) {
		ZLSQLiteConfig.setValue("Colors.ColorProfile", name);
	}

	public ColorProfile getColorProfile() {
		return ColorProfile.get(getColorProfileName());
	}

	/** "increaseFont", "decreaseFont" (by 2), "selectionClear" (drops the highlight), "exit" (saves the position and closes). */
	@Override
	public void runAction(String actionId) {
		FBReader window = myWindow;
		if ("increaseFont".equals(actionId) || "decreaseFont".equals(actionId)) {
			ZLIntegerOption option = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
			option.setValue(option.getValue() + ("increaseFont".equals(actionId) ? 2 : -2));
			if (window != null) {
				window.reset();
			}
		} else if ("selectionClear".equals(actionId)) {
			BookTextView.clearHighlighting();
			showBookTextView();
		} else if ("exit".equals(actionId)) {
			storePosition();
			if (window != null) {
				window.finish();
			}
		}
	}
}
