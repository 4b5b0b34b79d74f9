/*
 * Handles the reply message from a revert request and turns it into calls on a revert callback. It
 * reads a result name from the message's data bundle. On a download success, the bytes are
 * unpacked through the packager, the callback is told the game data was reverted, and only then is
 * the cloud summary in the bundle parsed from JSON and stored in the repository. Failures reach
 * the callback as an error code.
 */
package com.amazon.ags.client.whispersync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.savedgame.JsonSummaryMarshaller;
import com.amazon.ags.client.whispersync.savedgame.SummaryMarshaller;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;
import com.amazon.ags.constants.whispersync.RevertResultKey;

import java.io.IOException;

public class RevertMultiFileCallbackHandler extends Handler {
	private static final String FEATURE_NAME = "STC";
	private static final String TAG = FEATURE_NAME + "_" + RevertMultiFileCallbackHandler.class.getSimpleName();
	private final GameSavePackager packager;
	private RevertMultiFileCallback callback;
	private final SummaryRepository summaryRepository;
	private final SummaryMarshaller marshaller = new JsonSummaryMarshaller();

	public RevertMultiFileCallbackHandler(RevertMultiFileCallback callback,	SummaryRepository summaryRepository,
    									   GameSavePackager packager) {
		this.callback = callback;
		this.summaryRepository = summaryRepository;
		this.packager = packager;
	}

	@Override
	public final void handleMessage(Message msg) {
		Log.i(TAG, "Handling Revert response message");
		Bundle bundle = msg.getData();
		if(bundle == null) {
			callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
		}

		// The result arrives as the name of a RevertResultKey constant, stored under this key.
		String resultString = bundle.getString("REVERT_RESULT");
		if(resultString == null) {
			callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
			Log.e(TAG,"Received null revert result");
			return;
		}
		
		RevertResultKey result = null;
		try{
			 // valueOf throws IllegalArgumentException for any name that matches no constant,
			 // which is why the catch below reports UNRECOVERABLE and stops.
			 result = RevertResultKey.valueOf(resultString);
		}catch(IllegalArgumentException e) {
			// In the event that an unrecognized revert result is received.
			callback.onRevertFailure(ErrorCode.UNRECOVERABLE);
			Log.e(TAG,"Received unrecognized revert result of: <"+resultString+">");
			return;
		}
		 
		switch(result){
			case DOWNLOAD_SUCCESS:
				Log.d(TAG,"Revert Download Success");
				byte[] gameData = bundle.getByteArray("STC_DATA");
				// A missing or zero-length byte array is reported as IO_ERROR, and nothing is
				// unpacked or stored.
				if(gameData == null || gameData.length == 0) {
					Log.e(TAG,"Expected downloaded gameData ");
					callback.onRevertFailure(ErrorCode.IO_ERROR);
					break;
				}
				else{
					Log.d(TAG,"Received callback DOWNLOAD_SUCCESS gameData .length = " + gameData.length);
					boolean accepted = processDownloadedData(gameData);
					// The cloud summary is stored only after the data has been unpacked. If
					// unpacking fails, the failure has already been reported and the stored
					// summary stays unchanged.
					if(accepted) {
						String summaryJson = bundle.getString("CLOUD_GAME_SUMMARY");
						GameSummary summary = marshaller.unmarshal(summaryJson);
						summaryRepository.storeSummary(summary);
					}else {
						Log.d(TAG,"Ignoring reverted gameData.");
					}
				}
				break;
			case FAILURE:
				Log.e(TAG,"Revert Failed");
				// Bundle.getInt returns 0 when the key is absent, so a missing code is still
				// mapped through fromServiceResponseCode.
				int code = bundle.getInt("ERROR");
				callback.onRevertFailure(ErrorCode.fromServiceResponseCode(code));
				break;
			// Any other result is only logged, so the callback gets no call for it.
			default:
				Log.w(TAG,"Unexpected message received.  Result=" + result + " " + msg.toString());
				break;
		}
	}
	
	/**
	 * Returns true only when unpack succeeds and onRevertedGameData has been called. An
	 * IOException reports IO_ERROR to the callback and returns false.
	 */
	private boolean processDownloadedData(byte[] gameData){
		boolean success = false;
		try {
			packager.unpack(gameData);    			
			callback.onRevertedGameData();	
			success = true;
		} catch (IOException e) {
			Log.e(TAG, "Exception during unpacking of reverted game data", e);
			callback.onRevertFailure(ErrorCode.IO_ERROR);
		}
		return success;
	}

}
