// Stand-in for AdMob's old Android SDK (an ad service, not served by a registry): an empty view that requests
// no ads; it keeps the publisher id set when it was made, its request interval and its listener, which a
// caller may tell that an ad arrived.
package com.admob.android.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final String publisherId = AdManager.getPublisherId();
	private int requestInterval;
	private AdListener listener;

	public AdView(Activity activity) {
		super(activity);
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setRequestInterval(int seconds) {
		requestInterval = seconds;
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public AdListener getAdListener() {
		return listener;
	}
}
