/*
 * Stand-in for svg-android's SVGParser (com.larvalabs.svgandroid, not served by any registry): parses
 * through the served AndroidSVG library (com.caverock:androidsvg).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SVGParser {

	public static SVG getSVGFromInputStream(InputStream input) {
		try {
			return new SVG(new NamesParser().read(input).renderToPicture());
		} catch (SVGParseException e) {
			// A bad image throws IllegalArgumentException here, where svg-android throws its own
			// SVGParseException.
			throw new IllegalArgumentException("Not an SVG image", e);
		}
	}

	public static SVG getSVGFromResource(Resources resources, int resId) {
		return getSVGFromInputStream(resources.openRawResource(resId));
	}

	/**
	 * AndroidSVG reads the local names of elements and attributes, which a SAX parser that isn't namespace
	 * aware (a plain JVM's, unlike Android's) leaves empty: this parser gives the qualified names in their place.
	 */
	private static class NamesParser extends com.caverock.androidsvg.SVGParser {

		com.caverock.androidsvg.SVG read(InputStream input) throws SVGParseException {
			return parse(input);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			AttributesImpl named = new AttributesImpl(attributes);
			for (int i = 0; i < named.getLength(); i++) {
				if (named.getLocalName(i).isEmpty()) {
					named.setLocalName(i, named.getQName(i).substring(named.getQName(i).indexOf(':') + 1));
				}
			}
			super.startElement(uri, localName.isEmpty() ? qName : localName, qName, named);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName.isEmpty() ? qName : localName, qName);
		}
	}
}
