/*
 * Names for the tags, attributes and ad types read from the ad list, shared by the code and the
 * tests so both use the same spelling.
 */
package com.sylelin.android;

/**
 * 广告列表所用的标签、属性和平台名。
 */
public class StringRes {
	public static final String STR_APP = "app";
	public static final String STR_NAME = "name";
	public static final String STR_TYPE = "type";
	public static final String STR_X = "x";
	public static final String STR_Y = "y";
	public static final String STR_WIDTH = "width";
	public static final String STR_HEIGHT = "height";
	public static final String STR_VALUE = "value";
	/**
	 * A type attribute value, beside "pop" used in the tests; AppsTest expects roll ads to take
	 * turns in one box.
	 */
	public static final String STR_ROLL = "roll";
	public static final String STR_ADMOB = "google_admob";
	public static final String STR_WEB = "web";
	public static final String STR_GAD = "gad";
	public static final String STR_ADWHIRL = "adwhirl";
	public static final String STR_AFMA = "afma";
}
