package com.amazon.ags.constants.whispersync;

/**
 * The result of a revert, carried by name in the message's REVERT_RESULT.
 */
public enum RevertResultKey {
 DOWNLOAD_SUCCESS,
 FAILURE
}
