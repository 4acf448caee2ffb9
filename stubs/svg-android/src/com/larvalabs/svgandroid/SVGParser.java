/*
 * Stand-in for svg-android's SVGParser (com.larvalabs.svgandroid, not served by any registry): parses
 * through the served AndroidSVG library (com.caverock:androidsvg).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public class SVGParser {

	public static SVG getSVGFromInputStream(InputStream input) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(input).renderToPicture());
		} catch (SVGParseException e) {
			throw new IllegalArgumentException("Not an SVG image", e);
		}
	}

	public static SVG getSVGFromResource(Resources resources, int resId) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture());
		} catch (SVGParseException e) {
			throw new IllegalArgumentException("Not an SVG image", e);
		}
	}
}
