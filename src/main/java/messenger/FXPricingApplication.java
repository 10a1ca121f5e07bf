/*
 * Turns FIX 4.4 market data snapshots into FXQuote objects, one for each recorded tier and volume
 * band, and passes market data request rejects to the FXPricingListener as subscription errors.
 * The first two entries of a snapshot give the bid and the offer. The list stored under session ID
 * plus symbol in the shared subscriptions map decides how many quotes are sent, and each quote has
 * both prices scaled by its tier and band.
 */
package messenger;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogMF;

import quickfix.FieldNotFound;
import quickfix.IncorrectTagValue;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;
import quickfix.field.MDEntryPx;
import quickfix.field.MDEntrySize;
import quickfix.field.MDReqRejReason;
import quickfix.field.QuoteEntryID;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.fix44.MarketDataRequestReject;
import quickfix.fix44.MarketDataSnapshotFullRefresh;

/**
 * Provides application-level functionality - cracks messages received from
 * the server 
 * 
 *
 */
class FXPricingApplication extends FXConnectionApplication {

	/**
	 * Only an FXPricingListener is accepted because both onMessage methods cast the inherited
	 * listener to that type.
	 */
	FXPricingApplication(FXPricingListener listener) {
		super(listener);
	}

	public void onMessage(MarketDataSnapshotFullRefresh message, SessionID sessionID) throws FieldNotFound,
			UnsupportedMessageType, IncorrectTagValue {

		Symbol currencyPair = message.get(new Symbol());

		quickfix.fix42.MarketDataSnapshotFullRefresh.NoMDEntries group = new quickfix.fix42.MarketDataSnapshotFullRefresh.NoMDEntries();
		// Entry 1 is read as the bid and entry 2 as the offer; the group object is reused, so bid
		// fields are copied out before entry 2 is read.
		message.getGroup(1, group);
		QuoteEntryID bidID = group.get(new QuoteEntryID());
		MDEntryPx bidPx = group.get(new MDEntryPx());
		MDEntrySize bidSize = group.get(new MDEntrySize());
		message.getGroup(2, group);
		QuoteEntryID offerID = group.get(new QuoteEntryID());
		MDEntryPx offerPx = group.get(new MDEntryPx());
		MDEntrySize offerSize = group.get(new MDEntrySize());
		// now send the update back to the relevant listeners
		String key = sessionID.toString() + currencyPair.getValue();
		LogMF.warn(LOGGER, "Issuing price for key {0} where sessionid is-{1}- and cp is-{2}-", new Object[] {key,sessionID.toString(), currencyPair.getValue() });
		List<String> tvbpairs = this.getSubscriptions().get(key);
		for (String tierVolumeBand : tvbpairs) {
			// Each entry was written by the messenger as "tier volumeBand", so parts holds the two
			// numbers.
			String[] parts = tierVolumeBand.split(" ");
			Integer tier = Integer.valueOf(parts[0]);
			Integer volumeband = Integer.valueOf(parts[1]);
			// The factor is 1.01 raised to tier plus volume band: tier 1 and band 1 give 1.0201,
			// which turns a bid of 1.25 into about 1.275125. new BigDecimal(multiple) keeps the
			// exact binary value of the double, and the product is converted back to double.
			double multiple = Math.pow(1.01, tier) * Math.pow(1.01, volumeband);
			// toPlainString keeps the logged prices out of exponent notation.
			String originalbid = BigDecimal.valueOf(bidPx.getValue()).toPlainString();
			String originaloffer = BigDecimal.valueOf(offerPx.getValue()).toPlainString();
			MDEntryPx adjustedBidPx = new MDEntryPx(BigDecimal.valueOf(bidPx.getValue()).multiply(
					new BigDecimal(multiple)).doubleValue());
			MDEntryPx adjustedOfferPx = new MDEntryPx(BigDecimal.valueOf(offerPx.getValue()).multiply(
					new BigDecimal(multiple)).doubleValue());
			LogMF.warn(LOGGER, "Adjusted Bid from {0} to {1} and Offer from {2} to {3} because tier is {4} and vb is {5}", new Object[] {originalbid,BigDecimal.valueOf(adjustedBidPx.getValue()).toPlainString(),originaloffer,BigDecimal.valueOf(adjustedOfferPx.getValue()).toPlainString(), tier,volumeband});
			// Offer fields come before bid fields here to match the FXQuote constructor, which
			// throws IllegalArgumentException for a price or size that is not positive.
			FXQuote fxQuote = createFXQuoteEntry(currencyPair, bidID, adjustedBidPx,
					bidSize, offerID, adjustedOfferPx, offerSize);
			fxQuote.setTier(tier);
			fxQuote.setVolumeBand(volumeband);
			((FXPricingListener) listener).onPriceUpdate(fxQuote);
		}
	}

	public void onMessage(MarketDataRequestReject message, SessionID sessionID)
			throws FieldNotFound {
		

		// The pair reported to the listener is read from the Text field of the reject, not from a
		// Symbol field.
		String currencyPair = message.get(new Text()).getValue();
		((FXPricingListener) listener).onSubscriptionError(
				currencyPair,
				"Subscription request rejected. Reason provided by server: "
						+ getMarketDataRequestRejectReasonString(message.get(
								new MDReqRejReason()).getValue()));
	}

	private FXQuote createFXQuoteEntry(Symbol currencyPair, QuoteEntryID bidID,
			MDEntryPx bidPx, MDEntrySize bidSize, QuoteEntryID offerID,
			MDEntryPx offerPx, MDEntrySize offerSize) {
		return new FXQuote(new Date(), currencyPair.getValue(),
				offerID.getValue(), offerPx.getValue(),
				offerSize.getValue(), bidID.getValue(), bidPx
						.getValue(), bidSize.getValue()
						);
	}

	/**
	 * Maps the reject reason character to a message. For example, '1' yields the
	 * already-subscribed text, and any character other than '0', '1' or '9' yields "Unknown
	 * reason".
	 */
	private String getMarketDataRequestRejectReasonString(char reasonChar) {
		String result = null;
		switch (reasonChar) {
		case '0':
			result = "Unknown currency pair";
			break;
		case '1':
			result = "Already subscribed to this currency pair.";
			break;
		case '9':
			result = "Subscription does not exist.";
			break;
		default:
			result = "Unknown reason";
		}
		return result;
	}
}
