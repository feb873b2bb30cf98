package itom.framework.http.proxy;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;

/**
 * The default proxy of every client builder. Its settings are the JVM's standard proxy
 * properties, read each time they are asked for: {@code http.proxyHost}, {@code http.proxyPort},
 * {@code http.proxyUser} and {@code http.proxyPassword}.
 */
public final class ITOMHttpProxy implements HttpProxy {

	private static final ITOMHttpProxy INSTANCE = new ITOMHttpProxy();

	private ITOMHttpProxy() {
	}

	/**
	 * @return the single instance of {@code ITOMHttpProxy}.
	 */
	public static ITOMHttpProxy getInstance() {
		return INSTANCE;
	}

	/**
	 * @return whether {@code http.proxyHost} is set.
	 */
	@Override
	public boolean isEnabled() {
		String host = getProxyHost();
		return host != null && !host.isEmpty();
	}

	/**
	 * @return the value of {@code http.proxyHost}.
	 */
	@Override
	public String getProxyHost() {
		// Read on every call, so a changed property takes effect on the next call without
		// rebuilding anything.
		return System.getProperty("http.proxyHost");
	}

	/**
	 * @return the value of {@code http.proxyPort}, 80 when it is not set.
	 */
	@Override
	public int getProxyPort() {
		// A non-numeric value, including a property that is set but empty, makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(System.getProperty("http.proxyPort", "80"));
	}

	/**
	 * @return the credentials of {@code http.proxyUser} and {@code http.proxyPassword}, or
	 * {@code null} when no user is set.
	 */
	@Override
	public UsernamePasswordCredentials getProxyCredentials() {
		String user = System.getProperty("http.proxyUser");
		// An empty user counts as none, so no credentials are given. A missing password becomes an
		// empty one.
		if (user == null || user.isEmpty()) {
			return null;
		}
		return new UsernamePasswordCredentials(user, System.getProperty("http.proxyPassword", "").toCharArray());
	}
}
