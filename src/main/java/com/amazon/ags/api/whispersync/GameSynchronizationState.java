package com.amazon.ags.api.whispersync;

/**
 * Values returned by SynchronizationSummary.getState(). SimpleSynchronizationSummary produces only
 * the first four.
 */
public enum GameSynchronizationState {

    /**
     * The local data and cloud data are in sync.
     */
    SYNCHRONIZED,
    /**
     * No Synchronization info is known.
     */
    NO_HISTORY,
    /**
     * There is only data in the cloud.
     */
    CLOUD_ONLY,
    /**
     * Data in the cloud is newer than data in the local storage.
     */
    NEWER_IN_CLOUD,
    /**
     * Data in the cloud is newer than data in the local storage, and belongs to a different player.
     */
    DIFFERENT_USER
}
