package messenger;

/**
 * Receives prices and subscription errors as well as the connection events.
 */
public interface FXPricingListener extends FXConnectionListener {

	void onPriceUpdate(FXQuote fxQuote);

	void onSubscriptionError(String currencyPair, String error);
}
