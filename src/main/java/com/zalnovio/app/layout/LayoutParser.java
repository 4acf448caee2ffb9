package com.zalnovio.app.layout;

import android.graphics.Color;

import com.zalnovio.app.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a colour template into the appliers of each view tag. An element {type, data} nested under the
 * keys a, b gives the tag "clr_a_b"; its data holds one entry per state (default, clicked, selected,
 * checked, disabled, mandatory, watermark). Element types: "bg" ({type: solid, color, shadowColor, blur,
 * x, y} or {type: gradient, colors, positions, orientation}), "text" ({color, shadowColor, blur, x, y}),
 * "icon" ({color}) and "border" ({colors, widths}: top, bottom, right, left).
 */
public class LayoutParser {

	private static final String TAG = "LayoutParser";
	private static final String TAG_PREFIX = "clr";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DATA = "data";
	private static final String KEY_COLOR = "color";

	public static HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> parse(JSONObject template) {
		HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> appliers = new HashMap<String, HashMap<String, LayoutApplier.ColorApplier>>();
		// Tags start with "clr". Example: {"header": {"title": {type: "text", data: {...}}}} gives
		// the tag "clr_header_title".
		parseGroup(TAG_PREFIX, template, appliers);
		return appliers;
	}

	private static void parseGroup(String tag, JSONObject group, HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> appliers) {
		Iterator<String> keys = group.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Values that are not objects are skipped at every level.
			JSONObject element = group.optJSONObject(key);
			if (element == null) {
				continue;
			}
			String elementTag = tag + "_" + key;
			JSONObject data = element.optJSONObject(KEY_DATA);
			// An object with a type and a data object is an element; any other object is a group,
			// recursed into with its key added to the tag.
			if (element.has(KEY_TYPE) && data != null) {
				HashMap<String, LayoutApplier.ColorApplier> states = new HashMap<String, LayoutApplier.ColorApplier>();
				Iterator<String> stateNames = data.keys();
				while (stateNames.hasNext()) {
					String state = stateNames.next();
					JSONObject spec = data.optJSONObject(state);
					LayoutApplier.ColorApplier applier = spec == null ? null
							: createApplier(element.optString(KEY_TYPE), spec, getColorState(state));
					// A state whose spec is not an object or fails to parse is left out; the
					// element still gets its map, which can be empty.
					if (applier != null) {
						states.put(state, applier);
					}
				}
				// Two paths can give one tag, as the key "a_b" and the nesting a, b both give
				// "clr_a_b"; the later one replaces the earlier map.
				appliers.put(elementTag, states);
			} else {
				parseGroup(elementTag, element, appliers);
			}
		}
	}

	/**
	 * The element type picks the applier; for backgrounds the spec's own type decides, "gradient"
	 * or else solid, so "bg" and unknown element types both end in the last branch.
	 */
	private static LayoutApplier.ColorApplier createApplier(String type, JSONObject spec, int colorState) {
		try {
			if ("text".equals(type)) {
				// Missing text shadow values default to NO_SHADOW_VALUE, while a solid
				// background's default to 0.
				return new LayoutApplier.TextColorApplier(parseColor(spec.getString(KEY_COLOR)),
						(float) spec.optDouble("blur", LayoutApplier.NO_SHADOW_VALUE), parseColor(spec.optString("shadowColor", null)),
						(float) spec.optDouble("x", LayoutApplier.NO_SHADOW_VALUE), (float) spec.optDouble("y", LayoutApplier.NO_SHADOW_VALUE),
						colorState);
			} else if ("icon".equals(type)) {
				return new LayoutApplier.IconColorApplier(parseColor(spec.getString(KEY_COLOR)), colorState);
			} else if ("border".equals(type)) {
				JSONArray colors = spec.getJSONArray("colors");
				JSONArray widths = spec.getJSONArray("widths");
				// Each array is sized by its own JSON length, in the order top, bottom, right,
				// left; widths are given in dp and stored in px.
				int[] borderColors = new int[colors.length()];
				float[] borderWidths = new float[widths.length()];
				for (int i = 0; i < borderColors.length; i++) {
					borderColors[i] = parseColor(colors.getString(i));
				}
				for (int i = 0; i < borderWidths.length; i++) {
					borderWidths[i] = Utils.UI.convertDpToPx((float) widths.getDouble(i));
				}
				return new LayoutApplier.BorderColorApplier(borderColors, borderWidths, colorState);
			} else if ("gradient".equals(spec.optString(KEY_TYPE))) {
				JSONArray colors = spec.getJSONArray("colors");
				JSONArray positions = spec.optJSONArray("positions");
				int[] gradientColors = new int[colors.length()];
				// Without positions the array stays null and no positions are passed on.
				float[] gradientPositions = positions == null ? null : new float[positions.length()];
				for (int i = 0; i < gradientColors.length; i++) {
					gradientColors[i] = parseColor(colors.getString(i));
				}
				for (int i = 0; gradientPositions != null && i < gradientPositions.length; i++) {
					gradientPositions[i] = (float) positions.getDouble(i);
				}
				return new LayoutApplier.GradientBgColorApplier(gradientColors, gradientPositions,
						spec.optInt("orientation", LayoutApplier.GradientBgColorApplier.ORIENTATION_VERTICAL), colorState);
			} else {
				return new LayoutApplier.SolidBgColorApplier(parseColor(spec.getString(KEY_COLOR)), colorState,
						parseColor(spec.optString("shadowColor", null)), (float) spec.optDouble("blur", 0),
						(float) spec.optDouble("x", 0), (float) spec.optDouble("y", 0));
			}
		} catch (Exception e) {
			// Any failure, including a colour string Color.parseColor cannot read, skips only this
			// state.
			Utils.Log.w(TAG, "Skipping a colour the template doesn't hold right: " + spec, e);
			return null;
		}
	}

	private static int parseColor(String color) {
		// A missing colour, as an absent shadowColor, becomes 0, which is transparent.
		return color == null ? 0 : Color.parseColor(color);
	}

	private static int getColorState(String state) {
		if (LayoutApplier.STATE_CLICKED.equals(state)) {
			return android.R.attr.state_pressed;
		} else if (LayoutApplier.STATE_SELECTED.equals(state)) {
			return android.R.attr.state_selected;
		} else if (LayoutApplier.STATE_CHECKED.equals(state)) {
			return android.R.attr.state_checked;
		} else if (LayoutApplier.STATE_DISABLED.equals(state)) {
			return android.R.attr.state_empty;
		} else if (LayoutApplier.STATE_MANDATORY.equals(state) || LayoutApplier.STATE_WATERMARK.equals(state)) {
			// read by name only (getColorForTag), never drawn as a view state
			return 0;
		}
		// "default" and any state not named above map to the enabled state.
		return android.R.attr.state_enabled;
	}
}
