package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

/**
 * The game's callback for a revert to the cloud's saved game files.
 */
public interface RevertMultiFileCallback {
 /**
  * The cloud's game files have been unpacked into the game's folder.
  */
 void onRevertedGameData();

 /**
  * The revert failed; the game's files are left as they were.
  */
 void onRevertFailure(ErrorCode errorCode);
}
