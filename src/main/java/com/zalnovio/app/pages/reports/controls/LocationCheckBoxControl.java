package com.zalnovio.app.pages.reports.controls;

import android.location.Location;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A box to tick to send the device's location: its value is {lat, lng} while ticked and the location is
 * known, else empty; a mandatory one needs both.
 */
public class LocationCheckBoxControl extends CheckBoxControl {

	public LocationCheckBoxControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	/**
	 * Asked fresh on every call. It is null while unticked or while the location is unknown, so a
	 * mandatory box passes only with a known location.
	 */
	private Location getLocation() {
		return mCheckBox.isChecked() ? Injector.getInstance().inject(ILocation.class).getCurrentLocation() : null;
	}

	@Override
	public boolean isValid() {
		boolean valid = !mControlData.isMandatory() || getLocation() != null;
		showAsInvalid(!valid);
		return valid;
	}

	@Override
	public Object getControlResult() {
		Location location = getLocation();
		if (location == null) {
			// Empty text, not a JSON object, when there is no location.
			return "";
		}
		JSONObject result = new JSONObject();
		try {
			result.put("lat", location.getLatitude());
			result.put("lng", location.getLongitude());
		} catch (JSONException ignore) {
		}
		return result;
	}
}
