/*
 * Stand-in for android-query's AQuery as of its later releases, which no registry here serves: Maven Central
 * has android-query only up to 0.25.9, whose AQuery lacks post(url, JSONObject, type, callback) and starts
 * with no cache policy (an image() before any id() fails). This class takes the place of 0.25.9's (the same
 * constructors over AbstractAQuery, starting from the default options as the later releases do) and adds
 * that method, which posts the object as a JSON body.
 */
package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.Constants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AQuery extends AbstractAQuery<AQuery> {

	public AQuery(Activity act) {
		super(act);
		reset();
	}

	public AQuery(View view) {
		super(view);
		reset();
	}

	public AQuery(Context context) {
		super(context);
		reset();
	}

	public AQuery(Activity act, View root) {
		super(act, root);
		reset();
	}

	public <K> AQuery post(String url, JSONObject jo, Class<K> type, AjaxCallback<K> callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(Constants.POST_ENTITY, new StringEntity(jo.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		callback.url(url).type(type).method(Constants.METHOD_POST).header("Content-Type", "application/json").params(params);
		return ajax(callback);
	}
}
