package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implementation of IAnalytics interface
 * 
 */
public class AnalyticsImpl implements IAnalytics
{
	private static final String TAG = "AnalyticsImpl";

	private static ArrayList<IAnalyticsProvider> loggers = new ArrayList<IAnalyticsProvider>();
	private static ArrayList<String> providersClassNameList = new ArrayList<String>();

	/**
	 * Providers are created, and later called for every record, in the order their names are added
	 * here.
	 */
	static
	{
		// Analytics providers, instantiated by reflection in the constructor
		providersClassNameList.add(GoogleAnalyticsManager.class.getName());
		providersClassNameList.add(UsageAnalyticsManager.class.getName());
	}

	/** List of analytics providers. */
	private ArrayList<IAnalyticsProvider> providersList = new ArrayList<IAnalyticsProvider>();

	/**
	 * Constructor of AnalyticsImpl class.
	 * 
	 * @param context
	 *            passed to each analytics provider.
	 */
	private AnalyticsImpl(Context context)
	{
		// Private, so instances are created only from inside this class.
		for (String className : providersClassNameList)
		{
			try
			{
				Class<?> someAnalyticsClass = Class.forName(className);
				// Each listed provider class must declare a constructor taking exactly one
				// Context. setAccessible lets that constructor be non-public.
				Constructor<?> ctor = someAnalyticsClass.getDeclaredConstructor(new Class[] { Context.class });
				ctor.setAccessible(true);
				IAnalyticsProvider analyticsProvider = (IAnalyticsProvider) ctor.newInstance(new Object[] { context });
				providersList.add(analyticsProvider);
			}
			catch (Throwable tr)
			{
				// A provider that fails to load is logged and skipped while the rest still load,
				// so the provider list may end up shorter than the name list, or empty.
				Utils.Log.e(TAG, "AnalyticsImpl constructor problem", tr);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject analyticsBuilderObject)
	{
		// A null record is dropped without error.
		processRecord(analyticsBuilderObject);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setData(JSONObject data)
	{
		if (providersList != null)
		{
			for (IAnalyticsProvider provider : providersList)
			{
				// Every provider receives the same JSONObject reference, so changes one provider
				// makes to it are seen by the providers after it.
				provider.setData(data);
			}
		}
	}

	/**
	 * Pass the record to every provider and dispatch it when requested
	 * 
	 * @param analyticsBuilderObject
	 *            {@link AnalyticsBuilderObject} model object
	 */
	private void processRecord(AnalyticsBuilderObject analyticsBuilderObject)
	{
		if (analyticsBuilderObject != null && providersList != null)
		{
			for (IAnalyticsProvider provider : providersList)
			{
				// processRecord runs for every provider regardless of the dispatch flag. Because
				// of the short-circuit, dispatch() is called only for providers that returned
				// true, and only when the record asked for immediate dispatch. Swapping the
				// operands would skip processing of records not marked immediate.
				if (provider.processRecord(analyticsBuilderObject) && analyticsBuilderObject.shouldDispatch())
					provider.dispatch();
			}
		}
	}
}
