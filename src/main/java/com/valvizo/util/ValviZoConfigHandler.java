/*
 * A SAX handler that gathers each element's text in value and, in endElement, stores it into the
 * field named by the tag. Closing a notification element builds an object from those fields and
 * appends it. The fields are reset when a notification opens, so one entry's values never carry
 * over into the next. server_url is kept apart from the list. Numeric tags go through parseInt or
 * parseLong, so a malformed number throws NumberFormatException out of the parse.
 */
package com.valvizo.util;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the notification config: root <config>, an optional <server_url>, and <notification>
 * elements in the tags that statusToHtml writes. Type 32 makes a ValviZoNotificationForCoin.
 */
public class ValviZoConfigHandler extends DefaultHandler {

	private ArrayList<ValviZoNotificationAbstract> notificationList = new ArrayList<ValviZoNotificationAbstract>();
	private String serverUrl = null;
	/**
	 * characters may deliver one element's text in several chunks, so the text is appended here
	 * and cleared at every start and end tag.
	 */
	private StringBuilder value = new StringBuilder();

	private int id, type, repeat, coinRemains, coinMax, coinRate;
	private long interval;
	private String title, text;

	public ArrayList<ValviZoNotificationAbstract> getNotificationList() {
		return notificationList;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing here drops the whitespace between tags, so it never joins the next element's
		// text.
		value.setLength(0);
		if (qName.equals("notification")) {
			// a coin_max or coinRate left out stays 0, so ValviZoNotificationForCoin keeps its default
			id = type = repeat = coinRemains = coinMax = coinRate = 0;
			interval = 0;
			title = text = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String v = value.toString().trim();
		if (qName.equals("server_url")) serverUrl = v;
		else if (qName.equals("id")) id = Integer.parseInt(v);
		else if (qName.equals("type")) type = Integer.parseInt(v);
		else if (qName.equals("title")) title = v;
		else if (qName.equals("text")) text = v;
		else if (qName.equals("interval")) interval = Long.parseLong(v);
		else if (qName.equals("repeat")) repeat = Integer.parseInt(v);
		else if (qName.equals("coin_remains")) coinRemains = Integer.parseInt(v);
		else if (qName.equals("coin_max")) coinMax = Integer.parseInt(v);
		else if (qName.equals("coinRate")) coinRate = Integer.parseInt(v);
		else if (qName.equals("notification")) {
			// Remains are applied after the settings, the same order as the coin test, where
			// remains 30 with max 100 and rate 3 give a 23-minute interval.
			if (type == 32) {
				ValviZoNotificationForCoin coin = new ValviZoNotificationForCoin(id, title, text, interval, repeat);
				coin.resetCoinSettings(coinMax, coinRate);
				coin.resetCoinRemains(coinRemains);
				notificationList.add(coin);
			} else {
				// Any type but 32, including a missing type read as 0, becomes a play notification
				// that keeps that type.
				ValviZoNotificationForPlay play = new ValviZoNotificationForPlay(id, title, text, interval, repeat);
				play.setNtType(type);
				notificationList.add(play);
			}
		}
		value.setLength(0);
	}
}
