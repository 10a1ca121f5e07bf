package messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.FileStoreFactory;
import quickfix.Initiator;
import quickfix.RuntimeError;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;

/**
 * Contains logic required to set up and manage the connection to a fix server.
 * 
 * 
 *
 */
class FXConnectionMessenger {

	public final static String DEFAULT_SESSION_ID_1 = "CAPLIN_FIX_RATES1";
	public final static String DEFAULT_SESSION_ID_2 = "CAPLIN_FIX_RATES2";

	public final static int DEFAULT_PORT_1 = 14045;
	public final static int DEFAULT_PORT_2 = 14046;
	/**
	 * quickfix application handling the session callbacks
	 */
	protected FXConnectionApplication app;

	/**
	 * quickfix initiator that handles necessary logic to subscribe/unsubscribe and connect to fix server
	 */
	protected Initiator initiator;

	/**
	 * quickfix session id object
	 */
	protected SessionID sessionID;

	private boolean isConnected = false;

	/**
	 * Daemon timer that waits for logon after connect; cancelled once logged on or on disconnect.
	 */
	private Timer logonTimer;

	/**
	 * Shared settings; initialiseFields appends one [SESSION] section per messenger.
	 * ReconnectInterval and HeartBtInt are in seconds.
	 */
	private final static String DEFAULT_INITIATOR_SETTINGS = "[DEFAULT]\n"
			+ "ConnectionType=initiator\n" + "ReconnectInterval=10\n"
			+ "HeartBtInt=20\n" + "DataDictionary=DataDictionary.xml\n"
			+ "FileLogPath=./log\n" + "FileStorePath=./log\n"
			+ "SocketConnectHost=localhost\n" + "StartTime=00:00:00\n"
			+ "EndTime=00:00:00\n" + "ResetOnLogon=Y\n" + "ResetOnLogout=Y\n"
			+ "ResetOnDisconnect=Y\n" + "ResetonSubscriptionError=Y\n"
			+ "BeginString=FIX.4.4\n" + "SenderCompID=FIXCLIENT\n";

	/**
	 * constructor using an already created initiator
	 */
	FXConnectionMessenger(FXConnectionListener listener, Initiator initiator) {
		

		this.initiator = initiator;

		// The given initiator is used as passed; app is built here around the listener.
		app = new FXConnectionApplication(listener);
	}

	/**
	 * serverID becomes the TargetCompID of the only session in the settings.
	 */
	public FXConnectionMessenger(FXConnectionApplication application, String serverID, int portNumber) {
		
		// Validate input arguments
		checkForNull(serverID);
		checkForNull(application);
		
		// Initialise fields
		initialiseFields(application, serverID, portNumber);
		
		// The same object the initiator was built with, so subscriptions recorded through app are
		// the ones its callbacks read.
		app = application;
	}
	
	public void connect() {
		try {

			// start returns before logon completes, so the connected flag is set later by the
			// timer.
			initiator.start();

			// Once the session has logged on, set the session to "isConnected". The timer checks
			// after five seconds and then every second until logon.
			final Timer timer = new Timer(true);
			logonTimer = timer;
			timer.schedule(new TimerTask() {
				public void run() {
					if (initiator.isLoggedOn()) {
						timer.cancel();
						isConnected = true;
						flushResidualMessages();
					}
				}
			}, 5000, 1000);
			
		} catch (RuntimeError re) {
			throw new RuntimeException("Cannot connect! Runtime error: "
					+ re.getMessage(), re);
		} catch (ConfigError ce) {
			throw new RuntimeException("Cannot connect! Config error: "
					+ ce.getMessage(), ce);
		}
	}
	
	void flushResidualMessages() {
		// Do nothing - this method is overridden to flush residual messages
	}

	public void disconnect() {
		// Cleared before stopping so calls made during shutdown are queued rather than sent.
		isConnected = false;
		if (logonTimer != null) {
			logonTimer.cancel();
		}
		initiator.stop();
	}

	/**
	 * initialise fields to connect to fix server
	 * @param fixApp
	 * @param targetCompID
	 * @param portNumber
	 */
	protected void initialiseFields(FXConnectionApplication fixApp, String targetCompID, int portNumber) {
		try {
			// For target "X" and port 14045 the appended section is TargetCompID=X,
			// EncryptMethod=0 and SocketConnectPort=14045.
			final InputStream is = new ByteArrayInputStream(
					new StringBuilder().append(DEFAULT_INITIATOR_SETTINGS)
							.append("\n[SESSION]\n")
							.append("TargetCompID=").append(targetCompID)
							.append("\n")
							.append("EncryptMethod=0\n")
							.append("SocketConnectPort=").append(portNumber)
							.append("\n").toString().getBytes());
			final SessionSettings settings = new SessionSettings(is);
			is.close();
			// Only one [SESSION] section exists, so the first section is the session.
			sessionID = settings.sectionIterator().next();

			initiator = new SocketInitiator(fixApp, new FileStoreFactory(
					settings), settings, null,
					new DefaultMessageFactory());
		} catch (IOException ie) {
			throw new RuntimeException("Error reading properties file: "
					+ ie.getMessage(), ie);
		} catch (ConfigError ce) {
			throw new RuntimeException("Error initialising socket: "
					+ ce.getMessage(), ce);
		}
	}

	protected static void checkForNull(Object o) {
		if ( o == null ) {
			throw new IllegalArgumentException("Arguments must not be null!");
		}
	}
	
	protected void checkCurrencyPair(String currencyPair) {
		// Validate input parameters
		checkForNull(currencyPair);
		// Upper case only: "EUR/USD" passes, "eur/usd" throws.
		if ( ! currencyPair.matches("[A-Z][A-Z][A-Z]/[A-Z][A-Z][A-Z]") ) {
			throw new IllegalArgumentException("currencyPair must be in the format XXX/YYY");
		}
	}
	
	protected void registerListenerWithApplication(FXConnectionListener listener) {
		app.registerListener(listener);
	}
	
	protected boolean isConnected() {
		return isConnected;
	}

}
