/*
 * Each start picks debug or release config from the intent's version extra, reloads the
 * notification list, points the thread at the configured server URL if there is one, and then
 * starts the manager. The binder forwards the game's last-action report to the manager, and
 * onDestroy stops notifications. The manager and thread come from singletons, so repeated starts
 * reconfigure the same objects.
 */
package com.valvizo.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that ValviZoPushNotificationService starts and binds with the action
 * com.valvizo.util.DAEMON_SERVICE. It runs ValviZoNotificationManager and its thread.
 */
public class ValviZoDaemonService extends Service {

	private final IRemoteService.Stub binder = new IRemoteService.Stub() {
		public void SetUserLastOpt() {
			ValviZoNotificationManager.getInstance(ValviZoDaemonService.this).SaveUserLastOpt();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service; that case counts as
		// the release version.
		int version = intent == null ? ValviZoNotificationConfigManger.Release_Version
				: intent.getIntExtra("version", ValviZoNotificationConfigManger.Release_Version);
		ValviZoNotificationManager manager = ValviZoNotificationManager.getInstance(this);

		if (version == ValviZoNotificationConfigManger.Debug_Version)
			manager.SetDebugVersionConfig();
		else
			manager.SetReleaseVersionConfig();

		// A config that names a server URL points the thread at it.
		ValviZoNotificationConfigManger.fillNotificationList(this);
		String url = ValviZoNotificationConfigManger.getServerUrl();
		if (url != null) ValviZoNotificationThread.Instance(this).SetURl(url);

		// The config and URL are applied before this call, so the first pass already uses them.
		manager.StartValvizoService();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		ValviZoNotificationManager.getInstance(this).stopNotifications();
		super.onDestroy();
	}
}
