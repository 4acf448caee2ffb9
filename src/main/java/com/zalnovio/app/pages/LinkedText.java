package com.zalnovio.app.pages;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zalnovio.app.Utils;

/**
 * A link inside a text: a tap opens it in the internal browser. Subclasses open it their own way; each
 * link of a text gets its own copy through newInstance().
 */
public class LinkedText extends ClickableSpan {

	/**
	 * Protected so subclasses can open the link their own way.
	 */
	protected String mLink;
	private Context mContext;

	public LinkedText() {
	}

	public LinkedText(Context context) {
		mContext = context;
	}

	public void setLink(String link) {
		mLink = link;
	}

	/**
	 * The copy shares the context but not the link, so setLink must be called on each copy.
	 */
	public LinkedText newInstance() {
		return new LinkedText(mContext);
	}

	@Override
	public void onClick(View widget) {
		// Without a context, the tapped view's context opens the browser.
		Context context = mContext != null ? mContext : widget.getContext();
		Utils.Navigation.openInternalBrowser(context, mLink, true, null, null);
	}
}
