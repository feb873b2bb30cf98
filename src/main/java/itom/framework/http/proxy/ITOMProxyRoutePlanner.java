package itom.framework.http.proxy;

import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Routes each request through the given proxy while it is enabled, and directly otherwise.
 */
public class ITOMProxyRoutePlanner extends DefaultRoutePlanner {

	private final HttpProxy proxy;

	/**
	 * Constructs a route planner for the given proxy.
	 *
	 * @param proxy the proxy to route through while it is enabled.
	 */
	public ITOMProxyRoutePlanner(HttpProxy proxy) {
		// With a null scheme port resolver, the Apache base class uses its default one.
		super(null);
		this.proxy = proxy;
	}

	@Override
	protected HttpHost determineProxy(HttpHost target, HttpContext context) {
		// Asked for each request, so the proxy settings are read each time. Null means connect
		// directly to the target.
		return proxy.isEnabled() ? new HttpHost(proxy.getProxyHost(), proxy.getProxyPort()) : null;
	}
}
