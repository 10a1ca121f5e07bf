package messenger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

import quickfix.Initiator;
import quickfix.Session;
import quickfix.SessionNotFound;
import quickfix.StringField;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDUpdateType;
import quickfix.field.MarketDepth;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.fix44.MarketDataRequest;

/**
 * Messenger class that subscribes to prices and connects
 * with the fix server.
 * 
 *
 */
public class FXPricingMessenger extends FXConnectionMessenger {
	
	//HashSet used to store instances of callse to subscribe and unsubscribe that
	//are called when the class is in the process if trying to connect to a server
	//(i.e. when 'is Connected' returns false). Once the connection with the server is established,
	//the residual suscribe calls are made against the server.
	Set<String> residualSubscribes = ConcurrentHashMap.newKeySet();
	/**
	 * Sets hold "pair tier volumeBand" strings, so duplicates collapse and replay uses the tier and
	 * volume band given.
	 */
	Set<String> residualUnsubscribes = ConcurrentHashMap.newKeySet();
	
	protected final Logger LOGGER = Logger.getLogger(FXPricingMessenger.class);
	/** 
	 * constructor using an already created initiator
	 */
	FXPricingMessenger(FXPricingListener listener, Initiator initiator) {
		super(listener, initiator);
	}

	public FXPricingMessenger() {
		// Every callback is empty, so events are dropped until registerListener replaces this
		// listener.
		this(new FXPricingListener() {
			public void onSubscriptionError(String currencyPair, String error) {}
			public void onPriceUpdate(FXQuote fxQuote) {}
			public void onDisconnect() {}
			public void onConnect() {}
		});
	}
	
	public FXPricingMessenger(FXPricingListener listener) {
		this(listener, DEFAULT_SESSION_ID_1, DEFAULT_PORT_1);
	}
	
	//constructor for initiation of fx connection messeger
	public FXPricingMessenger(FXPricingListener listener, String serverID, int portNumber) {
		// The pricing application created here serves as both the initiator callback handler and
		// app.
		super(new FXPricingApplication(listener),serverID,portNumber);
	}
	
	//subscribe to currency pair
	public void subscribe(String currencyPair) {
		subscribe(currencyPair, 1,1);
	}
	
	//call to subscribe to a currency pair 
	public void subscribe(String currencyPair, Integer tier, Integer volumeBand) {
		
		// Validate input parameters
		checkCurrencyPair(currencyPair);
		
		// When not connected the pair is queued with its tier and volumeBand.
		if ( isConnected() ) {
			LogMF.warn(LOGGER, "Received subscription for session -{0}- cp -{1}- tier -{2}- and vb -{3}-", new Object[] {sessionID.toString(), currencyPair, tier,volumeBand });
			System.out.println("Subscribing to" + currencyPair);
			try {
				Map<String,List<String>> subscriptions = app.getSubscriptions();
				String key = sessionID.toString() + currencyPair;
				String value = tier.toString() + " " + volumeBand.toString();
				List<String> existingSubscriptions = subscriptions.get(key);
				if (existingSubscriptions != null){
					// Each "tier volumeBand" string appears at most once per key.
					if (!existingSubscriptions.contains(value))
						existingSubscriptions.add(value);
				}else {
					List<String> subs = new CopyOnWriteArrayList<String>();
					subs.add(value);
					subscriptions.put(key,subs);
				}
				// Sent once the tier and band are recorded, so the first snapshot finds them; a
				// request is sent even when they were already recorded for the key.
				Session.sendToTarget(createMarketDataRequest(currencyPair, SubscriptionRequestType.SNAPSHOT_UPDATES), sessionID);
				
			} catch (SessionNotFound e) {
				throw new RuntimeException("Session not found error: " + e.getMessage(), e);
			}
		}else {
			System.out.println("Adding currency pair to residual pairs");
			residualSubscribes.add(currencyPair + " " + tier + " " + volumeBand);
		}
	}
	
	void flushResidualMessages() {
		// Iterates over a copy so entries can be removed inside the loop. Subscribes replay before
		// unsubscribes, so a pair queued for both ends unsubscribed.
		for (String entry: new HashSet<String>(residualSubscribes)) {
			System.out.println("Attempting to subscribe to" + entry);
			String[] parts = entry.split(" ");
			this.subscribe(parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
			residualSubscribes.remove(entry);
		}
		for (String entry: new HashSet<String>(residualUnsubscribes)) {
			System.out.println("Attempting to unsubscribe to" + entry);
			String[] parts = entry.split(" ");
			this.unsubscribe(parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
			residualUnsubscribes.remove(entry);
		}
		
	}

	public void registerListener(FXPricingListener listener) {
		super.registerListenerWithApplication(listener);
	}
  
	public void unsubscribe(String currencyPair) {
		unsubscribe(currencyPair, 1,1);
	}
	
	public void unsubscribe(String currencyPair, Integer tier, Integer volumeBand) {
		// Checked before queueing too, so a malformed pair never reaches the replay.
		checkCurrencyPair(currencyPair);
		if (isConnected()) {
			try {
				Map<String,List<String>> subscriptions = app.getSubscriptions();
				String key = sessionID.toString() + currencyPair;
				String value = tier.toString() + " " + volumeBand.toString();
				List<String> existingSubscriptions = subscriptions.get(key);
				if (existingSubscriptions != null && existingSubscriptions.contains(value)){
					// An emptied list stays in the map under its key.
					existingSubscriptions.remove(value);
				}
				// The server unsubscribe covers the whole pair, so it is sent only once no tier
				// remains listed under the key.
				if (existingSubscriptions == null || existingSubscriptions.isEmpty()) {
					Session.sendToTarget(createMarketDataRequest(currencyPair, SubscriptionRequestType.DISABLE_PREVIOUS_SNAPSHOT_UPDATE_REQUEST), sessionID);
				}
			} catch (SessionNotFound e) {
				throw new RuntimeException("Session not found error: " + e.getMessage(), e);
			}
		} else {
			residualUnsubscribes.add(currencyPair + " " + tier + " " + volumeBand);
		}
	}
	
	private MarketDataRequest createMarketDataRequest(
			String currencyPair, char subscriptionRequestType) {
		// '1' asks for snapshot plus updates and '2' disables a previous request.
		MarketDataRequest mdReq = new MarketDataRequest( 
				new MDReqID("changeme"),
                new SubscriptionRequestType(subscriptionRequestType),
                new MarketDepth());
        // Full refreshes are what the snapshot handler expects.
        mdReq.set(new MDUpdateType(MDUpdateType.FULL_REFRESH));
        MarketDataRequest.NoRelatedSym relatedSymbols = new MarketDataRequest.NoRelatedSym();
        relatedSymbols.set(new Symbol(currencyPair));
        relatedSymbols.setField(new StringField(6215, "SP"));
        mdReq.addGroup(relatedSymbols);
        MarketDataRequest.NoMDEntryTypes mdEntryTypes = new MarketDataRequest.NoMDEntryTypes();
        mdEntryTypes.set(new MDEntryType(MDEntryType.BID));
        // Added before the type changes, so BID and OFFER become two separate entries.
        mdReq.addGroup(mdEntryTypes);
        mdEntryTypes.set(new MDEntryType(MDEntryType.OFFER));
        mdReq.addGroup(mdEntryTypes);
		return mdReq;
	}
}
