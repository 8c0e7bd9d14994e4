package com.pelvenor.helpers;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.pelvenor.ErrorHandler;

public class XMLfunctions {

	/**
	 * Parses an XML text into a DOM document; null when the text is not well-formed XML.
	 */
	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
			return null;
		}
	}
}
