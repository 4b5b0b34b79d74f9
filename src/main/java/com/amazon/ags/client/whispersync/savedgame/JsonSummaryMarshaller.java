/*
 * Converts a GameSummary to and from a one-field JSON object, giving null for a null input or any
 * JSON failure.
 */
package com.amazon.ags.client.whispersync.savedgame;

import com.amazon.ags.api.whispersync.GameSummary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game summary as JSON: {"version": "..."}.
 */
public class JsonSummaryMarshaller implements SummaryMarshaller {
 private static final String VERSION = "version";

 @Override
 public String marshal(GameSummary summary) {
  if (summary == null) {
   return null;
  }
  try {
   return new JSONObject().put(VERSION, summary.getVersion()).toString();
  } catch (JSONException e) {
   return null;
  }
 }

 @Override
 public GameSummary unmarshal(String text) {
  if (text == null) {
   return null;
  }
  try {
   // getString throws when the text is not an object or lacks version, as with [7], so such text
   // yields null.
   return new GameSummary(new JSONObject(text).getString(VERSION));
  } catch (JSONException e) {
   return null;
  }
 }
}
