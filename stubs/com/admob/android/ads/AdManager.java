// Stand-in for AdMob's old Android SDK (an ad service, not served by a registry): keeps the publisher id it is given for the AdViews made after it.
package com.admob.android.ads;

public class AdManager {
	private static String publisherId;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static String getPublisherId() {
		return publisherId;
	}
}
