package com.amazon.ags.api.whispersync;

/**
 * The summary of a saved game. Two summaries describe the same save when their versions are equal.
 */
public class GameSummary {
 private final String version;

 public GameSummary(String version) {
  this.version = version;
 }

 public String getVersion() {
  return version;
 }
}
