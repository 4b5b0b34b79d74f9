/*
 * Exercises the static TreatmentManager against a TreatmentService started afresh for each test on
 * a free port, signed with the key the service was started with. It covers allocation from the
 * service and the cache, the unique id, factor reads, recording applied treatments and the command
 * pool's queueing. Because the manager and the cache's database helper are static, setUp clears
 * both before each test. Tests that need a lower stage build an HttpRequestProcessor by hand and
 * call process directly, and callbacks are expected on the main looper, which the tests idle to
 * run them.
 */
package com.amazon.gamelab.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.amazon.gamelab.api.Treatment.AllocationSource;
import com.amazon.gamelab.api.exception.GameLabInitializationException;
import com.amazon.gamelab.api.interceptor.SignatureInterceptor;
import com.amazon.gamelab.api.util.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.TreatmentService;

/**
 * The treatment client as a game calls it, against the treatment service stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentManagerTest {
	private static final String APP = "app";
	/**
	 * The service accepts only signatures made with this key for this app, so initializing with
	 * any other key gets default treatments.
	 */
	private static final String KEY = "secret";

	private TreatmentService service;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back through getUrl; experiments.json
		// defines the experiments, which include color but not nope.
		service = TreatmentService.start(0, APP, KEY, "stubs/experiments.json");
		System.setProperty("gamelab.endpoint", service.getUrl());
		// Clears the static manager so each test starts uninitialized, which the first assertion
		// of initializeAgainSwapsTheKeys relies on.
		TreatmentManager.initialize((InternalInterfaces.TreatmentManager) null);
		// Drops the static DBHelper instance so no helper from an earlier test's application is
		// reused.
		ReflectionHelpers.setStaticField(SqlTreatmentCache.DBHelper.class, "instance", null);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private static Treatment allocate(String name) {
		// Passes a null callback; the result is read at once through the returned handle.
		return TreatmentManager.allocateTreatments(null, name).getTreatment(name);
	}

	/** A treatment for "color", without factors, that expires at the given time. */
	private static Treatment withoutFactors(long expirationDate) {
		// The expiration date is in epoch milliseconds, so 0 is long past, while a time a minute
		// ahead is still active.
		return Treatment.fromJsonString("{applicationId: app, treatmentId: 1, experimentId: 101, experimentName: color,"
				+ " uniqueId: u, expirationDate: " + expirationDate + ", treatment: {treatmentGroup: stale, factors: []}}");
	}

	/** Puts an expired treatment for "color", without factors, in the cache. */
	private void cacheExpired() {
		assertTrue(new SqlTreatmentCache(context).open().put(withoutFactors(0)));
	}

	/** The manager's last stage, signing with the right key, as a record-only command reaches it. */
	private HttpRequestProcessor httpProcessor() {
		// Uses the same Web setup the manager makes, with the correct signing key added, pointed
		// at the service's URL.
		Web web = TreatmentManagerImpl.createWeb(context);
		web.addInterceptor(new SignatureInterceptor(KEY));
		return new HttpRequestProcessor(context, new SqlTreatmentCache(context).open(), web, service.getUrl());
	}

	private static InternalInterfaces.TreatmentCommand recordCommand(Treatment treatment) {
		return new TreatmentCommandImpl().recordAppliedTreatments()
				.withApplicationKey(APP).withUniqueId(treatment.getUniqueId()).forAppliedTreatment(treatment);
	}

	@Test
	public void initializeAgainSwapsTheKeys() {
		// Before any initialize, allocation throws instead of answering with defaults.
		assertThrows(GameLabInitializationException.class, () -> TreatmentManager.allocateTreatments(null, "color"));
		TreatmentManager.initialize(context, APP, "wrong");
		assertTrue(allocate("color").isDefaultTreatment()); // the service refuses the signature
		TreatmentManager.initialize(context, APP, KEY);
		assertEquals(AllocationSource.SERVICE, allocate("color").getAllocationSource());
	}

	@Test
	public void theUniqueIdIsMadeOnceStoredAndSet() {
		TreatmentManager.initialize(context, APP, KEY);
		// The first initialize makes an id; after clearing and initializing again, the same id
		// comes back, so it is kept across managers.
		String made = TreatmentManager.getUniqueId();
		assertNotNull(made);
		TreatmentManager.initialize((InternalInterfaces.TreatmentManager) null);
		TreatmentManager.initialize(context, APP, KEY);
		assertEquals(made, TreatmentManager.getUniqueId());
		TreatmentManager.setUniqueId("player-1");
		// An id set later is the one that allocations carry.
		assertEquals("player-1", allocate("color").getUniqueId());
	}

	@Test
	public void allocateTreatmentsAnswersThroughTheHandleAndOnTheMainThread() throws Exception {
		TreatmentManager.initialize(context, APP, KEY);
		AtomicReference<Thread> callbackThread = new AtomicReference<>();
		TreatmentCommandHandle[] handles = new TreatmentCommandHandle[5];
		// While the test holds the service, it answers nothing: four commands hold the pool's four threads.
		synchronized (service) {
			for (int i = 0; i < 4; i++) {
				handles[i] = TreatmentManager.allocateTreatments(null, "color");
			}
			handles[4] = TreatmentManager.allocateTreatments(handle -> callbackThread.set(Thread.currentThread()), "color", "nope");
			// Polled so the PENDING check runs only after the pool has taken work; checking sooner
			// could see all five commands pending.
			while (handles[0].getStatus() != TreatmentCommandStatus.RUNNING) {
				Thread.sleep(10);
			}
			assertEquals(TreatmentCommandStatus.PENDING, handles[4].getStatus());
		}
		// Leaving the synchronized block lets the service answer the four held commands.
		assertEquals(AllocationSource.SERVICE, handles[0].getTreatment("color").getAllocationSource());
		// The fifth starts once one of the four has cached what the service allocated.
		assertEquals(AllocationSource.CACHE, handles[4].getTreatment("color").getAllocationSource());
		assertTrue(handles[4].getTreatment("nope").isDefaultTreatment());
		assertTrue(handles[4].getTreatment("nope").isExpired()); // a default has no expiration date
		assertEquals(TreatmentCommandStatus.FINISHED, handles[4].getStatus());
		// Up to 500 rounds of 10 ms, idling the main looper each time so a posted callback can
		// run.
		for (int i = 0; i < 500 && callbackThread.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(Looper.getMainLooper().getThread(), callbackThread.get());
	}

	@Test
	public void allocateAndRecordTreatmentsRecordsThemAsApplied() throws Exception {
		TreatmentManager.initialize(context, APP, KEY);
		String group = TreatmentManager.allocateAndRecordTreatments(null, "color", "nope").getTreatment("color").getTreatmentGroup();
		// Served from the cache now, and recorded on its own.
		assertEquals(AllocationSource.CACHE, TreatmentManager.allocateAndRecordTreatments(null, "color").getTreatment("color").getAllocationSource());
		// Checked without polling, unlike the plain record test, so the records are expected to be
		// in place once getTreatment has answered; both carry color's group, so nope adds none.
		List<JSONObject> recorded = service.getRecorded();
		assertEquals(2, recorded.size());
		assertEquals(group, recorded.get(0).getString("treatmentGroup"));
		assertEquals(group, recorded.get(1).getString("treatmentGroup"));
		assertTrue(recorded.get(1).has("appliedDate"));
	}

	@Test
	public void recordAppliedTreatmentsRecordsThem() throws Exception {
		TreatmentManager.initialize(context, APP, KEY);
		Treatment color = allocate("color");
		TreatmentManager.recordAppliedTreatments(color);
		// Recording runs in the background, so the test polls for up to 5 seconds; no callback is
		// involved, so the looper is not idled.
		for (int i = 0; i < 500 && service.getRecorded().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(color.getTreatmentGroup(), service.getRecorded().get(0).getString("treatmentGroup"));
	}

	@Test
	public void theFactorsAreReadAsTheirTypes() {
		TreatmentManager.initialize(context, APP, KEY);
		TreatmentManager.setUniqueId("player-2"); // group A of color
		Treatment color = allocate("color");
		assertEquals("red", color.getString("hue", null));
		// level and boost are read through each numeric type: 3 as int, long and short, and 1.5 as
		// double and float.
		assertEquals(3, color.getInt("level", 0));
		assertEquals(3L, color.getLong("level", 0));
		assertEquals(3, color.getShort("level", (short) 0));
		assertEquals(1.5, color.getDouble("boost", 0), 0);
		assertEquals(1.5f, color.getFloat("boost", 0), 0);
		assertTrue(color.getBoolean("ads", false));
	}

	@Test
	public void anExpiredCachedTreatmentWithoutFactorsAnswersWhenTheServiceIsUnreachable() {
		TreatmentManager.initialize(context, APP, KEY);
		cacheExpired();
		// With the service stopped, the expired cached entry is still served rather than a
		// default.
		service.stop();
		Treatment color = allocate("color");
		assertEquals(AllocationSource.CACHE, color.getAllocationSource());
		assertEquals("stale", color.getTreatmentGroup());
	}

	@Test
	public void anExpiredCachedTreatmentIsAllocatedAfresh() {
		TreatmentManager.initialize(context, APP, KEY);
		cacheExpired();
		Treatment color = allocate("color");
		// With the service up, the expired entry is replaced by a fresh one, which is also written
		// back to the cache.
		assertEquals(AllocationSource.SERVICE, color.getAllocationSource());
		assertFalse(color.isExpired());
		assertEquals(color.getTreatmentGroup(), new SqlTreatmentCache(context).open().get("color").getTreatmentGroup());
	}

	@Test
	public void atMostTenNamesAreAllocated() {
		TreatmentManager.initialize(context, APP, KEY);
		String[] names = new String[11];
		for (int i = 0; i < names.length; i++) {
			names[i] = "e" + i;
		}
		// Index 9 is the tenth name and is still allocated; at index 10, the eleventh, color gets
		// a default.
		names[9] = "color";
		assertFalse(TreatmentManager.allocateTreatments(null, names).getTreatment("color").isDefaultTreatment());
		names[9] = "e9";
		names[10] = "color";
		assertTrue(TreatmentManager.allocateTreatments(null, names).getTreatment("color").isDefaultTreatment());
	}

	@Test
	public void aRecordWaitsForTheTimeTheServiceAllows() {
		TreatmentManager.initialize(context, APP, KEY);
		Treatment color = allocate("color");
		// The service asks for 60000 ms before a retry; the second process call falls inside that
		// wait, so only one record arrives.
		service.setRetryDelay(60000);
		HttpRequestProcessor processor = httpProcessor();
		InternalInterfaces.TreatmentCommand record = recordCommand(color);
		processor.process(record, new HashSet<>(), new HashMap<>());
		processor.process(record, new HashSet<>(), new HashMap<>());
		assertEquals(1, service.getRecorded().size());
	}

	@Test
	public void aRecordWithoutExperimentNamesIsSent() {
		TreatmentManager.initialize(context, APP, KEY);
		Treatment color = allocate("color");
		// A null set of experiment names is expected to still send the record.
		httpProcessor().process(recordCommand(color), null, new HashMap<>());
		assertEquals(color.getTreatmentGroup(), service.getRecorded().get(0).optString("treatmentGroup"));
	}

	@Test
	public void theCacheAnswersATreatmentWithoutFactorsAndClosesItsCursors() {
		List<Cursor> cursors = new ArrayList<>();
		// Creates an in-memory database whose cursor factory keeps every cursor it makes, so the
		// test can check that all of them were closed.
		SQLiteDatabase db = SQLiteDatabase.create((database, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			cursors.add(cursor);
			return cursor;
		});
		// Creates the cache's tables on that database; setDB then points the cache at it instead
		// of at the helper's file.
		new SqlTreatmentCache.DBHelper(context).onCreate(db);
		SqlTreatmentCache cache = new SqlTreatmentCache(context);
		cache.setDB(db);
		assertTrue(cache.put(withoutFactors(System.currentTimeMillis() + 60000)));
		assertEquals("stale", cache.get("color").getTreatmentGroup());
		assertEquals("stale", cache.getActive(Collections.singleton("color")).get("color").getTreatmentGroup());
		// One cursor for get and one for getActive.
		assertEquals(2, cursors.size());
		for (Cursor cursor : cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void factorsFollowTheConversionRules() {
		Treatment treatment = new Treatment();
		// getAllFactors is expected to hand back the live map, so these puts become factors.
		treatment.getAllFactors().put("hex", "0x1F");
		treatment.getAllFactors().put("octal", "010");
		treatment.getAllFactors().put("big", "40000");
		treatment.getAllFactors().put("word", "yes");
		// Expected rules: 0x1F reads as hex 31 and 010 as octal 8 for integers, but 010 is 10.0 as
		// a double.
		assertEquals(31, treatment.getInt("hex", 0));
		assertEquals(8L, treatment.getLong("octal", 0));
		assertEquals(10.0, treatment.getDouble("octal", 0), 0);
		// 40000 exceeds the short maximum of 32767, so the default 7 comes back; word holds yes,
		// not a number, so getInt gives its default too.
		assertEquals(7, treatment.getShort("big", (short) 7));
		assertEquals(7, treatment.getInt("word", 7));
		// A non-numeric word reads as false rather than the default, while getFloat throws instead
		// of defaulting.
		assertFalse(treatment.getBoolean("word", true));
		assertThrows(NumberFormatException.class, () -> treatment.getFloat("word", 0));
	}
}
