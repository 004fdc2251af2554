// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

/** Table of contents: the root (level 0, no text) holds the chapters (level 1). */
public class TOCTree {
	public final TOCTree Parent;
	public final int Level;

	private final List<TOCTree> mySubTrees = new ArrayList<TOCTree>();
	private String myText;
	private Reference myReference;

	/** A root. */
	public TOCTree() {
		this(null);
	}

	/** A new last child of parent. */
	public TOCTree(TOCTree parent) {
		Parent = parent;
		Level = parent == null ? 0 : parent.Level + 1;
		if (parent != null) {
			parent.mySubTrees.add(this);
		}
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		myText = text;
	}

	/** Null for the root. */
	public Reference getReference() {
		return myReference;
	}

	public void setReference(int paragraphIndex) {
		myReference = new Reference(paragraphIndex);
	}

	/** This tree and all below it, parents before children, down to maxLevel. */
	public List<TOCTree> allSubTrees(int maxLevel) {
		List<TOCTree> result = new ArrayList<TOCTree>();
		collect(maxLevel, result);
		return result;
	}

	private void collect(int maxLevel, List<TOCTree> result) {
		if (Level > maxLevel) {
			return;
		}
		result.add(this);
		for (TOCTree subTree : mySubTrees) {
			subTree.collect(maxLevel, result);
		}
	}

	/** The paragraph where the entry starts. */
	public static final class Reference {
		public final int ParagraphIndex;

		Reference(int paragraphIndex) {
			ParagraphIndex = paragraphIndex;
		}
	}
}
