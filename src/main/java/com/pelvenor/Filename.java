package com.pelvenor;

/**
 * Splits a path into its parts, e.g. "/a/b/123.jpg" gives "123.jpg".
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
