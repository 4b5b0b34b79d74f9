package com.amazon.ags.client.whispersync.savedgame;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ags.api.whispersync.GameSummary;

/**
 * Keeps the cloud's game summary on the device, as JSON in the app's SharedPreferences.
 */
public class SummaryRepository {
 private static final String PREFS_NAME = "com.amazon.ags.whispersync.SUMMARY";
 private static final String CLOUD_SUMMARY_KEY = "CLOUD_GAME_SUMMARY";
 private final SharedPreferences prefs;
 private final SummaryMarshaller marshaller = new JsonSummaryMarshaller();

 public SummaryRepository(Context context) {
  prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
 }

 /**
  * Stores the summary; a null summary clears the stored one.
  */
 public void storeSummary(GameSummary summary) {
  prefs.edit().putString(CLOUD_SUMMARY_KEY, marshaller.marshal(summary)).commit();
 }

 public GameSummary retrieveSummary() {
  return marshaller.unmarshal(prefs.getString(CLOUD_SUMMARY_KEY, null));
 }
}
