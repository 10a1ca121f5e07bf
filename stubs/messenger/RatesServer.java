/*
 * Stand-in for the FIX rates server, which cannot be had here. A QuickFIX/J SocketAcceptor with two
 * FIX.4.4 sessions (DEFAULT_SESSION_ID_1 on DEFAULT_PORT_1, DEFAULT_SESSION_ID_2 on DEFAULT_PORT_2)
 * that answers MarketDataRequests with snapshots built from the mid rates it is given, and sends
 * them again once a second for every live subscription.
 */
package messenger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import quickfix.Application;
import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.MemoryStoreFactory;
import quickfix.MessageCracker;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.UnsupportedMessageType;
import quickfix.field.MDEntryPx;
import quickfix.field.MDEntrySize;
import quickfix.field.MDEntryType;
import quickfix.field.MDReqID;
import quickfix.field.MDReqRejReason;
import quickfix.field.QuoteEntryID;
import quickfix.field.SubscriptionRequestType;
import quickfix.field.Symbol;
import quickfix.field.Text;
import quickfix.fix44.MarketDataRequest;
import quickfix.fix44.MarketDataRequestReject;
import quickfix.fix44.MarketDataSnapshotFullRefresh;

public class RatesServer extends MessageCracker implements Application {

	/** Bid is the mid less this, offer the mid plus this: a spread of 0.0002. */
	static final BigDecimal HALF_SPREAD = new BigDecimal("0.0001");

	private static final double SIZE = 1000000;

	private final Map<String, BigDecimal> mids;

	/** Per session, each subscribed pair with the MDEntryTypes its request listed. */
	private final Map<SessionID, Map<String, List<Character>>> subscriptions = new ConcurrentHashMap<>();

	private final AtomicLong lastQuoteEntryID = new AtomicLong();

	private final SocketAcceptor acceptor;

	private final Timer timer = new Timer("rates", true);

	public RatesServer(Map<String, BigDecimal> mids) throws ConfigError {
		this.mids = mids;
		SessionSettings settings = new SessionSettings();
		settings.setString("ConnectionType", "acceptor");
		settings.setString("StartTime", "00:00:00");
		settings.setString("EndTime", "00:00:00");
		settings.setString("DataDictionary", "DataDictionary.xml");
		settings.setString("SocketAcceptAddress", "localhost");
		addSession(settings, FXConnectionMessenger.DEFAULT_SESSION_ID_1, FXConnectionMessenger.DEFAULT_PORT_1);
		addSession(settings, FXConnectionMessenger.DEFAULT_SESSION_ID_2, FXConnectionMessenger.DEFAULT_PORT_2);
		acceptor = new SocketAcceptor(this, new MemoryStoreFactory(), settings, new DefaultMessageFactory());
	}

	private static void addSession(SessionSettings settings, String serverID, int port) {
		SessionID sessionID = new SessionID("FIX.4.4", serverID, "FIXCLIENT");
		settings.setLong(sessionID, "SocketAcceptPort", port);
	}

	public void start() throws ConfigError {
		acceptor.start();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				subscriptions.forEach((sessionID, pairs) -> pairs.forEach(
						(pair, entryTypes) -> sendSnapshot(sessionID, pair, entryTypes)));
			}
		}, 1000, 1000);
	}

	public void stop() {
		timer.cancel();
		acceptor.stop();
	}

	public void onMessage(MarketDataRequest request, SessionID sessionID) throws FieldNotFound {
		MarketDataRequest.NoRelatedSym symbol = new MarketDataRequest.NoRelatedSym();
		request.getGroup(1, symbol);
		String pair = symbol.get(new Symbol()).getValue();
		Map<String, List<Character>> subscribed = subscriptions.computeIfAbsent(sessionID,
				id -> new ConcurrentHashMap<>());
		if (request.getSubscriptionRequestType().getValue() == SubscriptionRequestType.DISABLE_PREVIOUS_SNAPSHOT_UPDATE_REQUEST) {
			if (subscribed.remove(pair) == null) {
				reject(sessionID, pair, '9');
			}
		} else if (!mids.containsKey(pair)) {
			reject(sessionID, pair, '0');
		} else if (subscribed.containsKey(pair)) {
			reject(sessionID, pair, '1');
		} else {
			List<Character> entryTypes = new ArrayList<>();
			MarketDataRequest.NoMDEntryTypes entryType = new MarketDataRequest.NoMDEntryTypes();
			for (int i = 1; i <= request.getGroupCount(entryType.getFieldTag()); i++) {
				request.getGroup(i, entryType);
				entryTypes.add(entryType.get(new MDEntryType()).getValue());
			}
			subscribed.put(pair, entryTypes);
			sendSnapshot(sessionID, pair, entryTypes);
		}
	}

	private void sendSnapshot(SessionID sessionID, String pair, List<Character> entryTypes) {
		MarketDataSnapshotFullRefresh snapshot = new MarketDataSnapshotFullRefresh();
		snapshot.set(new Symbol(pair));
		for (char type : entryTypes) {
			MarketDataSnapshotFullRefresh.NoMDEntries entry = new MarketDataSnapshotFullRefresh.NoMDEntries();
			entry.set(new MDEntryType(type));
			BigDecimal price = type == MDEntryType.BID ? mids.get(pair).subtract(HALF_SPREAD)
					: mids.get(pair).add(HALF_SPREAD);
			entry.set(new MDEntryPx(price.doubleValue()));
			entry.set(new MDEntrySize(SIZE));
			entry.set(new QuoteEntryID(String.valueOf(lastQuoteEntryID.incrementAndGet())));
			snapshot.addGroup(entry);
		}
		send(snapshot, sessionID);
	}

	private void reject(SessionID sessionID, String pair, char reason) {
		MarketDataRequestReject reject = new MarketDataRequestReject(new MDReqID("changeme"));
		reject.set(new MDReqRejReason(reason));
		reject.set(new Text(pair));
		send(reject, sessionID);
	}

	private void send(Message message, SessionID sessionID) {
		try {
			Session.sendToTarget(message, sessionID);
		} catch (SessionNotFound e) {
			throw new RuntimeException("Session not found error: " + e.getMessage(), e);
		}
	}

	public void onCreate(SessionID sessionID) {
	}

	public void onLogon(SessionID sessionID) {
	}

	public void onLogout(SessionID sessionID) {
		subscriptions.remove(sessionID);
	}

	public void toAdmin(Message message, SessionID sessionID) {
	}

	public void fromAdmin(Message message, SessionID sessionID) {
	}

	public void toApp(Message message, SessionID sessionID) {
	}

	public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectTagValue,
			UnsupportedMessageType {
		crack(message, sessionID);
	}

	/** Arguments: PAIR=MID ..., for instance EUR/USD=1.1050 GBP/USD=1.2700. */
	public static void main(String[] args) throws Exception {
		Map<String, BigDecimal> mids = new LinkedHashMap<>();
		for (String arg : args) {
			String[] pairAndMid = arg.split("=");
			mids.put(pairAndMid[0], new BigDecimal(pairAndMid[1]));
		}
		new RatesServer(mids).start();
		System.out.println("Rates server stand-in serving " + mids.keySet() + " on ports "
				+ FXConnectionMessenger.DEFAULT_PORT_1 + " and " + FXConnectionMessenger.DEFAULT_PORT_2);
		Thread.currentThread().join();
	}
}
