package itom.framework.http;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

/**
 * A cookie that a request carries to the hosts of its domain.
 */
public class ITOMCookie {

	/**
	 * getCookieObject hands out this same instance, so later changes to it are seen by whoever
	 * holds it.
	 */
	private final BasicClientCookie cookie;

	/**
	 * Constructs a cookie.
	 *
	 * @param name   the cookie name.
	 * @param value  the cookie value.
	 * @param domain the domain of the hosts that the cookie is sent to.
	 * @param path   the path that the cookie is sent for.
	 */
	public ITOMCookie(String name, String value, String domain, String path) {
		cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
	}

	/**
	 * @return the Apache {@link Cookie} of this cookie.
	 */
	public Cookie getCookieObject() {
		return cookie;
	}
}
