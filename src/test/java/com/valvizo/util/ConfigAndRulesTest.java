/*
 * Checks that need no running thread: config loading and merging, the time strategy, coin
 * intervals and HTTP failure. Each fillNotificationList call replaces the static server URL that
 * the assertions read.
 */
package com.valvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The notification config, and the rules that the service rests on.
@RunWith(RobolectricTestRunner.class)
public class ConfigAndRulesTest {

	/**
	 * Built but never created; it serves only as the Context for the private file and the assets.
	 */
	private final ValviZoDaemonService service = Robolectric.buildService(ValviZoDaemonService.class).get();

	private static ValviZoNotificationForCoin coin(int id, String title, int remains) {
		// Built with interval 0 and repeat 1; resetCoinRemains recomputes the interval, as the
		// later interval checks show.
		ValviZoNotificationForCoin coin = new ValviZoNotificationForCoin(id, title, "coins", 0, 1);
		coin.resetCoinRemains(remains);
		return coin;
	}

	@Test
	public void configComesFromThePrivateFileElseTheBundledAsset() {
		// No private file exists yet, so the list comes from the bundled asset: one coin entry
		// with a 100-minute interval and no server URL.
		ArrayList<ValviZoNotificationAbstract> list = ValviZoNotificationConfigManger.fillNotificationList(service);
		assertEquals(1, list.size());
		assertTrue(list.get(0) instanceof ValviZoNotificationForCoin);
		assertEquals(100 * 60 * 1000L, list.get(0).interval);
		assertNull(ValviZoNotificationConfigManger.getServerUrl());

		ValviZoNotificationForPlay play = new ValviZoNotificationForPlay(7, "Play", "come back", 3600, 2);
		// The written config round-trips through statusToHtml. The play entry keeps interval 3600
		// as given, while the coin's interval becomes 60 minutes from its 40 remains, not the 0
		// passed in.
		ValviZoNotificationConfigManger.writeConfigToPrivateFile("<config>\n<server_url>http://127.0.0.1:1/index.php?"
				+ "</server_url>\n" + play.statusToHtml() + coin(8, "Coins", 40).statusToHtml() + "</config>\n", service);
		list = ValviZoNotificationConfigManger.fillNotificationList(service);
		assertEquals("http://127.0.0.1:1/index.php?", ValviZoNotificationConfigManger.getServerUrl());
		assertEquals(2, list.size());
		assertEquals("come back", list.get(0).text);
		assertEquals(3600, list.get(0).interval);
		assertEquals(40, ((ValviZoNotificationForCoin) list.get(1))._coinRemains);
		assertEquals(60 * 60 * 1000L, list.get(1).interval);

		// A truncated private file does not throw; the test expects a list whose first entry is
		// titled Coins and a cleared server URL.
		ValviZoNotificationConfigManger.writeConfigToPrivateFile("<config><notification><id>", service);
		list = ValviZoNotificationConfigManger.fillNotificationList(service);
		assertEquals("Coins", list.get(0).title);
		assertNull(ValviZoNotificationConfigManger.getServerUrl());
	}

	@Test
	public void updateMergesByIdAndPassesOverNewIds() {
		ArrayList<ValviZoNotificationAbstract> oldList = new ArrayList<ValviZoNotificationAbstract>();
		oldList.add(coin(1, "old", 10));
		ArrayList<ValviZoNotificationAbstract> newList = new ArrayList<ValviZoNotificationAbstract>();
		newList.add(new ValviZoNotificationForPlay(2, "unknown", "id", 0, 1));
		newList.add(coin(1, "new", 50));
		// Entry 2 has no match in oldList and is skipped, while entry 1 takes the new title and
		// coin remains, so oldList keeps its single element.
		ValviZoNotificationConfigManger.updateNotificationList(oldList, newList);
		assertEquals(1, oldList.size());
		assertEquals("new", oldList.get(0).title);
		assertEquals(50, ((ValviZoNotificationForCoin) oldList.get(0))._coinRemains);
	}

	@Test
	public void timeStrategyTakesTheRangeOfTheTimeSinceTheLastAction() throws Exception {
		long hour = 3600 * 1000L;
		TimeStrategy.m_sTimeStrategy = null;
		TimeStrategy strategy = TimeStrategy.Instance();
		// With no server strategy loaded, every elapsed time gives 8 hours.
		assertEquals(8 * hour, strategy.GetNotficationSkedulTime(0));

		// l and d are hours and arrive out of order; sorted by start, 0 to 24 h gives 10 h, 24 to
		// 72 h gives 16 h, and 72 h onward gives 24 h, so 100 h falls in the last range.
		strategy.LoadServerTimeStrage(new JSONArray("[{\"l\":24,\"d\":16},{\"l\":0,\"d\":10},{\"l\":72,\"d\":24}]"));
		assertEquals(10 * hour, strategy.GetNotficationSkedulTime(0));
		assertEquals(10 * hour, strategy.GetNotficationSkedulTime(24 * hour - 1));
		assertEquals(16 * hour, strategy.GetNotficationSkedulTime(24 * hour));
		assertEquals(24 * hour, strategy.GetNotficationSkedulTime(100 * hour));
	}

	@Test
	public void coinIntervalIsTheMinutesToRefillTruncated() {
		ValviZoNotificationForCoin coin = coin(1, "Coins", 0);
		// (100 − 30) / 3 = 23.33 minutes, truncated to 23.
		coin.resetCoinSettings(100, 3);
		coin.resetCoinRemains(30);
		assertEquals(23 * 60 * 1000L, coin.interval);
	}

	@Test
	public void httpRequestGivesEmptyTextWhenNoServerAnswers() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertEquals("", NetWorkHttp.HttpReq("http://127.0.0.1:" + port + "/index.php?", new HashMap<String, String>()));
	}
}
