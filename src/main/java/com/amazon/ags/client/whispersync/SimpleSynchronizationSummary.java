/*
 * Derives a synchronization state from a local and a cloud game summary; only the cloud summary is
 * exposed directly.
 */
package com.amazon.ags.client.whispersync;

import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.GameSynchronizationState;
import com.amazon.ags.api.whispersync.SynchronizationSummary;

public class SimpleSynchronizationSummary implements SynchronizationSummary {

 private final GameSummary localSummary;
 private final GameSummary cloudSummary;

 public SimpleSynchronizationSummary(GameSummary localSummary, GameSummary cloudSummary) {
  this.localSummary = localSummary;
  this.cloudSummary = cloudSummary;
 }

 @Override
 public final GameSummary getCloudSummary() {
  return cloudSummary;
 }

 @Override
 public final GameSynchronizationState getState() {
  // Checks run in order. A null cloud summary gives NO_HISTORY even when a local one exists.
  // Otherwise a null local summary gives CLOUD_ONLY. Otherwise equal versions give SYNCHRONIZED,
  // and any other version gives NEWER_IN_CLOUD. DIFFERENT_USER is never returned here.
  return (cloudSummary == null) ? GameSynchronizationState.NO_HISTORY
    : (localSummary == null) ? GameSynchronizationState.CLOUD_ONLY
      : (localSummary.getVersion().equals(cloudSummary.getVersion())) ? GameSynchronizationState.SYNCHRONIZED
        : GameSynchronizationState.NEWER_IN_CLOUD;
 }
}
