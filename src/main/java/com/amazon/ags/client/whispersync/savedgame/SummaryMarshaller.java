package com.amazon.ags.client.whispersync.savedgame;

import com.amazon.ags.api.whispersync.GameSummary;

/**
 * Turns a game summary into text and back.
 */
public interface SummaryMarshaller {
 String marshal(GameSummary summary);

 /**
  * @return the summary, or null when the text is missing or not a summary
  */
 GameSummary unmarshal(String text);
}
