package itom.framework.http;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one shared {@link ITOMHttpClient} a group.
 */
public final class ITOMHttpClientManager {

	private static final ITOMHttpClientManager INSTANCE = new ITOMHttpClientManager();

	private static final Logger LOGGER = Logger.getLogger(ITOMHttpClientManager.class.getName());

	/**
	 * A plain HashMap is not thread-safe, so every access goes through the synchronized methods.
	 * Clients are never removed.
	 */
	private final Map<String, ITOMHttpClient> clients = new HashMap<>();

	private ITOMHttpClientManager() {
	}

	/**
	 * @return the single instance of {@code ITOMHttpClientManager}.
	 */
	public static ITOMHttpClientManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the client for the group, unless the group already has one.
	 *
	 * @param group  the client group.
	 * @param client the client to register.
	 * @return whether the client was registered.
	 */
	public synchronized boolean registerClient(String group, ITOMHttpClient client) {
		// The first registration for a group wins; a later one returns false and leaves the kept
		// client in place.
		return clients.putIfAbsent(group, client) == null;
	}

	/**
	 * Returns the client of the group, building and keeping one on first use: a client that
	 * trusts all certificates for {@link ITOMHttpConstants#TRUST_ALL_CLIENT}, a plain one for any
	 * other group.
	 *
	 * @param group the client group.
	 * @return the client of the group.
	 */
	public synchronized ITOMHttpClient getDefaultClient(String group) {
		ITOMHttpClient client = clients.get(group);
		if (client == null) {
			ITOMHttpClientBuilder builder = ITOMHttpClientBuilder.create();
			// The constant is the receiver, so a null group is allowed and gets a plain client.
			if (ITOMHttpConstants.TRUST_ALL_CLIENT.equals(group)) {
				builder.trustAllCertificates();
			}
			client = builder.build();
			clients.put(group, client);
			LOGGER.log(Level.INFO, "ITOMHttpClientManager.getDefaultClient() :: Client created for group: {0}", group);
		}
		return client;
	}
}
