/*
 * Base holder for a notification's shared public fields, with skuId and url behind accessors.
 * statusToHtml emits the common tags without a wrapping element, which subclasses add.
 * updateNotification merges a newer entry into an existing one in place.
 */
package com.valvizo.util;

/**
 * A notification: the fields that the config file and the server share. type is the kind that
 * ValviZoNotificationThread reads as 0 text, 1 game, 2 URL; 32 is a ValviZoNotificationForCoin.
 */
public abstract class ValviZoNotificationAbstract {

	public int id = 0;
	public int type = 0;
	public String title = null;
	public String text = null;
	public long interval = 0;
	public int repeat = 0;
	public int action = 0;

	private int skuId = 0;
	private String url = null;

	public ValviZoNotificationAbstract(int nid, String title, String text, long minInterval, int repeat) {
		this.id = nid;
		this.title = title;
		this.text = text;
		this.interval = minInterval;
		this.repeat = repeat;
	}

	public int GetSkuId() {
		return skuId;
	}

	public void SetSkuId(int skuId) {
		this.skuId = skuId;
	}

	public int getNtType() {
		return type;
	}

	public void setNtType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// The common fields, one tag a line, as ValviZoConfigHandler reads them.
	public String statusToHtml() {
		// Values are inserted as they are, so title and text must not contain XML markup
		// characters for ValviZoConfigHandler to read them back.
		return "<id>" + id + "</id>\n" + "<type>" + type + "</type>\n" + "<title>" + title + "</title>\n"
				+ "<text>" + text + "</text>\n" + "<interval>" + interval + "</interval>\n" + "<repeat>"
				+ repeat + "</repeat>\n";
	}

	public void updateNextSendTime() {
	}

	// Copies the new notification's common values into the old one, which keeps its id.
	public static void updateNotification(ValviZoNotificationAbstract oldNotification,
			ValviZoNotificationAbstract newNotification) {
		// type, skuId, url and action are not copied, so a merge never changes an entry's kind.
		oldNotification.title = newNotification.title;
		oldNotification.text = newNotification.text;
		oldNotification.interval = newNotification.interval;
		oldNotification.repeat = newNotification.repeat;
	}
}
