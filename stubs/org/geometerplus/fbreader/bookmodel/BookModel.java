// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.bookmodel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * A book read from its file. Book file format: UTF-8 text; a line starting with "# " is a chapter
 * title (a paragraph, and an entry of the table of contents); every other non-empty line is one
 * paragraph. When the text does not start with a chapter title, a first entry named after the book
 * points at paragraph 0, so every position lies in some chapter.
 */
public final class BookModel {
	public final Book Book;
	public final TOCTree TOCTree = new TOCTree();
	public final ZLTextModel BookTextModel;
	private final BitSet myTitles = new BitSet();

	private BookModel(Book book, List<String> paragraphs) {
		Book = book;
		BookTextModel = new ZLTextModel("body", paragraphs);
	}

	public static BookModel load(Book book) throws IOException {
		List<String> paragraphs = new ArrayList<String>();
		List<Integer> titles = new ArrayList<Integer>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(book.File.getInputStream(), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (paragraphs.isEmpty() && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				if (line.startsWith("# ")) {
					titles.add(paragraphs.size());
					line = line.substring(2);
				}
				line = line.trim();
				if (line.length() > 0) {
					paragraphs.add(line);
				} else if (!titles.isEmpty() && titles.get(titles.size() - 1) == paragraphs.size()) {
					titles.remove(titles.size() - 1);
				}
			}
		} finally {
			reader.close();
		}
		BookModel model = new BookModel(book, paragraphs);
		if (!paragraphs.isEmpty() && (titles.isEmpty() || titles.get(0) != 0)) {
			model.addChapter(book.getTitle(), 0);
		}
		for (int index : titles) {
			model.addChapter(paragraphs.get(index), index);
			model.myTitles.set(index);
		}
		return model;
	}

	private void addChapter(String title, int paragraphIndex) {
		TOCTree chapter = new TOCTree(TOCTree);
		chapter.setText(title);
		chapter.setReference(paragraphIndex);
	}

	/** True for a paragraph that is a chapter title. */
	public boolean isTitle(int paragraphIndex) {
		return myTitles.get(paragraphIndex);
	}
}
