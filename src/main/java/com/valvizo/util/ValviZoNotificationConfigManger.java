/*
 * Loads the notification list from an XML config: it tries the service's private file first and
 * falls back to the bundled asset, and a SAX handler yields both the list and a server URL. The
 * results go into static fields that later calls such as getServerUrl read, so serverUrl stays
 * null until fillNotificationList has parsed one source. It also merges a freshly parsed list into
 * an existing one by id, handing the field copying to a per-type updater. It writes new config
 * text to the private file that the next load reads.
 */
package com.valvizo.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ValviZoNotificationConfigManger {
	public static final String Debug_URL = "http://10.88.228.232/pnotify/index.php?";
	public static final String Release_URL = "http://push-server.example/index.php?";
	/**
	 * Refresh periods in milliseconds: 24 h is 86,400,000 ms and 8 h is 28,800,000 ms, and the
	 * trailing l makes the arithmetic long.
	 */
	public static final long Release_GetSkuList_DisTime = 24 * 60 * 60 * 1000l;
	public static final long Release_GetNtfList_DisTime = 8 * 60 * 60 * 1000l;

	public static final int Debug_DisTime = 1 * 60 * 1000;
	public static final int Release_Version = 1;
	public static final int Debug_Version = 2;
	public static final String NotificationVerion = "2";
	public static final String Release = "release";
	public static final String Debug = "debug";

	private static final String configPathInJar = "/assets/notification_config.xml";
	public static final String configFileName = "PushService";

	/**
	 * Replaced only after a successful parse, so a failed reload leaves the previous URL in place.
	 */
	private static String serverUrl = null;
	private static ArrayList<ValviZoNotificationAbstract> notificationBuffer = null;
	/**
	 * Chunk buffer shared by both read methods, which recreate it if it is null.
	 */
	private static byte[] buffer = new byte[1024];

	public static final String skuList = "skus";
	public static final String lastGetSkuListTime = "lstSkuTime";
	public static final String lastGetNotificatonTime = "lstNtfcTime";
	public static final String WeeklyDate = "wkDate";
	public static final String MaxNotifIndex = "maxNtfIndex";
	public static final String MaxWeekIndex = "maxWkIndex";
	public static final String LastSkDis = "lstSkDis";
	public static final String LastNtfDis = "lstNtDis";

	public static final String skedulTime = "skedul";

	private ValviZoNotificationConfigManger() {

	}

	/**
	 * Falls back to the bundled asset when the private file cannot be read, fails to parse, or
	 * gives a null list from the handler. Returns null only when both sources fail, and it clears
	 * the previous buffer first so this call never returns an older list.
	 */
	public static ArrayList<ValviZoNotificationAbstract> fillNotificationList(ValviZoDaemonService daemonService) {
		notificationBuffer = null;
		String config = readConfigFromPrivate(daemonService);
		if (config != null) {
			ValviZoConfigHandler handler = new ValviZoConfigHandler();
			Log.d("DEBUG", "parseConfigFromPrivate");
			if (parseXml(config, handler)) {
				notificationBuffer = handler.getNotificationList();
				serverUrl = handler.getServerUrl();
			} else
				notificationBuffer = null;
		} else
			notificationBuffer = null;

		if (notificationBuffer == null) {
			Log.d("DEBUG", "error in parseConfigFromPrivate");
		}

		if (notificationBuffer == null) {
			Log.d("DEBUG", "readConfigFromJar");
			config = readConfigFromJar();
			if (config != null) {
				ValviZoConfigHandler handler = new ValviZoConfigHandler();
				Log.d("DEBUG", "parseConfigFromJar");
				if (parseXml(config, handler)) {
					notificationBuffer = handler.getNotificationList();
					serverUrl = handler.getServerUrl();
				} else
					notificationBuffer = null;
			}
		}

		if (notificationBuffer == null) {
			Log.d("DEBUG", "error in parseConfigFromJar");
		}

		return notificationBuffer;
	}

	/**
	 * Linear scan that returns the first entry with a matching id, or null if no entry matches.
	 */
	private static ValviZoNotificationAbstract findNotificationById(ArrayList<ValviZoNotificationAbstract> list,
			int targetId) {
		int length = list.size();
		for (int i = 0; i < length; i++) {
			ValviZoNotificationAbstract n = list.get(i);
			if (n.id == targetId) {
				return n;
			}
		}
		Log.d("DEBUG", "No such notification id for id : " + targetId);
		return null;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Any exception, including malformed XML or a parser setup error, is logged and reported as
	 * false, and the handler may already hold partial results.
	 */
	private static boolean parseXml(String xmlText, ContentHandler handler) {
		boolean ret = true;
		InputSource source = new InputSource();
		source.setCharacterStream(new StringReader(xmlText));

		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// do not resolve external entities; ignored where the parser lacks these features
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			xmlReader.setContentHandler(handler);

			xmlReader.parse(source);
		} catch (Exception e) {
			Log.d("DEBUG", "error in parserXml : " + xmlText);
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static void printNotificationList(ArrayList<ValviZoNotificationAbstract> list) {
		if (list == null) {
			Log.d("DEBUG", "null");
			return;
		}
		if (list.size() == 0) {
			Log.d("DEBUG", "listsize = 0");
		}

		for (ValviZoNotificationAbstract n : list) {
			Log.d("DEBUG", n.toString());
		}
	}

	public static String readConfigFromJar() {
		if (buffer == null) {
			buffer = new byte[1024];
		}
		String ret = "";
		try {
			// getResourceAsStream returns null when the asset is absent, so the read below throws
			// and the method returns null.
			InputStream is = ValviZoNotificationConfigManger.class.getResourceAsStream(configPathInJar);
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
			// bytes is decoded and appended.
			int len = is.read(buffer);
			while (len > 0) {
				ret += new String(buffer, 0, len, "UTF-8");
				len = is.read(buffer);
			}
			is.close();
		} catch (Exception e) {
			Log.d("DEBUG", "error in read jar file: " + configPathInJar);
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	public static String readConfigFromPrivate(ValviZoDaemonService daemonService) {
		if (buffer == null) {
			buffer = new byte[1024];
		}
		String ret = "";
		try {
			// openFileInput throws when the file has never been written, which leads to the null
			// return below.
			FileInputStream fis = daemonService.openFileInput(configFileName);
			int len = fis.read(buffer);
			while (len > 0) {
				ret += new String(buffer, 0, len, "UTF-8");
				len = fis.read(buffer);
			}
			fis.close();
		} catch (Exception e) {
			Log.d("DEBUG", "error in read private file: " + configFileName);
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	/**
	 * Dispatches on the old entry's type; only type 32 has an updater, and entries of any other
	 * type are left unchanged.
	 */
	public static void updateNotification(ValviZoNotificationAbstract oldN, ValviZoNotificationAbstract nNew) {
		switch (oldN.type) {
		case 32:
			ValviZoNotificationForCoin.updateNotification(oldN, nNew);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates matching entries of oldList in place by id, adds no entries found only in newList
	 * and leaves those only in oldList as they are. For example, old ids {1,2} and new ids {2,3}
	 * update only entry 2.
	 */
	public static void updateNotificationList(ArrayList<ValviZoNotificationAbstract> oldList, ArrayList<ValviZoNotificationAbstract> newList) {
		if (oldList == null || newList == null)
			return;

		for (ValviZoNotificationAbstract nNew : newList) {
			ValviZoNotificationAbstract nOld = findNotificationById(oldList, nNew.id);
			if (nOld != null)
				updateNotification(nOld, nNew);
		}
	}

	public static void updateStatusToNotificationList(ArrayList<ValviZoNotificationAbstract> list) {

	}

	public static void writeConfigToPrivateFile(String content, ValviZoDaemonService daemonService) {
		// MODE_PRIVATE replaces any existing content, try-with-resources closes the stream, and
		// any failure is only printed.
		try (FileOutputStream fos = daemonService.openFileOutput(configFileName, Context.MODE_PRIVATE)) {
			fos.write(content.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
