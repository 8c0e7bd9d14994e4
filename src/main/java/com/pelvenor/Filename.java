package com.pelvenor;

/**
 * The file name of a path, e.g. "/a/b/123.jpg" gives "123.jpg".
 */
public class Filename {
	private String fullPath;
	private char pathSeparator;

	public Filename(String str, char sep, char ext) {
		fullPath = str;
		pathSeparator = sep;
	}

	public String filenamewithextension() {
		return fullPath.substring(fullPath.lastIndexOf(pathSeparator) + 1);
	}
}
