package messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Date;

import org.junit.Test;

public class FXQuoteTest {

	private static FXQuote quote(Date time, String pair, String offerID, double offerPrice, double offerSize,
			String bidID, double bidPrice, double bidSize) {
		return new FXQuote(time, pair, offerID, offerPrice, offerSize, bidID, bidPrice, bidSize);
	}

	@Test
	public void refusesNullMalformedAndNonPositiveParts() {
		Date now = new Date();
		assertThrows(IllegalArgumentException.class, () -> quote(null, "EUR/USD", "O", 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EUR/USD", null, 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EURUSD", "O", 1.2, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EUR/USD", "O", 0, 10, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EUR/USD", "O", 1.2, 10, "B", -1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EUR/USD", "O", 1.2, 0, "B", 1.1, 10));
		assertThrows(IllegalArgumentException.class, () -> quote(now, "EUR/USD", "O", 1.2, 10, "B", 1.1, -5));
	}

	@Test
	public void equalsAndHashCodeGoByBidAndOfferIDs() {
		FXQuote quote = quote(new Date(), "EUR/USD", "O1", 1.2, 10, "B1", 1.1, 10);
		FXQuote samePrices = quote(new Date(0), "GBP/USD", "O1", 1.5, 20, "B1", 1.4, 20);
		assertEquals(quote, samePrices);
		assertEquals(quote.hashCode(), samePrices.hashCode());
		assertNotEquals(quote, quote(new Date(), "EUR/USD", "O2", 1.2, 10, "B1", 1.1, 10));
		assertNotEquals(quote, quote(new Date(), "EUR/USD", "O1", 1.2, 10, "B2", 1.1, 10));
	}
}
