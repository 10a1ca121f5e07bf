/*
 * An anonymous listener turns every callback into a printed line, including each quote's tier and
 * volume band. main builds the messenger around that listener and calls connect, then reads
 * commands on the main thread. Each input line is split into a command word, a pair, and an
 * optional tier and volume band that both default to 1. The messenger is disconnected only after
 * the loop ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import messenger.FXPricingListener;
import messenger.FXPricingMessenger;
import messenger.FXQuote;

/**
 * Connects to the rates server, prints every callback, and takes subscribe and unsubscribe lines
 * from standard input until quit or end of input. Arguments, optional: a server ID and a port.
 */
public class PricingExample {

	public static void main(String[] args) throws Exception {
		FXPricingListener listener = new FXPricingListener() {
			public void onConnect() {
				System.out.println("connected");
			}

			public void onDisconnect() {
				System.out.println("disconnected");
			}

			public void onPriceUpdate(FXQuote fxQuote) {
				System.out.println("quote: " + fxQuote + " || tier " + fxQuote.getTier() + " || volume band "
						+ fxQuote.getVolumeBand());
			}

			public void onSubscriptionError(String currencyPair, String error) {
				System.out.println("subscription error: " + currencyPair + ": " + error);
			}
		};
		// Exactly two arguments select the server-ID-and-port constructor, and any other count
		// falls back to the listener-only one. A non-numeric port throws NumberFormatException out
		// of main before any connection is made.
		FXPricingMessenger messenger = args.length == 2
				? new FXPricingMessenger(listener, args[0], Integer.parseInt(args[1]))
				: new FXPricingMessenger(listener);
		messenger.connect();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
			String[] words = line.trim().split("\\s+");
			// A bare command word leaves pair null. The tests show subscribe(null) throwing
			// IllegalArgumentException, which the catch below prints as refused.
			String pair = words.length > 1 ? words[1] : null;
			try {
				// Tier and band are read only when exactly four words are given, so "subscribe
				// EUR/USD 2" still uses tier 1 and band 1. A non-numeric tier raises
				// NumberFormatException, a subclass of IllegalArgumentException, so it is reported
				// rather than ending the loop.
				Integer tier = words.length == 4 ? Integer.valueOf(words[2]) : 1;
				Integer volumeBand = words.length == 4 ? Integer.valueOf(words[3]) : 1;
				// Any other command word is ignored without output. An empty line splits into one
				// empty word and matches neither branch.
				if (words[0].equals("subscribe")) {
					messenger.subscribe(pair, tier, volumeBand);
				} else if (words[0].equals("unsubscribe")) {
					messenger.unsubscribe(pair, tier, volumeBand);
				}
			} catch (IllegalArgumentException e) {
				System.out.println("refused: " + line.trim() + ": " + e.getMessage());
			}
		}
		messenger.disconnect();
		System.exit(0);
	}
}
