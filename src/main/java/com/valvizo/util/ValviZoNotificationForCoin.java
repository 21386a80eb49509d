/*
 * A coin-based notification whose interval is the time needed to refill coins from the current
 * count up to the maximum at a per-minute rate. The constructor, resetCoinRemains and
 * resetCoinSettings recompute it.
 */
package com.valvizo.util;

public class ValviZoNotificationForCoin extends ValviZoNotificationAbstract {

	public int _coinRemains = 0;
	public int _coinIncraseRatePerMinute = 1;
	public int _coinMax = 100;

	public ValviZoNotificationForCoin(int nid, String title, String text, long minInterval, int repeat) {
		super(nid, title, text, minInterval, repeat);
		// Runs after the field initializers, so the interval starts from max 100, remains 0 and
		// rate 1: 100 minutes, or 6,000,000 ms.
		type = 32;
		resetInterval();
	}

	public static void updateNotification(ValviZoNotificationAbstract oldNotification,
			ValviZoNotificationAbstract newNotification) {
		// Copies the count only while the old entry still has coins above zero, so an old entry at
		// 0 keeps 0, and the interval is not recomputed here.
		if (oldNotification.type == 32
				&& newNotification.type == 32) {
			ValviZoNotificationAbstract.updateNotification(oldNotification, newNotification);
			ValviZoNotificationForCoin oldNCoin = (ValviZoNotificationForCoin) oldNotification;
			ValviZoNotificationForCoin newNCoin = (ValviZoNotificationForCoin) newNotification;
			if (oldNCoin._coinRemains > 0) {
				oldNCoin._coinRemains = newNCoin._coinRemains;
			}
		}
	}

	public void resetCoinRemains(int coinRemains) {
		_coinRemains = coinRemains;
		resetInterval();
	}

	/**
	 * Each argument is applied only when it is above zero; otherwise the current value stays.
	 */
	public void resetCoinSettings(int max, int ratePerMin) {
		if (ratePerMin > 0) {
			_coinIncraseRatePerMinute = ratePerMin;
		}
		if (max > 0) {
			_coinMax = max;
		}
		resetInterval();
	}

	public void resetInterval() {
		// The integer division happens before scaling: max 100, remains 40 and rate 7 give 60/7 =
		// 8 minutes, or 480,000 ms.
		interval = (_coinMax - _coinRemains) / _coinIncraseRatePerMinute * 1000l * 60l;
	}

	@Override
	public String statusToHtml() {
		return "<notification>\n" + super.statusToHtml() + "<coin_remains>" + _coinRemains
				+ "</coin_remains>\n" + "<coin_max>" + _coinMax + "</coin_max>\n" + "<coinRate>"
				+ _coinIncraseRatePerMinute + "</coinRate>\n" + "</notification>\n";
	}

	@Override
	public void updateNextSendTime() {
		// Clears only the count; the interval keeps its old value until a reset method runs.
		_coinRemains = 0;
	}

}
