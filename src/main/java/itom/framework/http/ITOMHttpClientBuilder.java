/*
 * Collects client settings through chained setters, each returning the same builder; build() then
 * turns them into an Apache HttpClient with a request config, cookie handling, an optional proxy
 * route planner, a TLS strategy and a pooled connection manager, and wraps it in an
 * ITOMHttpClient. Instances come only from create(), as the constructor is private. When a group
 * name was given, build() also registers the wrapper with ITOMHttpClientManager, which the static
 * getDefaultClient methods look up by group. Setters only record values, nothing takes effect
 * until build(), and each build() call makes a new client.
 */
package itom.framework.http;

import itom.framework.http.proxy.HttpProxy;
import itom.framework.http.proxy.ITOMHttpProxy;
import itom.framework.http.proxy.ITOMProxyRoutePlanner;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.BearerSchemeFactory;
import org.apache.hc.client5.http.impl.auth.DigestSchemeFactory;
import org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.util.Timeout;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ITOMHttpClientBuilder {

	private int connectionTimeout = ITOMHttpConstants.INFINITE_TIMEOUT;
	private int responseTimeout = ITOMHttpConstants.INFINITE_TIMEOUT;
	private boolean redirectsEnabled = true;
	private int maxRedirects = 5;
	private boolean storeCookies = true;
	private String clientGroup;
	private boolean useProxy = true;
	// Defaults to the shared ITOMHttpProxy instance; the same object goes both to the route
	// planner and to the wrapper, which reads proxy credentials from it per request.
	private HttpProxy proxy = ITOMHttpProxy.getInstance();
	private boolean trustAllCertificates = false;
	private boolean ignoreHostNameVerification = false;
	private HostnameVerifier hostnameVerifier = null;
	private boolean authCachingDisabled = false;
	private boolean disableConnectionState;
	private boolean registerAllAuthSchemes = false;
	private static final Logger LOGGER = Logger.getLogger(ITOMHttpClientBuilder.class.getName());

	private ITOMHttpClientBuilder() {

	}

	// Sets connect and response timeout together, both read as milliseconds by build(); for
	// example, setTimeout(30000) gives each a 30 s limit, and there is no setter for only one of
	// them.
	public ITOMHttpClientBuilder setTimeout(int timeout) {
		connectionTimeout = timeout;
		responseTimeout = timeout;
		return this;
	}

	public ITOMHttpClientBuilder disableRedirection() {
		redirectsEnabled = false;
		return this;
	}

	public ITOMHttpClientBuilder setMaxRedirects(int maxRedirects) {
		this.maxRedirects = maxRedirects;
		return this;
	}

	public ITOMHttpClientBuilder registerAllAuthSchemes() {
		registerAllAuthSchemes = true;
		return this;
	}

	public ITOMHttpClientBuilder disableCookieManagement() {
		storeCookies = false;
		return this;
	}

	public ITOMHttpClientBuilder registerClient(String group) {
		clientGroup = group;
		return this;
	}

	public ITOMHttpClientBuilder setProxy(HttpProxy proxy) {
		this.proxy = proxy;
		return this;
	}

	// Turns off the route planner in build() and, through the useProxy flag passed to the wrapper,
	// the proxy credentials it adds per request; a proxy given by setProxy is then not used.
	public ITOMHttpClientBuilder disableProxy() {
		useProxy = false;
		return this;
	}

	public ITOMHttpClientBuilder disableAuthCaching() {
		authCachingDisabled = true;
		return this;
	}

	public ITOMHttpClientBuilder disableConnectionState() {
		disableConnectionState = true;
		return this;
	}

	public ITOMHttpClientBuilder trustAllCertificates() {
		trustAllCertificates = true;
		return this;
	}

	public ITOMHttpClientBuilder ignoreHostNameVerification() {
		ignoreHostNameVerification = true;
		return this;
	}

	public ITOMHttpClientBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
		return this;
	}

	public static ITOMHttpClientBuilder create() {
		return new ITOMHttpClientBuilder();
	}

	// Looks up the client registered under the DEFAULT_CLIENT group in ITOMHttpClientManager.
	public static ITOMHttpClient getDefaultClient() {
		return ITOMHttpClientManager.getInstance().getDefaultClient(ITOMHttpConstants.DEFAULT_CLIENT);
	}

	public static ITOMHttpClient getDefaultClient(final String group) {
		return ITOMHttpClientManager.getInstance().getDefaultClient(group);
	}

	public ITOMHttpClient build() {
		HttpClientBuilder builder = HttpClientBuilder.create();
		//Configure timeouts and redirects
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
				.setResponseTimeout(Timeout.ofMilliseconds(responseTimeout))
				.setRedirectsEnabled(redirectsEnabled)
				.setMaxRedirects(maxRedirects)
				.build();
		builder.setDefaultRequestConfig(config);
		//Configure cookie store
		if (storeCookies) {
			builder.setDefaultCookieStore(new BasicCookieStore());
		} else {
			builder.disableCookieManagement();
		}
		//Configure proxy settings
		if (useProxy) {
			builder.setRoutePlanner(new ITOMProxyRoutePlanner(proxy));
		}
		//Configure SSL/TLS settings
		PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();
		// The TLS strategy is picked by first match: trust-all, then trust store without hostname
		// verification, then a custom verifier, then the plain trust store. So a verifier given by
		// setHostnameVerifier is ignored once trustAllCertificates or ignoreHostNameVerification
		// was called.
		if (trustAllCertificates) {
			connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustAllStrategy());
		} else if (ignoreHostNameVerification) {
			connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustStoreStrategyWithoutHNV());
		} else if (hostnameVerifier != null) {
			connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTlsStrategy(hostnameVerifier));
		} else {
			connectionManagerBuilder.setTlsSocketStrategy(ITOMHttpSSLConfig.getInstance().getTrustStoreStrategy());
		}
		//Other flags
		if (authCachingDisabled) {
			builder.disableAuthCaching();
		}
		if (disableConnectionState) {
			builder.disableConnectionState();
		}
		//Set max connections
		connectionManagerBuilder.setMaxConnTotal(Integer.parseInt(System.getProperty("http.maxConnections", "3000")));
		// Pool sizes come from the system properties http.maxConnections and
		// http.maxConnectionsPerRoute, defaulting to 3000 and 300; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException, and build() fails before any client
		// exists.
		connectionManagerBuilder.setMaxConnPerRoute(Integer.parseInt(System.getProperty("http.maxConnectionsPerRoute", "300")));
		builder.setConnectionManager(connectionManagerBuilder.build());
		//Register all auth schemes
		if (registerAllAuthSchemes) {
			// Registers Basic, Digest, NTLM, Kerberos and Bearer factories as the client's scheme
			// registry; without registerAllAuthSchemes, HttpClientBuilder keeps its own default
			// registry.
			final Registry<AuthSchemeFactory> authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
					.register(StandardAuthScheme.BASIC, BasicSchemeFactory.INSTANCE)
					.register(StandardAuthScheme.DIGEST, DigestSchemeFactory.INSTANCE)
					.register(StandardAuthScheme.NTLM, NTLMSchemeFactory.INSTANCE)
					.register(StandardAuthScheme.KERBEROS, KerberosSchemeFactory.DEFAULT)
					.register(StandardAuthScheme.BEARER, BearerSchemeFactory.INSTANCE)
					.build();
			builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
		}
		//Create a cookie store for the new client
		CookieStore cookieStore = new BasicCookieStore();
		// This store replaces any default store set above and is also handed to the wrapper, so
		// cookies that a request adds without a stored context land in the store the client itself
		// uses.
		builder.setDefaultCookieStore(cookieStore);
		//Create an instance of the custom client wrapper
		final ITOMHttpClient client = new ITOMHttpClient(builder.build(), useProxy, proxy, cookieStore);

		// Registration is tried only for a non-null, non-empty group; the manager's result is only
		// logged, and the client is returned whether or not it was registered.
		if (clientGroup != null && !clientGroup.isEmpty()) {
			final boolean isClientRegistered = ITOMHttpClientManager.getInstance().registerClient(clientGroup, client);
			LOGGER.log(Level.INFO, "ITOMHttpClientBuilder.build() :: Client registered with group: {0}, isRegistered: {1}", new Object[]{clientGroup, isClientRegistered});
		}
		return client;
	}
}
