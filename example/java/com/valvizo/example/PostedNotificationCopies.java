/*
 * A Robolectric shadow of NotificationManager whose notify hands a clone to the standard shadow,
 * so each stored posting keeps the title and intent it had when posted.
 */
package com.valvizo.example;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

// The host's part: Android keeps a copy of each posted notification, Robolectric the posted
// object, which ValviZoNotificationThread reuses for every post. This keeps a copy, as Android.
@Implements(NotificationManager.class)
public class PostedNotificationCopies extends ShadowNotificationManager {

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		super.notify(tag, id, notification.clone());
	}
}
