package messenger;

import java.util.Date;

/**
 * Contains all the data for a given FX quote (price)
 */
public class FXQuote {
	/** Time at price would've been sent **/
	private Date timeStamp;

	/** Currency pair, should be in the format XXX/YYY **/
	private String currencyPair;

	/** Offer reference ID **/
	private String offerID;

	/** Price of offer **/
	private double offerPrice;

	/** Latest available offer quantity **/
	private double offerSize;

	/** Bid reference ID **/
	private String bidID;

	/** Price of bid **/
	private double bidPrice;

	/** Latest available bid quantity **/
	private double bidSize;
	
	/** tier in which to wrap publication **/
	private Integer tier;
	
	/** volume band in which to wrap publication **/
	private Integer volumeBand;

	/**
	 * Creates a new FXQuote object.
	 * 
	 * @param timeStamp
	 *            time at price would've been sent
	 * @param currencyPair
	 *            currency pair
	 * @param offerID
	 *            offer reference ID
	 * @param offerPrice
	 *            price of offer
	 * @param offerSize
	 *            latest available quantity on offer
	 * @param bidID
	 *            bid reference ID
	 * @param bidPrice
	 *            price of bid
	 * @param bidSize
	 *            latest available quantity on bid
	 */
	public FXQuote(Date timeStamp, String currencyPair, String offerID,
			double offerPrice, double offerSize, String bidID,
			double bidPrice, double bidSize) {
		// Throws IllegalArgumentException before any field is assigned.
		checkParameters(timeStamp, currencyPair, offerID, offerPrice,
				offerSize, bidID, bidPrice, bidSize);
		this.timeStamp = timeStamp;
		this.currencyPair = currencyPair;
		this.offerID = offerID;
		this.offerPrice = offerPrice;
		this.offerSize = offerSize;
		this.bidID = bidID;
		this.bidPrice = bidPrice;
		// tier and volumeBand are not constructor arguments and stay null until their setters are
		// called.
		this.bidSize = bidSize;
	}

	/**
	 * Return time at price would've been sent
	 * 
	 * @return time at price would've been sent
	 */
	public Date getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Returns Offer reference ID
	 * 
	 * @return Offer reference ID
	 */
	public String getOfferID() {
		return offerID;
	}

	/**
	 * returns available quantity on offer
	 * 
	 * @return available quantity on offer
	 */
	public double getOfferSize() {
		return this.offerSize;
	}

	/**
	 * Returns currency pair
	 * 
	 * @return currency pair in the format XXX/YYY
	 */
	public String getCurrencyPair() {
		return this.currencyPair;
	}

	/**
	 * Returns price of offer
	 * 
	 * @return price of offer
	 */
	public double getOfferPrice() {
		return this.offerPrice;
	}

	/**
	 * Returns Bid reference ID
	 * 
	 * @return Bid reference ID
	 */
	public String getBidID() {
		return this.bidID;
	}

	/**
	 * Returns price of bid
	 * 
	 * @return price of bid
	 */
	public double getBidPrice() {
		return this.bidPrice;
	}

	/**
	 * Returns available quantity on bid
	 * 
	 * @return available quantity on bid
	 */
	public double getBidSize() {
		return this.bidSize;
	}

	public String toString() {
		// Leaves out tier and volume band.
		return "Date: " + timeStamp + " || " + "Currency Pair: "
				+ currencyPair + " || "
				+ "OFFER: "
				+ "OfferID: " + offerID + " || "
				+ "GFA: " + offerSize + " || " + "Price:" + offerPrice + " || "
				+ "BID: " + "BidID: "
				+ bidID + " || " + "GFA: " + bidSize + " || " + "Price:"
				+ bidPrice;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FXQuote)) {
			return false;
		}
		FXQuote otherFXQuote = (FXQuote) obj;
		// Compares only bidID and offerID; quotes for different tiers of one snapshot share these
		// IDs and so compare equal despite different prices.
		return (this.bidID.equals(otherFXQuote.bidID) && this.offerID
				.equals(otherFXQuote.offerID));
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, keeping the two consistent.
		result = prime * result + ((bidID == null) ? 0 : bidID.hashCode());
		result = prime * result
				+ ((offerID == null) ? 0 : offerID.hashCode());
		return result;
	}

	private void checkParameters(Date timeStamp, String currencyPair,
			String offerID, double offerPrice, double offerSize, String bidID,
			double bidPrice, double bidSize) {
		// Validate parameters...
		// Null values
		if (timeStamp == null || currencyPair == null || offerID == null
				|| bidID == null) {
			throw new IllegalArgumentException("parameters must not be null!");
		}
		// currencyPair format
		if (!currencyPair.matches("(?i)[A-Z][A-Z][A-Z]/[A-Z][A-Z][A-Z]")) {
			throw new IllegalArgumentException(
					"currencyPair must be in the format XXX/YYY");
		}
		// All prices must be > 0
		if (offerPrice <= 0 || bidPrice <= 0) {
			throw new IllegalArgumentException(
					"offerPrice and bidPrice must be > 0!");
		}
		// All quantities must be > 0
		if (offerSize <= 0 || bidSize <= 0) {
			throw new IllegalArgumentException(
					"offerSize and bidSize must be > 0!");
		}
	}

	/** 
	 * setters and getters for the tier and volume band fields
	 */

	public void setTier(Integer tier){
		// Set by FXPricingApplication after construction; null otherwise.
		this.tier = tier;
	}
	
	public void setVolumeBand(Integer volumeband){
		this.volumeBand = volumeband;
	}
	
	public Integer getTier(){
		return this.tier;
	}
	
	public Integer getVolumeBand(){
		return this.volumeBand;
	}
	

}
