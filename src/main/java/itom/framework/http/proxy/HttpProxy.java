package itom.framework.http.proxy;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;

/**
 * The proxy through which a client routes its requests while the proxy is enabled.
 */
public interface HttpProxy {

	/**
	 * @return whether requests are to go through this proxy.
	 */
	boolean isEnabled();

	/**
	 * @return the host name of the proxy.
	 */
	String getProxyHost();

	/**
	 * @return the port of the proxy.
	 */
	int getProxyPort();

	/**
	 * @return the credentials the proxy asks for, or {@code null} when it needs none.
	 */
	UsernamePasswordCredentials getProxyCredentials();
}
