package com.amazon.ags.api.whispersync;

/**
 * Compares the local and cloud game summaries. Only the cloud side is exposed directly; the state
 * is derived from both.
 */
public interface SynchronizationSummary {
 /**
  * Provides the information about what is currently in cloud storage.
  * 
  * @return The summary of the current cloud state.
  */
 GameSummary getCloudSummary();

 /**
  * Provides the current state data between local and cloud storage.
  * 
  * @return the current state of the data in a game.
  */
 GameSynchronizationState getState();
}
