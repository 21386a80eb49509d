/*
 * Ties an activity to the push service singleton: onCreate registers the activity and then starts
 * the service, and every user interaction reports a new last-action time.
 */
package com.valvizo.example;

import android.app.Activity;
import android.os.Bundle;

import com.valvizo.util.ValviZoPushNotificationService;

// The example game: it starts the push service and tells it of each user action.
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before StartService, which returns 1 and starts nothing while no activity
		// is set.
		ValviZoPushNotificationService.Instance().SetOwnActivity(this);
		ValviZoPushNotificationService.Instance().StartService();
	}

	@Override
	public void onUserInteraction() {
		ValviZoPushNotificationService.Instance().SetUserLastOpt();
	}
}
