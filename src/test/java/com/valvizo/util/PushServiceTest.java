/*
 * Integration tests that run the real service, its notification thread and a local HTTP server
 * reading push_data.txt, all through Host. Before each test the singletons are cleared by
 * assigning their static fields, using reflection for the manager's private instance, so every
 * test gets a fresh thread. Any thread still alive is destroyed afterwards. startGame fixes the
 * order: config, activity, start intent, one full pass. Private fields are read by reflection
 * where no getter exists.
 */
package com.valvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valvizo.example.GameActivity;
import com.valvizo.example.Host;
import com.valvizo.example.PushExample;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

// Starting, the sku list, notifications, the user's last action, a restart and stopping, through
// the game, the started service, its thread and the push server stand-in.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final long HOUR = 3600 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences stored = app.getSharedPreferences("PushService", Context.MODE_PRIVATE);
	private Host host;
	private GameActivity game;

	@Before
	public void resetSingletons() throws Exception {
		// Without these resets, the next test would reuse the previous thread and manager, with
		// their loaded lists and times.
		ValviZoNotificationThread.m_sNotificationThread = null;
		TimeStrategy.m_sTimeStrategy = null;
		Field manager = ValviZoNotificationManager.class.getDeclaredField("_thisInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		host = new Host();
		host.installGames("com.valvizo.puzzle", "com.valvizo.racing");
	}

	@After
	public void stopThread() throws Exception {
		Thread thread = ValviZoNotificationThread.m_sNotificationThread;
		// Only a live thread needs destroying; tests that never start the service leave the field
		// null.
		if (thread != null && thread.isAlive()) host.destroy();
	}

	private void startGame(String serverUrl) throws Exception {
		host.writeConfig(serverUrl);
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		host.deliverStart();
		host.awaitPass();
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static String hoursAgo(long hours) {
		// Stored times use this pattern in local time, and subtracting whole hours gives a
		// timestamp that many hours old.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * HOUR));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	private List<Notification> posted() {
		return notifications().getAllNotifications();
	}

	private static String title(Notification n) {
		// The title comes from the extras; a notification without one would throw here.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void startServiceChecksItsActivityAndVersionAndAppliesTheConfig() throws Exception {
		ValviZoPushNotificationService push = ValviZoPushNotificationService.Instance();
		push.SetOwnActivity(null);
		// With no activity set, StartService returns 1 whatever the version.
		assertEquals(1, push.StartService());
		assertEquals(1, push.StartService(2));

		startGame(Host.stubUrl());
		ValviZoNotificationManager manager = ValviZoNotificationManager.getInstance(host.service());
		assertTrue(ValviZoNotificationThread.m_sNotificationThread.isAlive());
		// The game's own start uses the release config.
		assertFalse((Boolean) field(manager, "bDebug"));

		// Version 3 is refused with 2 and starts nothing. Version 2 returns 0 and queues a start,
		// which, once delivered, switches the manager to debug, and no further start is left
		// queued.
		assertEquals(2, push.StartService(3));
		assertEquals(0, push.StartService(2));
		host.deliverStart();
		assertTrue((Boolean) field(manager, "bDebug"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void onlyInstalledGamesGetSkuIdsAndTheAnswerIsStored() throws Exception {
		startGame(Host.stubUrl());
		ValviZoNotificationThread thread = ValviZoNotificationThread.m_sNotificationThread;
		// Only installed games get sku ids, so 102 and 101 resolve while 104 gives null.
		assertEquals("com.valvizo.puzzle", thread.GetPackage(102));
		assertEquals("com.valvizo.game.demo", thread.GetPackage(101));
		assertNull(thread.GetPackage(104));
		// The raw answer is stored under skus, including entries for games that are not installed.
		assertTrue(stored.getString("skus", "none").contains("\"pn\":\"com.valvizo.golf\""));

		// A new answer replaces the mapping, so 102, which is absent from it, no longer resolves.
		thread.FillSkuList("{\"r\":0,\"d\":{\"sl\":[{\"si\":\"x\",\"pn\":\"com.valvizo.puzzle\"}]}}");
		assertNull(thread.GetPackage(102));
	}

	@Test
	public void postsEachTypeWithItsIntentAndStoresTheIndices() throws Exception {
		startGame(Host.stubUrl());
		List<Notification> posted = posted();
		// Four postings are expected, and each must carry an immutable PendingIntent.
		assertEquals(4, posted.size());
		for (Notification n : posted) {
			String leadsTo = PushExample.leadsTo(n.contentIntent);
			assertTrue(n.contentIntent.isImmutable());
			switch (title(n)) {
			case "Welcome back": assertEquals("text only", leadsTo); break;
			case "Puzzle": assertEquals("launches com.valvizo.puzzle with com.valvizo.notice=1", leadsTo); break;
			case "Events": assertEquals("opens https://www.example.com/events", leadsTo); break;
			default: assertEquals("Golf", title(n)); assertEquals("text only", leadsTo); // not installed
			}
		}
		// The highest plain and weekly indices are stored, so the next request asks only for newer
		// entries.
		assertEquals("3", stored.getString("maxNtfIndex", "none"));
		assertEquals("1", stored.getString("maxWkIndex", "none"));

		// a non-numeric field ends the list there; the entries before it are still posted
		ValviZoNotificationThread.m_sNotificationThread.FillNotificationList("{\"r\":0,\"d\":{\"nl\":["
				+ "{\"i\":\"A\",\"c\":\"a\",\"s\":\"0\",\"t\":\"0\",\"u\":\"\",\"p\":\"4\"},"
				+ "{\"i\":\"B\",\"c\":\"b\",\"s\":\"x\",\"t\":\"0\",\"u\":\"\",\"p\":\"5\"}],\"wnl\":[]}}");
		// Entry A (p 4) is posted and becomes the new maximum, while B's p 5 is never stored.
		assertEquals(5, posted().size());
		assertEquals("4", stored.getString("maxNtfIndex", "none"));
	}

	@Test
	public void answerWithNonZeroRPostsNothing() throws Exception {
		// The server answers r=1 to any path other than /index.php; that must leave notifications,
		// indices and the sku map empty.
		startGame(Host.stubUrl().replace("index.php", "closed.php"));
		assertTrue(posted().isEmpty());
		assertEquals("none", stored.getString("maxNtfIndex", "none"));
		assertNull(ValviZoNotificationThread.m_sNotificationThread.GetPackage(102));
	}

	@Test
	public void userActionThroughTheBinderStoresItAndSetsTheInterval() throws Exception {
		// A last action 100 h ago is expected to give a 24 h check interval, and a fresh action 10
		// h.
		stored.edit().putString("ulstOpt", hoursAgo(100)).commit();
		startGame(Host.stubUrl());
		ValviZoNotificationThread thread = ValviZoNotificationThread.m_sNotificationThread;
		assertEquals(24 * HOUR, field(thread, "mGetNtfDisTime"));

		// The action travels through the binder, and idling the main looper delivers it before the
		// checks.
		game.onUserInteraction();
		shadowOf(Looper.getMainLooper()).idle();
		Date userLastOpt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stored.getString("ulstOpt", "none"));
		assertTrue(System.currentTimeMillis() - userLastOpt.getTime() < 60 * 1000L);
		assertEquals(10 * HOUR, field(thread, "mGetNtfDisTime"));
		// User actions do not touch the sku interval, which stays 24 h.
		assertEquals(24 * HOUR, field(thread, "mGetSkuDisTime"));
	}

	@Test
	public void restartRestoresTimesIndicesAndSkus() throws Exception {
		// A stored answer with one range (from 0 h, 10 h) and only the puzzle game mapped to 102.
		String skus = "{\"r\":0,\"d\":{\"tml\":[{\"l\":\"0\",\"d\":\"10\"}],\"sl\":[{\"si\":\"102\",\"pn\":\"com.valvizo.puzzle\"}]}}";
		String skuTime = hoursAgo(1);
		// The sku answer is an hour old, the last notification check 11 h old, and the weekday
		// stamp a day old.
		stored.edit().putString("skus", skus).putString("lstSkuTime", skuTime).putString("ulstOpt", skuTime)
				.putString("lstNtfcTime", hoursAgo(11)).putString("maxNtfIndex", "1").putString("maxWkIndex", "1")
				.putString("wkDate", hoursAgo(24)).commit();
		startGame(Host.stubUrl());

		// no sku list is asked for; the notifications, due after 10 h, are asked above index 1, and
		// the new weekday resets the weekly index
		assertEquals(skuTime, stored.getString("lstSkuTime", "none"));
		assertEquals(skus, stored.getString("skus", "none"));
		// Three postings rather than the four of a fresh start; id 1 launches the puzzle game
		// through the restored sku map.
		assertEquals(3, posted().size());
		Notification first = notifications().getNotification(1);
		assertEquals("Puzzle", title(first));
		assertEquals("launches com.valvizo.puzzle with com.valvizo.notice=1", PushExample.leadsTo(first.contentIntent));
		assertEquals("Golf", title(notifications().getNotification(3)));
	}

	@Test
	public void stopEndsTheThreadAtItsNextWake() throws Exception {
		startGame(Host.stubUrl());
		Thread thread = ValviZoNotificationThread.m_sNotificationThread;
		// An interrupt alone only cuts the current sleep short: the thread runs another pass,
		// sleeps again and stays alive.
		thread.interrupt();
		Thread.sleep(500);
		host.awaitPass();
		assertTrue(thread.isAlive());

		// destroy also interrupts and joins, so the thread has ended by the time it returns.
		host.destroy();
		assertFalse(thread.isAlive());
	}
}
