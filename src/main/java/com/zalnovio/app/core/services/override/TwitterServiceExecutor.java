/*
 * Subclass of ServiceExecutor whose constructor first passes all its arguments to the superclass
 * constructor and then throws UnsupportedOperationException. Because of that throw, construction
 * never finishes and no instance is produced. The executeService and getCacheKey overrides throw
 * the same exception on every call.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * Override twitter service call
 * */
public class TwitterServiceExecutor extends ServiceExecutor {

    public TwitterServiceExecutor(Context context, String serviceAPI,
            JSONObject getParams, Map<String, Object> postParams,
            String genericsUrl, Map<String, String> contentHeaders,
            Integer serviceMethodOverrideType) {
        // Java requires the super call to be the first statement, so the superclass constructor
        // runs with every argument before the exception below is thrown.
        super(context, serviceAPI, getParams, postParams, genericsUrl, contentHeaders,
                serviceMethodOverrideType);
        throw new UnsupportedOperationException("This class needs to be rewrite");
    }

    @Override
    public void executeService(final CallBack<JSONObject> resultCb,
            final boolean ignoreEmptyResponse) {
        throw new UnsupportedOperationException("This class needs to be rewrite");
    }

    @Override
    public String getCacheKey() {
        throw new UnsupportedOperationException("This class needs to be rewrite");
    }
}
