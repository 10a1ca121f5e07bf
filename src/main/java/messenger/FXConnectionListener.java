package messenger;

/**
 * Receives the connection events of a fix session.
 */
public interface FXConnectionListener {

	void onConnect();

	void onDisconnect();
}
