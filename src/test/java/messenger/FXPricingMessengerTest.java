/*
 * Starts one RatesServer serving both default sessions with three mid rates, then drives
 * FXPricingMessenger instances against it. Callbacks are read through RecordingListener queues and
 * latches. messenger1 receives subscribe and unsubscribe calls before connect, so the first test
 * checks that they take effect once the session logs on. messenger2 stays connected for the whole
 * class, so its tests share listener2's queues and clear or skip entries left by one another.
 */
package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the messengers as a caller does against the rates server stand-in: one on session 1 made
 * with the listener constructor, one on session 2 made with a server ID and port.
 */
public class FXPricingMessengerTest {

	/**
	 * Read from the server class so the expected bid and offer follow its spread, and kept as a
	 * double for assertEquals with a tolerance.
	 */
	private static final double HALF_SPREAD = RatesServer.HALF_SPREAD.doubleValue();

	private static RatesServer server;
	private static RecordingListener listener1 = new RecordingListener();
	private static RecordingListener listener2 = new RecordingListener();
	private static FXPricingMessenger messenger1;
	private static FXPricingMessenger messenger2;

	static class RecordingListener implements FXPricingListener {
		/**
		 * Each latch opens on the first event; later onConnect or onDisconnect calls change
		 * nothing.
		 */
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);
		final BlockingQueue<FXQuote> quotes = new LinkedBlockingQueue<FXQuote>();
		final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();

		public void onConnect() {
			connected.countDown();
		}

		public void onDisconnect() {
			disconnected.countDown();
		}

		public void onPriceUpdate(FXQuote fxQuote) {
			quotes.add(fxQuote);
		}

		public void onSubscriptionError(String currencyPair, String error) {
			// Joining pair and message lets one string comparison check both.
			errors.add(currencyPair + "|" + error);
		}

		/** The next quote for the pair within ten seconds, or null. */
		FXQuote awaitQuote(String pair) throws InterruptedException {
			// The deadline is fixed once, so the wait stays within ten seconds however many other
			// quotes are skipped. Quotes for other pairs are taken off the queue and lost to later
			// waits. For example, a GBP/USD quote at 3 s while waiting for EUR/USD is dropped, and
			// the next poll waits the remaining 7 s.
			long deadline = System.currentTimeMillis() + 10000;
			FXQuote quote;
			do {
				quote = quotes.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} while (quote != null && !quote.getCurrencyPair().equals(pair));
			return quote;
		}
	}

	@BeforeClass
	public static void startServerAndConnect() throws Exception {
		server = new RatesServer(Map.of("EUR/USD", new BigDecimal("1.1050"), "GBP/USD", new BigDecimal("1.2700"),
				"USD/JPY", new BigDecimal("150.25")));
		// The server listens before either messenger connects.
		server.start();
		messenger1 = new FXPricingMessenger(listener1);
		// These three calls come before connect. The first test expects two quotes and, because
		// the server holds no GBP/USD subscription to remove, a "Subscription does not exist"
		// error.
		messenger1.subscribe("EUR/USD");
		messenger1.subscribe("USD/JPY", 2, 3);
		messenger1.unsubscribe("GBP/USD");
		messenger1.connect();
		messenger2 = new FXPricingMessenger(listener2, FXConnectionMessenger.DEFAULT_SESSION_ID_2,
				FXConnectionMessenger.DEFAULT_PORT_2);
		messenger2.connect();
		// There is no timeout here, so class setup waits as long as the session 2 logon takes.
		while (!messenger2.isConnected()) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		// messenger1 is disconnected inside the first test, not here.
		messenger2.disconnect();
		server.stop();
	}

	private static void assertPrices(FXQuote quote, double mid, int tier, int volumeBand) {
		// The expected prices are the server's bid and offer scaled by 1.01 to the power tier +
		// volumeBand. For GBP/USD at tier 2 and band 3, the factor is 1.01^5 ≈ 1.05101 and the bid
		// (1.2700 − 0.0001) × 1.05101 ≈ 1.33468. At tier 1 and band 1 the factor is 1.0201.
		double multiple = Math.pow(1.01, tier + volumeBand);
		assertEquals(Integer.valueOf(tier), quote.getTier());
		assertEquals(Integer.valueOf(volumeBand), quote.getVolumeBand());
		// The 1e-9 tolerance absorbs double rounding of the scaled price.
		assertEquals((mid - HALF_SPREAD) * multiple, quote.getBidPrice(), 1e-9);
		assertEquals((mid + HALF_SPREAD) * multiple, quote.getOfferPrice(), 1e-9);
	}

	@Test
	public void queuedCallsAreReplayedThenDisconnectAndListenerRegisteredLater() throws Exception {
		assertTrue(listener1.connected.await(10, TimeUnit.SECONDS));
		// The one-argument subscribe is expected to mean tier 1 and band 1.
		assertPrices(listener1.awaitQuote("EUR/USD"), 1.1050, 1, 1);
		assertPrices(listener1.awaitQuote("USD/JPY"), 150.25, 2, 3);
		assertEquals("GBP/USD|Subscription request rejected. Reason provided by server: Subscription does not exist.",
				listener1.errors.poll(10, TimeUnit.SECONDS));
		messenger1.disconnect();
		assertTrue(listener1.disconnected.await(10, TimeUnit.SECONDS));

		// A messenger built without a listener, given one through registerListener before
		// subscribe and connect, must still get the connect event and quotes.
		RecordingListener later = new RecordingListener();
		FXPricingMessenger messenger = new FXPricingMessenger();
		messenger.registerListener(later);
		messenger.subscribe("EUR/USD");
		messenger.connect();
		assertTrue(later.connected.await(10, TimeUnit.SECONDS));
		assertPrices(later.awaitQuote("EUR/USD"), 1.1050, 1, 1);
		messenger.disconnect();
		assertTrue(later.disconnected.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void subscribeAtTierAndVolumeBandOnSecondServer() throws Exception {
		messenger2.subscribe("GBP/USD", 2, 3);
		assertPrices(listener2.awaitQuote("GBP/USD"), 1.2700, 2, 3);
	}

	@Test
	public void notConnectedWithoutLogon() throws Exception {
		// No session listens on DEFAULT_PORT_2 + 1. The six-second sleep leaves time for logon
		// attempts, and isConnected must stay false throughout.
		FXPricingMessenger messenger = new FXPricingMessenger(new RecordingListener(), "NO_SERVER",
				FXConnectionMessenger.DEFAULT_PORT_2 + 1);
		messenger.connect();
		Thread.sleep(6000);
		assertFalse(messenger.isConnected());
		messenger.disconnect();
	}

	@Test
	public void unsubscribeOneTierKeepsQuotesForAnother() throws Exception {
		messenger2.subscribe("EUR/USD", 1, 1);
		// RatesServer keys each session's subscriptions by pair alone, so this second request is
		// rejected there with "Already subscribed". The test still expects quotes at tier 2, band
		// 2 once tier 1 is unsubscribed.
		messenger2.subscribe("EUR/USD", 2, 2);
		assertEquals("EUR/USD|Subscription request rejected. Reason provided by server: Already subscribed to this currency pair.",
				listener2.errors.poll(10, TimeUnit.SECONDS));
		messenger2.unsubscribe("EUR/USD", 1, 1);
		// Clearing older EUR/USD quotes makes awaitQuote see only quotes sent after the
		// unsubscribe.
		listener2.quotes.removeIf(quote -> quote.getCurrencyPair().equals("EUR/USD"));
		assertPrices(listener2.awaitQuote("EUR/USD"), 1.1050, 2, 2);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unsubscribeRefusesMalformedPairOnceConnected() {
		// Pair validation still applies while connected.
		messenger2.unsubscribe("eur/usd");
	}

	@Test
	public void unknownPairGivesSubscriptionError() throws Exception {
		// XXX/YYY is not among the server's mids, so it rejects with reason '0'.
		messenger2.subscribe("XXX/YYY");
		assertEquals("XXX/YYY|Subscription request rejected. Reason provided by server: Unknown currency pair",
				listener2.errors.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void unsubscribeStopsQuotesAndRepeatIsRejected() throws Exception {
		messenger2.subscribe("USD/JPY");
		assertNotNull(listener2.awaitQuote("USD/JPY"));
		messenger2.unsubscribe("USD/JPY");
		// The second unsubscribe finds nothing to remove on the server, which answers with reason
		// '9'.
		messenger2.unsubscribe("USD/JPY");
		assertEquals("USD/JPY|Subscription request rejected. Reason provided by server: Subscription does not exist.",
				listener2.errors.poll(10, TimeUnit.SECONDS));
		listener2.quotes.removeIf(quote -> quote.getCurrencyPair().equals("USD/JPY"));
		// The server resends every live subscription once a second, so 1.5 s would show a USD/JPY
		// quote if the subscription survived.
		Thread.sleep(1500);
		assertTrue(listener2.quotes.stream().noneMatch(quote -> quote.getCurrencyPair().equals("USD/JPY")));
	}
}
