/*
 * Robolectric tests that launch L4Activity and check what it hands the engine, what it shows, and
 * how it handles keys, focus, lifecycle and orientation sensors. Before each test a fresh temp
 * file is named in the system property l4.engine.log. The tests then read that file's lines and
 * expect one line per engine call, such as "Set_Language en". Calls that reach the engine later
 * are awaited by polling the file, while the launch-time calls are compared at once as an exact
 * ordered list.
 */
package com.norviren.l4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class L4ActivityTest {
	private File engineLog;

	@Before
	public void logEngine() throws Exception {
		// A new empty file per test keeps lines written during earlier tests out of the
		// comparisons.
		engineLog = File.createTempFile("engine", ".log");
		System.setProperty("l4.engine.log", engineLog.getPath());
	}

	/**
	 * Rereads the whole file on each call, so every poll in awaitLine sees lines appended since
	 * the last read.
	 */
	private List<String> engineLines() throws Exception {
		return Files.readAllLines(engineLog.toPath());
	}

	/** Waits for the engine's GL thread to hand a queued call to the engine. */
	private void awaitLine(String line) throws Exception {
		// Polls at most 200 times, 10 ms apart, so it gives up after roughly two seconds; the
		// assertion message then carries the full log, showing what did arrive.
		for (int i = 0; i < 200 && !engineLines().contains(line); i++)
			Thread.sleep(10);
		assertTrue(line + " in " + engineLines(), engineLines().contains(line));
	}

	/**
	 * setup() drives create, start, resume and makes the window visible, so the start-up engine
	 * calls have all been made when this returns.
	 */
	private L4Activity launch() {
		return Robolectric.buildActivity(L4Activity.class).setup().get();
	}

	@Test
	public void startHandsTheEngineTheDeviceFactsAndShowsTheEngineView() throws Exception {
		// Mounted storage is what makes the second field of Set_External_Storage_Directory read
		// "true".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		// With a 4096-byte block, 500000 available blocks is 2048000000 bytes, which the expected
		// line shows reported as 1000000000.
		ShadowStatFs.registerStats(sd, 600000, 500000, 500000);	// 2 GB free, capped at 1 GB
		// Expected value 25 * 4096 = 102400 shows the fourth argument (available blocks) is used,
		// not the third (free blocks).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 25);
		// Confirms the manifest makes L4Activity the launcher entry of the package.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.norviren.l4");
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		assertEquals(L4Activity.class.getName(), name);

		L4Activity activity = launch();

		// The list is compared whole, so these six calls must be the only ones at start and must
		// come in exactly this order.
		assertEquals(Arrays.asList("Set_Device_Caps true",
				"Set_External_Storage_Directory true 1000000000 " + sd + " Android/data/com.norviren.l4/files",
				"Set_Internal_Storage_Directory " + activity.getFilesDir().getAbsolutePath() + " " + 25 * 4096,
				"Set_Display_Metrics 470 320 32 60",
				"Set_App_Filename " + activity.getApplicationInfo().sourceDir,
				"Set_Language en"), engineLines());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The engine view must be the first child of the content frame.
		assertTrue(content.getChildAt(0) instanceof AndroidEngine);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void internalStorageBeyondIntRangeIsCapped() throws Exception {
		// 600000 * 4096 = 2457600000 bytes exceeds Integer.MAX_VALUE (2147483647); the expected
		// line shows it capped at 1000000000 rather than wrapped.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 800000, 700000, 600000);	// 2.4 GB free
		L4Activity activity = launch();
		assertTrue(engineLines().contains("Set_Internal_Storage_Directory " + activity.getFilesDir().getAbsolutePath() + " 1000000000"));
	}

	private void press(L4Activity activity, KeyEvent down, KeyEvent up) {
		// Down goes first so the activity has a tracked press when the matching up arrives.
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
	}

	private void press(L4Activity activity, int keyCode) {
		press(activity, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void hardKeysReachTheEngineOnKeyUp() throws Exception {
		L4Activity activity = launch();
		// Each key's array index is the number the engine must receive: BACK 0, MENU 1, HOME 2,
		// SEARCH 3, DEL 4, ENTER 5.
		int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_HOME,
				KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER };
		for (int virtual_key = 0; virtual_key < keys.length; virtual_key++) {
			press(activity, keys[virtual_key]);
			// Waiting after each press checks the keys arrive one by one in this order.
			awaitLine("On_Virtual_Key_Pressed " + virtual_key);
		}
		press(activity, KeyEvent.KEYCODE_A);
		// KEYCODE_A must reach the engine as its lowercase character code, 97.
		awaitLine("On_Key_Pressed " + (int) 'a');
	}

	@Test
	public void repeatedCanceledAndUntrackedKeysTakeTheDefaultPath() throws Exception {
		L4Activity activity = launch();
		// Repeat count 1 marks the press as a key repeat.
		KeyEvent repeat = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1);
		press(activity, repeat, KeyEvent.changeAction(repeat, KeyEvent.ACTION_UP));
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		press(activity, down, KeyEvent.changeFlags(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), KeyEvent.FLAG_CANCELED));
		// An up with no preceding down must report false, leaving the event to default handling.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		// the engine's thread runs its calls in order: once focus arrives, no key is left queued
		activity.onWindowFocusChanged(true);
		awaitLine("On_Acquire_Focus");
		// The substring matches both On_Key_Pressed and On_Virtual_Key_Pressed, so neither kind
		// may appear.
		assertFalse(engineLines().toString(), engineLines().toString().contains("Key_Pressed"));
	}

	@Test
	public void focusResumeAndPauseReachTheEngineView() throws Exception {
		// Only create() runs here, so the engine view can be replaced before start and resume.
		ActivityController<L4Activity> controller = Robolectric.buildActivity(L4Activity.class).create();
		final StringBuilder calls = new StringBuilder();
		// The overrides record calls without calling super, so only the activity's forwarding is
		// tested.
		controller.get().mAndroidEngine = new AndroidEngine(controller.get()) {
			@Override public void onResume() { calls.append("resume "); }
			@Override public void onPause() { calls.append("pause "); }
		};
		controller.start().resume().pause();
		assertEquals("resume pause ", calls.toString());
		// Losing focus must produce no line, so exactly one On_Acquire_Focus is expected after the
		// gain.
		controller.get().onWindowFocusChanged(false);
		controller.get().onWindowFocusChanged(true);
		awaitLine("On_Acquire_Focus");
		assertEquals(1, engineLines().stream().filter("On_Acquire_Focus"::equals).count());
	}

	@Test
	public void aChangedPostureReachesTheEngine() throws Exception {
		L4Activity activity = launch();
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Values follow the orientation sensor's [azimuth, pitch, roll]. Pitch -90 gives 0, pitch
		// 90 gives 2, roll 90 gives 3 and roll -90 gives 1.
		float[][] postures = { { 0, -90, 0 }, { 0, 90, 0 }, { 0, 0, 90 }, { 0, 0, 90 }, { 0, 0, -90 } };
		int[] orientations = { 0, 2, 3, 3, 1 };
		for (int i = 0; i < postures.length; i++) {
			activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(postures[i]).build());
			awaitLine("On_Orientation_Changed " + orientations[i]);
		}
		// The log after the six start-up lines holds four lines, not five, so repeating roll 90
		// must not be sent again.
		assertEquals(Arrays.asList("On_Orientation_Changed 0", "On_Orientation_Changed 2",
				"On_Orientation_Changed 3", "On_Orientation_Changed 1"),
				engineLines().subList(6, engineLines().size()));
	}

	@Test
	public void autoOrientFollowsTheSensorOrLocksLandscape() {
		L4Activity activity = launch();
		// The static call acts on the running activity, and its requested orientation is checked
		// at once, with no waiting.
		L4Activity.SetAutoOrientStatic(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		L4Activity.SetAutoOrientStatic(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}
}
