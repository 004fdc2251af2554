// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A book file on the device. */
public final class ZLFile {
	private final File myFile;

	private ZLFile(File file) {
		myFile = file;
	}

	/** Null for a null or empty path; the file need not exist. */
	public static ZLFile createFileByPath(String path) {
		return path == null || path.length() == 0 ? null : new ZLFile(new File(path));
	}

	public String getPath() {
		return myFile.getPath();
	}

	/** The file name without its extension. */
	public String getShortName() {
		String name = myFile.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myFile);
	}
}
