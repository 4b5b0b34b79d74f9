/*
 * Robolectric tests of SystemAndroid's static helpers: finishing, connectivity, vibration, UUIDs,
 * errors, APK assets, URL and settings intents, dialogs and the soft keyboard. The helpers take no
 * activity argument, yet every test checks effects on the activity launched in launch(). Each test
 * therefore depends on that launch running first. Results are read through Robolectric shadows of
 * the system services and of the activity.
 */
package com.norviren.l4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SystemAndroidTest {
	private L4Activity activity;

	@Before
	public void launch() {
		// A new fully set-up activity per test, so intents or dialogs from one test never show up
		// in another.
		activity = Robolectric.buildActivity(L4Activity.class).setup().get();
	}

	@Test
	public void finishActivityFinishesTheActivity() {
		SystemAndroid.FinishActivity();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void internetConnectionFollowsTheActiveNetwork() {
		// Robolectric starts with a connected active network; clearing it must turn the answer to
		// false.
		assertTrue(SystemAndroid.Check_Internet_Conection());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(SystemAndroid.Check_Internet_Conection());
	}

	@Test
	public void vibrateVibratesOnceForTheGivenTime() {
		SystemAndroid.Vibrate(120);
		ShadowVibrator vibrator = shadowOf(activity.getSystemService(android.os.Vibrator.class));
		// Pattern {0, 120, 0} means no delay, 120 ms on and 0 ms off; repeat -1 means the pattern
		// plays once.
		assertArrayEquals(new long[] { 0, 120, 0 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
	}

	@Test
	public void createUuidMakesANewUuid() {
		String uuid = SystemAndroid.Create_UUID();
		// Round-tripping through UUID.fromString must give the same string, so the result is in
		// canonical form; a second call must differ.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertFalse(uuid.equals(SystemAndroid.Create_UUID()));
	}

	@Test
	public void throwExceptionThrowsAnError() {
		try {
			SystemAndroid.ThrowException("engine failed");
			fail();
		} catch (Error e) {
			assertEquals("engine failed", e.getMessage());
		}
	}

	@Test
	public void unpackResourceFromApkCopiesTheAsset() throws Exception {
		File target = new File(activity.getFilesDir(), "blob");
		assertTrue(SystemAndroid.UnpackResourceFromApk("blob.png", target.getPath()));
		// The copied file must hold exactly the asset's bytes, the text "engine asset" and a
		// newline.
		assertEquals("engine asset\n", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	@Test
	public void resourceFileDataGivesTheAssetsPlaceInTheApk() throws Exception {
		// place[0] is a byte offset and place[1] a length inside the APK at sourceDir. Reading
		// those raw bytes must give the asset text, so this holds only while the entry is stored
		// uncompressed.
		int[] place = SystemAndroid.GetResourceFileDataFromAPK("blob");
		byte[] bytes = new byte[place[1]];
		try (RandomAccessFile apk = new RandomAccessFile(activity.getApplicationInfo().sourceDir, "r")) {
			apk.seek(place[0]);
			apk.readFully(bytes);
		}
		assertEquals("engine asset\n", new String(bytes, "UTF-8"));
	}

	@Test
	public void aMissingAssetIsReported() {
		File target = new File(activity.getFilesDir(), "missing");
		// A missing asset must report false and leave no file behind, and its place lookup must
		// give null.
		assertFalse(SystemAndroid.UnpackResourceFromApk("missing.png", target.getPath()));
		assertFalse(target.exists());
		assertNull(SystemAndroid.GetResourceFileDataFromAPK("missing"));
	}

	@Test
	public void launchUrlViewsTheUrl() {
		SystemAndroid.Launch_URL("https://example.com/l4");
		// Robolectric records the started intent, so its action and data can be checked without
		// any real viewer.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/l4"), intent.getData());
	}

	@Test
	public void launchSettingsOpensTheChosenSettings() {
		// Ids 0, 1 and 2 map to these settings screens in order.
		String[] actions = { Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
				Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS };
		for (int id = 0; id < actions.length; id++) {
			SystemAndroid.LaunchSettings(id);
			assertEquals(actions[id], shadowOf(activity).getNextStartedActivity().getAction());
		}
		// Id 3 is outside the mapping and must start nothing.
		SystemAndroid.LaunchSettings(3);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void messageShowsAnOkDialog() {
		SystemAndroid.Message("Saved", "L4");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		// The message dialog offers a single neutral "Ok" button.
		assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void yesNoMessageShowsAYesNoDialog() {
		SystemAndroid.YesNoMessage("Quit?", "L4");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Not cancelable, so the dialog can only be left through Yes or No.
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void showAndHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		SystemAndroid.ShowKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Showing twice must leave the keyboard visible, so the call is not a toggle.
		SystemAndroid.ShowKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		SystemAndroid.HideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
