/*
 * Drives RevertMultiFileCallbackHandler with message bundles keyed REVERT_RESULT, STC_DATA,
 * CLOUD_GAME_SUMMARY and ERROR. It checks what reaches the game's callback, what lands in the game
 * folder and what the SummaryRepository keeps. One test sends its message through the main looper;
 * the others call handleMessage directly, so it runs at once. The callback only appends to calls,
 * so each assertion compares the whole sequence of outcomes.
 */
package com.amazon.ags.client.whispersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.GameSummary;
import com.amazon.ags.api.whispersync.GameSynchronizationState;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.client.whispersync.savedgame.SummaryRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevertMultiFileCallbackHandlerTest {
	/**
	 * Holds the callback outcomes in order: reverted, or the ErrorCode's name.
	 */
	private final List<String> calls = new ArrayList<String>();
	private File folder;
	private SummaryRepository repository;
	private RevertMultiFileCallbackHandler handler;

	@Before
	public void createHandler() {
		folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");
		repository = new SummaryRepository(RuntimeEnvironment.getApplication());
		handler = new RevertMultiFileCallbackHandler(new RevertMultiFileCallback() {
			@Override public void onRevertedGameData() { calls.add("reverted"); }
			@Override public void onRevertFailure(ErrorCode errorCode) { calls.add(errorCode.name()); }
		}, repository, new GameSavePackager(folder));
	}

	/**
	 * Takes alternating entry names and texts; an odd count throws on the missing text.
	 */
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	private void handle(String result, byte[] data, String summary) {
		Bundle bundle = new Bundle();
		bundle.putString("REVERT_RESULT", result);
		bundle.putByteArray("STC_DATA", data);
		bundle.putString("CLOUD_GAME_SUMMARY", summary);
		Message message = handler.obtainMessage();
		// setData replaces the message's bundle, so all three keys are present, null values
		// included.
		message.setData(bundle);
		handler.handleMessage(message);
	}

	@Test
	public void aDownloadedSaveIsUnpackedAndItsSummaryStored() throws Exception {
		Message message = handler.obtainMessage();
		message.getData().putString("REVERT_RESULT", "DOWNLOAD_SUCCESS");
		message.getData().putByteArray("STC_DATA", zip("save.dat", "level 4", "slots/1.dat", "slot one"));
		message.getData().putString("CLOUD_GAME_SUMMARY", "{\"version\":\"7\"}");
		message.sendToTarget();
		// Runs the queued message; without this the callback list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[reverted]", calls.toString());
		assertEquals("level 4", new String(Files.readAllBytes(new File(folder, "save.dat").toPath()), "UTF-8"));
		assertEquals("slot one", new String(Files.readAllBytes(new File(folder, "slots/1.dat").toPath()), "UTF-8"));
		assertEquals("7", repository.retrieveSummary().getVersion());
	}

	@Test
	public void aFailureReachesTheCallbackAsAnErrorCode() {
		// With no ERROR, the expected outcome is UNRECOVERABLE, which is what
		// fromServiceResponseCode gives any unknown code; 401 maps there to AUTHENTICATION_ERROR.
		handle("FAILURE", null, null);
		Message message = handler.obtainMessage();
		message.getData().putString("REVERT_RESULT", "FAILURE");
		message.getData().putInt("ERROR", 401);
		handler.handleMessage(message);
		assertEquals("[UNRECOVERABLE, AUTHENTICATION_ERROR]", calls.toString());
	}

	@Test
	public void aMissingOrUnknownResultIsUnrecoverable() {
		handle(null, null, null);
		// The result name is matched case-sensitively, so download_success is unknown.
		handle("download_success", null, null);
		assertEquals("[UNRECOVERABLE, UNRECOVERABLE]", calls.toString());
	}

	@Test
	public void emptyOrUnpackableDataIsAnIoErrorAndKeepsTheStoredSummary() throws Exception {
		// Stored first so the test can show that failed downloads leave it alone.
		repository.storeSummary(new GameSummary("3"));
		handle("DOWNLOAD_SUCCESS", new byte[0], "{\"version\":\"7\"}");
		handle("DOWNLOAD_SUCCESS", "not a zip".getBytes("UTF-8"), "{\"version\":\"7\"}");
		// The empty array holds no entries and ../outside.dat leaves the folder, so unpacking
		// throws; each case is expected as IO_ERROR, and the summary stays 3.
		handle("DOWNLOAD_SUCCESS", zip("../outside.dat", "x"), "{\"version\":\"7\"}");
		assertEquals("[IO_ERROR, IO_ERROR, IO_ERROR]", calls.toString());
		assertEquals("3", repository.retrieveSummary().getVersion());
	}

	@Test
	public void summaryTextThatIsNotASummaryClearsTheStoredOne() throws Exception {
		repository.storeSummary(new GameSummary("3"));
		// [7] is a JSON array, so unmarshal gives null and storing null removes the saved summary,
		// while the unpacked files still count as reverted.
		handle("DOWNLOAD_SUCCESS", zip("save.dat", "level 4"), "[7]");
		assertEquals("[reverted]", calls.toString());
		assertNull(repository.retrieveSummary());
	}

	@Test
	public void theStateComparesTheLocalAndCloudSummaries() {
		GameSummary one = new GameSummary("1");
		// Expected states: no cloud summary is NO_HISTORY, no local one is CLOUD_ONLY, equal
		// versions are SYNCHRONIZED, and local 1 against cloud 2 is NEWER_IN_CLOUD.
		assertEquals(GameSynchronizationState.NO_HISTORY, new SimpleSynchronizationSummary(one, null).getState());
		assertEquals(GameSynchronizationState.CLOUD_ONLY, new SimpleSynchronizationSummary(null, one).getState());
		assertEquals(GameSynchronizationState.SYNCHRONIZED,
				new SimpleSynchronizationSummary(one, new GameSummary("1")).getState());
		assertEquals(GameSynchronizationState.NEWER_IN_CLOUD,
				new SimpleSynchronizationSummary(one, new GameSummary("2")).getState());
	}
}
