package com.zalnovio.app.pages.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The values of one product option in the choice dialog: a value that no available variant has is
 * shown disabled and can't be picked.
 */
public class VariantArrayAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Null means every value is enabled, and so does any position past the array's end.
	 */
	private boolean[] mEnableValues;

	public VariantArrayAdapter(Context context, int resource, List<T> values) {
		super(context, resource, values);
	}

	public void setEnableValues(boolean[] enableValues) {
		mEnableValues = enableValues;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false, so that the list asks isEnabled row by row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mEnableValues == null || position >= mEnableValues.length || mEnableValues[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every call, because super.getView may return a recycled view left disabled by
		// another row.
		view.setEnabled(isEnabled(position));
		return view;
	}
}
