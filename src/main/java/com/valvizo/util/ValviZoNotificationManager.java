/*
 * A singleton that configures and starts the notification worker thread for the daemon service. It
 * reads and writes string values in the PushService shared preferences under a lock, using "none"
 * to mark a missing value. SetDebugVersionConfig or SetReleaseVersionConfig feeds the stored
 * values and a debug or release URL into the thread. SetSkedulDisTime sets the thread's
 * notification and sku schedules from the time since the last recorded user operation, and
 * StartValvizoService starts the thread.
 */
package com.valvizo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({ "UseValueOf", "SimpleDateFormat" })
public class ValviZoNotificationManager {
	private static ValviZoNotificationManager _thisInstance = null;
	private ValviZoNotificationThread notifictionThread = null;
	private boolean isInitialized = false;
	private ValviZoDaemonService _daemonService = null;
	private Lock mLock = null;
	private boolean bDebug = false;

	private ValviZoNotificationManager(ValviZoDaemonService daemonService) {
		_daemonService = daemonService;
		notifictionThread = ValviZoNotificationThread.Instance(daemonService);
		mLock = new ReentrantLock();
		initNotificationList();
	}

	// Returns null for a null service. The first call builds the instance with the given service
	// and later calls ignore the argument; an instance whose isInitialized is false is dropped and
	// null is returned.
	public static ValviZoNotificationManager getInstance(ValviZoDaemonService daemonService) {
		if (daemonService == null) {
			return null;
		}

		if (_thisInstance == null) {
			_thisInstance = new ValviZoNotificationManager(daemonService);
		}

		if (!_thisInstance.isInitialized) {
			_thisInstance = null;
		}

		return _thisInstance;
	}

	@SuppressLint("UseSparseArrays")
	private void initNotificationList() {
		isInitialized = true;
	}

	// Starts the thread only when it exists and is not already alive.
	private void startNotficationThread() {
		if (isInitialized) {
			if (notifictionThread != null && !notifictionThread.isAlive())
				notifictionThread.start();
		}
	}

	public String GetLocalString(String item) {
		mLock.lock();
		SharedPreferences settings = _daemonService.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		// A missing key reads as "none", and callers compare against that value instead of null.
		String msg = settings.getString(item, "none");
		mLock.unlock();
		return msg;
	}

	public String GetUserlastOpt() {
		mLock.lock();

		SharedPreferences settings = _daemonService.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		String msg = settings.getString("ulstOpt", "none");

		mLock.unlock();
		return msg;
	}

	public void LoadLocalSkuList() {
		String skuList = GetLocalString(ValviZoNotificationConfigManger.skuList);
		// The "none" marker means no list is stored, so the thread's list is left untouched.
		if (!skuList.equals("none")) {
			notifictionThread.FillSkuList(skuList);
		}
	}

	public void SaveDatalocal(String item, String data) {
		mLock.lock();

		SharedPreferences settings = _daemonService.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(item, data);
		// commit writes synchronously before the lock is released.
		editor.commit();

		mLock.unlock();
	}

	public void SaveLogServer(String msg) {
		if (notifictionThread != null){
			Date curDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = format.format(curDate);
			// The message is appended right after the GetWifiMac value with no separator, and the
			// local time is added at the end.
			msg = "mac=" + notifictionThread.GetWifiMac() + msg + " localtime = " + strDate;
			notifictionThread.SaveLogServer(msg);
		}
	}

	public void SaveUserLastOpt() {
		mLock.lock();
		SharedPreferences settings = _daemonService.getSharedPreferences("PushService", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Date olddate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String msg = format.format(olddate);
		editor.putString("ulstOpt", msg);

		editor.commit();
		mLock.unlock();
		// Called after the lock is released, so the schedule is rebuilt from the timestamp just
		// stored.
		SetSkedulDisTime();
	}

	public void SetDebugVersionConfig() {
		bDebug = true;
		LoadLocalSkuList();

		// Matches the release setup except for the URL and bDebug; each stored value is passed as
		// its raw string, "none" when absent.
		notifictionThread.SetURl(ValviZoNotificationConfigManger.Debug_URL);
		notifictionThread.SetLastGetSkuListTime(GetLocalString(ValviZoNotificationConfigManger.lastGetSkuListTime));
		notifictionThread.SetLastGetNtfcTime(GetLocalString(ValviZoNotificationConfigManger.lastGetNotificatonTime));
		notifictionThread.SetWeekDate(GetLocalString(ValviZoNotificationConfigManger.WeeklyDate));
		notifictionThread.SetMaxNotIndex(GetLocalString(ValviZoNotificationConfigManger.MaxNotifIndex));
		notifictionThread.SetMaxWkIndex(GetLocalString(ValviZoNotificationConfigManger.MaxWeekIndex));
		notifictionThread.SetLastSkDis(GetLocalString(ValviZoNotificationConfigManger.LastSkDis));
		notifictionThread.SetLastNtfDis(GetLocalString(ValviZoNotificationConfigManger.LastNtfDis));

		SetSkedulDisTime();
	}

	public void SetReleaseVersionConfig() {
		bDebug = false;
		LoadLocalSkuList();

		notifictionThread.SetURl(ValviZoNotificationConfigManger.Release_URL);
		notifictionThread.SetLastGetSkuListTime(GetLocalString(ValviZoNotificationConfigManger.lastGetSkuListTime));
		notifictionThread.SetLastGetNtfcTime(GetLocalString(ValviZoNotificationConfigManger.lastGetNotificatonTime));
		notifictionThread.SetWeekDate(GetLocalString(ValviZoNotificationConfigManger.WeeklyDate));
		notifictionThread.SetMaxNotIndex(GetLocalString(ValviZoNotificationConfigManger.MaxNotifIndex));
		notifictionThread.SetMaxWkIndex(GetLocalString(ValviZoNotificationConfigManger.MaxWeekIndex));
		notifictionThread.SetLastSkDis(GetLocalString(ValviZoNotificationConfigManger.LastSkDis));
		notifictionThread.SetLastNtfDis(GetLocalString(ValviZoNotificationConfigManger.LastNtfDis));

		SetSkedulDisTime();
	}

	public void SetSkedulDisTime() {
		Date olddate, nowDate;
		String msg = GetUserlastOpt();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With no timestamp yet, both schedules are zeroed and the current time is stored.
		// SaveUserLastOpt calls back into this method, which now finds a timestamp and takes the
		// else branch, so the recursion goes only one level deep.
		if (msg.equals("none")) {
			notifictionThread.SetNtfDisTime(0);
			notifictionThread.SetSkuTime(0);
			SaveUserLastOpt();
		} else {
			try {
				olddate = format.parse(msg);
			} catch (Exception e) {
				e.printStackTrace();

				// A timestamp that cannot be parsed counts as now, giving a difference near 0; the
				// values computed below overwrite the zeros set here.
				olddate = new Date();
				notifictionThread.SetNtfDisTime(0);
				notifictionThread.SetSkuTime(0);

			}
			nowDate = new Date();
			long dis = nowDate.getTime() - olddate.getTime();

			long skedul = TimeStrategy.Instance().GetNotficationSkedulTime(dis);
			// Floors the schedule at 8 hours in both debug and release modes: a strategy result of
			// 1 h (3,600,000 ms) becomes 28,800,000 ms.
			if ( skedul < ValviZoNotificationConfigManger.Release_GetNtfList_DisTime )
				skedul = ValviZoNotificationConfigManger.Release_GetNtfList_DisTime;
			
			notifictionThread.SetNtfDisTime(skedul);
			long skuSkedul = TimeStrategy.Instance().GetSkuSkeduTime();
			notifictionThread.SetSkuTime(skuSkedul);

			String logMsg = "mac=" + notifictionThread.GetWifiMac();
			logMsg += "SetSkedulDisTime = " + skedul;

			notifictionThread.SaveLogServer(logMsg);
		}
	}

	public void StartValvizoService() {
		if (_thisInstance != null)
			_thisInstance.startNotficationThread();
	}

	public void stopNotifications() {
		notifictionThread.stopThread();
	}
}
