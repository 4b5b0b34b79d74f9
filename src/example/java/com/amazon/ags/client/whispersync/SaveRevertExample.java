/*
 * Feeds a revert handler two queued messages on the main looper: first a download carrying a
 * two-file zip and a cloud summary, then a failure. It then prints the files unpacked into the
 * game folder, the stored cloud summary and the synchronization state for three local versions.
 * The handler's SummaryRepository and GameSavePackager own the preferences and the folder that the
 * later reads look at.
 */
package com.amazon.ags.client.whispersync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The save revert client's example: a downloaded save of two files, then a failure, handled on the
 * main looper. Run: mvn test -Dtest=SaveRevertExample
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRevertExample {
	@Test
	public void revert() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
		SummaryRepository repository = new SummaryRepository(RuntimeEnvironment.getApplication());
		RevertMultiFileCallbackHandler handler = new RevertMultiFileCallbackHandler(new RevertMultiFileCallback() {
			@Override public void onRevertedGameData() { System.out.println("Callback: reverted game data"); }
			@Override public void onRevertFailure(ErrorCode errorCode) { System.out.println("Callback: revert failed, " + errorCode); }
		}, repository, new GameSavePackager(folder));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try block closes the stream, which finishes the zip, before toByteArray reads the
		// bytes.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("progress.sav"));
			zip.write("level=4".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("settings.sav"));
			zip.write("sound=on".getBytes("UTF-8"));
		}
		Message download = handler.obtainMessage();
		download.getData().putString("REVERT_RESULT", "DOWNLOAD_SUCCESS");
		download.getData().putByteArray("STC_DATA", bytes.toByteArray());
		download.getData().putString("CLOUD_GAME_SUMMARY", "{\"version\":\"12\"}");
		// sendToTarget only queues each message; neither runs until the looper is idled, and then
		// they run in the order sent.
		download.sendToTarget();
		Message failure = handler.obtainMessage();
		failure.getData().putString("REVERT_RESULT", "FAILURE");
		// 503 is the code that ErrorCode.fromServiceResponseCode turns into SERVICE_NOT_READY.
		failure.getData().putInt("ERROR", 503);
		failure.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		for (File file : folder.listFiles()) {
			// Expect progress.sav at 7 bytes and settings.sav at 8, the lengths of their UTF-8
			// texts.
			System.out.println("Unpacked " + file.getName() + " (" + file.length() + " bytes)");
		}
		GameSummary cloud = repository.retrieveSummary();
		System.out.println("Stored cloud summary: version " + cloud.getVersion());
		// Against cloud version 12, the handler test expects CLOUD_ONLY when there is no local
		// summary and SYNCHRONIZED for an equal version.
		for (String local : new String[] { null, "11", "12" }) {
			GameSummary summary = local == null ? null : new GameSummary(local);
			System.out.println("Local version " + local + ": "
					+ new SimpleSynchronizationSummary(summary, cloud).getState());
		}
	}
}
