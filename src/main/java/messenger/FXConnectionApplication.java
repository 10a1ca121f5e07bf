/*
 * Receives QuickFIX/J session callbacks for one FIX connection and relays them to an
 * FXConnectionListener. Admin messages and outgoing messages are only logged, while incoming
 * application messages go to crack, which dispatches them to the onMessage overloads that
 * subclasses define. Logon and logout are passed on as onConnect and onDisconnect. The
 * subscriptions map is shared with the messenger, which fills it and reads it by the same keys.
 */
package messenger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

import quickfix.Application;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.MessageCracker;
import quickfix.RejectLogon;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;

/**
 * representation of a fix connection application object
 *  
 *
 */
class FXConnectionApplication extends MessageCracker implements Application {
	protected FXConnectionListener listener;
	
	
	protected final Logger LOGGER = Logger.getLogger(FXConnectionApplication.class);

	/**
	 * Keys are the session ID string followed by the currency pair, and each list holds "tier
	 * volumeBand" strings.
	 */
	private Map<String,List<String>> subscriptions = new ConcurrentHashMap<String,List<String>>();
	/**
	 * return map of subscriptions
	 * @return
	 */
	public Map<String,List<String>> getSubscriptions() {
		// Returns the live map, so callers add and remove entries in place.
		return this.subscriptions;
	}

	
	FXConnectionApplication(FXConnectionListener listener) {
		// onLogon and onLogout call the listener directly, so a null here would fail later.
		if ( listener == null ) {
			throw new IllegalArgumentException("listener must not be null!");
		}
		this.listener = listener;
	}
	
	@Override
	public void fromAdmin(Message msg, SessionID sessionID)
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
			RejectLogon {
		LogMF.debug(LOGGER, "fromAdmin: message={0}, sessionID={1}", new Object[] {msg,sessionID} );
	}

	@Override
	public void fromApp(Message msg, SessionID sessionID) throws FieldNotFound,
			IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
		// A message type with no matching onMessage overload makes crack throw
		// UnsupportedMessageType, so the log line below does not run for it.
		crack(msg, sessionID);
		LogMF.debug(LOGGER, "fromApp: message={0}, sessionID={1}", new Object[] {msg,sessionID} );
	}

	@Override
	public void onCreate(SessionID sessionID) {
		LogMF.debug(LOGGER, "onCreate: message={0}, sessionID={1}", new Object[] {sessionID} );
	}

	@Override
	public void onLogon(SessionID sessionID) {
		listener.onConnect();
		LogMF.debug(LOGGER, "onLogon: message={0}, sessionID={1}", new Object[] {sessionID} );
	}

	@Override
	public void onLogout(SessionID sessionID) {
		listener.onDisconnect();
		LogMF.debug(LOGGER, "onLogout: message={0}, sessionID={1}", new Object[] {sessionID} );
	}

	@Override
	public void toAdmin(Message msg, SessionID sessionID) {
		LogMF.debug(LOGGER, "toAdmin: message={0}, sessionID={1}", new Object[] {msg,sessionID} );
	}

	@Override
	public void toApp(Message msg, SessionID sessionID) throws DoNotSend {
		LogMF.debug(LOGGER, "toApp: message={0}, sessionID={1}", new Object[] {msg,sessionID} );
	}
	
	/**
	 * method to register message listener
	 * @param listener
	 */
	public void registerListener(FXConnectionListener listener) {
		this.listener = listener;
	}

}
