/*
 * Wraps the base tags in a notification element, which is the exact form ValviZoConfigHandler
 * turns back into this class.
 */
package com.valvizo.util;

// A notification that the server sends or the config file names, for any type but 32.
public class ValviZoNotificationForPlay extends ValviZoNotificationAbstract {

	public ValviZoNotificationForPlay(int nid, String title, String text, long minInterval, int repeat) {
		super(nid, title, text, minInterval, repeat);
	}

	@Override
	public String statusToHtml() {
		return "<notification>\n" + super.statusToHtml() + "</notification>\n";
	}
}
