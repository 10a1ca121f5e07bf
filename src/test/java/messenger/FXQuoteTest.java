/*
 * Unit tests for FXQuote's constructor checks and for equality that depends only on the two quote
 * IDs.
 */
package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Date;

import org.junit.Test;

public class FXQuoteTest {

	@Test
	public void refusesNullMalformedAndNonPositiveParts() {
		Date now = new Date();
		// Each call breaks one argument of an otherwise valid quote. In turn they cover a null
		// date, a null ID, a pair without a slash, a zero price, a negative price, a zero size and
		// a negative size.
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(null, "EUR/USD", "O", 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EUR/USD", null, 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EURUSD", "O", 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EUR/USD", "O", 0, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EUR/USD", "O", 1.2, 10, "B", -1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EUR/USD", "O", 1.2, 0, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> new FXQuote(now, "EUR/USD", "O", 1.2, 10, "B", 1.1, -5));
	}

	@Test
	public void equalsAndHashCodeGoByBidAndOfferIDs() {
		FXQuote quote = new FXQuote(new Date(), "EUR/USD", "O1", 1.2, 10, "B1", 1.1, 10);
		// This quote differs in date, pair, prices and sizes, yet must be equal and share a hash
		// code because both IDs match.
		FXQuote sameIDs = new FXQuote(new Date(0), "GBP/USD", "O1", 1.5, 20, "B1", 1.4, 20);
		assertEquals(quote, sameIDs);
		assertEquals(quote.hashCode(), sameIDs.hashCode());
		// Changing either ID alone must break equality.
		assertNotEquals(quote, new FXQuote(new Date(), "EUR/USD", "O2", 1.2, 10, "B1", 1.1, 10));
		assertNotEquals(quote, new FXQuote(new Date(), "EUR/USD", "O1", 1.2, 10, "B2", 1.1, 10));
	}
}
