/*
 * Package-wide values: the production endpoint, a maximum allocation count, and the preferences
 * name and key for the stored unique id.
 */
package com.amazon.gamelab.api;

final class Constants {
	final static String PROD_ENDPOINT = "https://applab-sdk.amazon.com";
	final static int MAX_ALLOCATIONS = 10;
	static final String PREFS_NAME = "com.amazon.gamelab.android.PREFS";
	static final String UNIQUE_ID_KEY = "UNIQUE_ID";
}
