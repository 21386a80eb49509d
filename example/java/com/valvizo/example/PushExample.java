/*
 * Runs the whole flow once in the order Host needs, then prints each active notification with
 * where its intent leads, followed by the stored preference values. leadsTo reads the intent saved
 * inside a PendingIntent through its Robolectric shadow and sorts it into one of three kinds.
 */
package com.valvizo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the game starts the push service under Robolectric, with the push server stand-in,
 * the user acts once, then it prints what was posted and stored. README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void play() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		host.installGames("com.valvizo.puzzle", "com.valvizo.racing");
		// The config must be written before the start is delivered, since onStartCommand reads the
		// server URL from it.
		host.writeConfig(Host.stubUrl());

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		host.deliverStart();
		host.awaitPass();
		game.onUserInteraction();
		// Idling the main looper runs the queued bind and the binder call, so the user action is
		// stored before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== posted notifications");
		// Active notifications are keyed by id, so a notification posted twice under one id prints
		// once.
		for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println(posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + leadsTo(n.contentIntent));
		}
		System.out.println("== stored");
		SharedPreferences stored = app.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		// A key that is absent from the preferences prints as none.
		for (String key : new String[] { "skus", "maxNtfIndex", "maxWkIndex", "ulstOpt" })
			System.out.println(key + " = " + stored.getString(key, "none"));
		// Stops the notification thread so it does not outlive the run.
		host.destroy();
	}

	// Where a notification's intent leads: a game's launch, a URL, or nothing but its text.
	public static String leadsTo(PendingIntent pending) {
		Intent intent = shadowOf(pending).getSavedIntent();
		// A VIEW action is checked first, so a URL notification counts as opening its data even if
		// it also names a component.
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
			return "opens " + intent.getData();
		if (intent.getComponent() != null)
			return "launches " + intent.getComponent().getPackageName() + " with com.valvizo.notice="
					+ intent.getStringExtra("com.valvizo.notice");
		return "text only";
	}
}
