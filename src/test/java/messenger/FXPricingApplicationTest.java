/*
 * Checks the pricing layer without any server. It first checks that the messenger's entry points
 * refuse a lowercase pair and null arguments. It then feeds MarketDataRequestReject messages
 * straight into FXPricingApplication.fromApp and checks what reaches the listener. Errors are
 * recorded by FXPricingMessengerTest's RecordingListener as "pair|message".
 */
package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

import quickfix.SessionID;
import quickfix.field.MDReqID;
import quickfix.field.MDReqRejReason;
import quickfix.field.Text;
import quickfix.fix44.MarketDataRequestReject;

public class FXPricingApplicationTest {

	/**
	 * Every reason text the application reports starts with this prefix.
	 */
	private static final String PREFIX = "Subscription request rejected. Reason provided by server: ";

	@Test
	public void messengerRefusesMalformedPairAndNullArguments() {
		// The lowercase pair is refused on a messenger that never connected, so the check happens
		// before any session exists.
		assertThrows(IllegalArgumentException.class, () -> new FXPricingMessenger().subscribe("eur/usd"));
		assertThrows(IllegalArgumentException.class, () -> new FXPricingMessenger().subscribe(null));
		assertThrows(IllegalArgumentException.class, () -> new FXPricingMessenger(null));
		assertThrows(IllegalArgumentException.class,
				() -> new FXPricingMessenger(new FXPricingMessengerTest.RecordingListener(), null, 1));
	}

	@Test
	public void rejectReachesListenerWithReason() throws Exception {
		FXPricingMessengerTest.RecordingListener listener = new FXPricingMessengerTest.RecordingListener();
		FXPricingApplication app = new FXPricingApplication(listener);
		SessionID sessionID = new SessionID("FIX.4.4", "FIXCLIENT", "SERVER");
		// Reasons '0', '1' and '9' each have their own text, while '5' is expected to fall back to
		// "Unknown reason". The expected list follows this loop order.
		for (char reason : new char[] {'0', '1', '9', '5'}) {
			MarketDataRequestReject reject = new MarketDataRequestReject(new MDReqID("1"));
			// The pair travels in the Text field, and the expected "EUR/USD|" entries show the
			// listener's currency pair is read from it.
			reject.set(new Text("EUR/USD"));
			reject.set(new MDReqRejReason(reason));
			app.fromApp(reject, sessionID);
		}
		// The assertion does not wait. It relies on each fromApp call delivering its error before
		// returning.
		assertEquals(List.of(
				"EUR/USD|" + PREFIX + "Unknown currency pair",
				"EUR/USD|" + PREFIX + "Already subscribed to this currency pair.",
				"EUR/USD|" + PREFIX + "Subscription does not exist.",
				"EUR/USD|" + PREFIX + "Unknown reason"), List.copyOf(listener.errors));
	}
}
