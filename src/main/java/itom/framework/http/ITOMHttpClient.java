package itom.framework.http;

import itom.framework.http.attr.NVPair;
import itom.framework.http.proxy.HttpProxy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.net.PercentCodec;
import org.apache.hc.core5.net.URIBuilder;

/**
 * ITOMHttpClient is a wrapper around {@link CloseableHttpClient} that provides
 * a simplified interface for executing HTTP requests. It supports both GET and
 * POST methods, proxy settings, cookie management, and context
 * management for ITOM requests.
 */
public final class ITOMHttpClient {

	// The underlying CloseableHttpClient instance used to execute requests.
	private final CloseableHttpClient client;
	// A flag indicating whether a proxy should be used for requests.
	private final boolean useProxy;
	// The proxy configuration used for routing requests if enabled.
	private final HttpProxy proxy;
	/**
	 * Cookie store given by the builder; it is the same store registered as the client's default,
	 * so cookies added here reach the shared default store.
	 */
	private final CookieStore cookieStore;
	// Logger for capturing and logging messages related to HTTP operations.
	private static final Logger LOGGER = Logger.getLogger(ITOMHttpClient.class.getName());

	/**
	 * Constructs an {@code ITOMHttpClient} with the specified {@link CloseableHttpClient}, proxy settings,
	 * and cookie store.
	 *
	 * @param client      the {@link CloseableHttpClient} instance used for HTTP requests.
	 * @param useProxy    whether a proxy should be used for HTTP requests.
	 * @param proxy       the proxy configuration used for routing requests if {@code useProxy} is {@code true}.
	 * @param cookieStore the cookie store used when a request carries cookies and no stored context is used.
	 *
	 * @see HttpProxy
	 * @see CloseableHttpClient
	 */
	ITOMHttpClient(CloseableHttpClient client, boolean useProxy, HttpProxy proxy, CookieStore cookieStore) {
		this.client = client;
		this.useProxy = useProxy;
		this.proxy = proxy;
		this.cookieStore = cookieStore;
	}

	/**
	 * Executes an HTTP request based on the method specified in the provided {@code ITOMHttpRequest}.
	 * It supports GET and POST methods, handles query parameters, headers, cookies, and proxy settings.
	 *
	 * @param request the {@code ITOMHttpRequest} object containing request details.
	 * @return the {@code ITOMHttpResponse} object representing the response from the server.
	 * @throws IOException if an I/O error occurs during request execution.
	 * @throws URISyntaxException if an error occurs while creating the URI.
	 * @throws IllegalArgumentException if the method specified in the request is not supported.
	 *
	 * @see ITOMHttpRequest
	 * @see ITOMHttpResponse
	 * @see HttpGet
	 * @see HttpPost
	 */
	public ITOMHttpResponse execute(final ITOMHttpRequest request) throws IOException, URISyntaxException {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null");
		}
		// A null method would make this switch throw NullPointerException, not the
		// IllegalArgumentException below.
		switch (request.getMethod()) {
		case ITOMHttpConstants.HTTP_GET -> {
			return executeGet(request, true);
		}
		case ITOMHttpConstants.HTTP_POST -> {
			return executePost(request, true);
		}
		default -> throw new IllegalArgumentException("Unsupported request method: " + request.getMethod());
		}
	}

	/**
	 * Executes an open-ended HTTP request and returns the response without consuming the response entity.
	 * This allows for more flexible handling of the response, such as streaming data.
	 * The request method is determined by the type specified in the {@code ITOMHttpRequest} object.
	 *
	 * @param request the {@code ITOMHttpRequest} object containing request details.
	 * @return an {@code ITOMHttpResponse} object representing the response from the server.
	 * @throws IOException if an I/O error occurs during request execution.
	 * @throws URISyntaxException if an error occurs while creating the URI.
	 * @throws IllegalArgumentException if the method specified in the request is not supported.
	 *
	 * @see ITOMHttpRequest
	 * @see ITOMHttpResponse
	 * @see HttpGet
	 * @see HttpPost
	 */
	public ITOMHttpResponse executeOpen(final ITOMHttpRequest request) throws IOException, URISyntaxException {
		if (request == null) {
			throw new IllegalArgumentException("Request cannot be null");
		}
		// Same dispatch as execute, but the response stays open; the caller owns it and must close
		// it to free the pooled connection.
		switch (request.getMethod()) {
		case ITOMHttpConstants.HTTP_GET -> {
			return executeGet(request, false);
		}
		case ITOMHttpConstants.HTTP_POST -> {
			return executePost(request, false);
		}
		default -> throw new IllegalArgumentException("Unsupported request method: " + request.getMethod());
		}
	}

	/**
	 * Executes an HTTP GET request with the specified parameters and headers.
	 * This method constructs a {@link HttpGet} request, sets any query parameters and headers,
	 * and handles the response based on whether the response should be fully consumed.
	 *
	 * @param request the {@code ITOMHttpRequest} object containing the request details.
	 * @param consumeResponse whether the response should be fully consumed.
	 *                        If {@code true}, the response is handled by the response handler and released.
	 *                        If {@code false}, the response is not exhausted, allowing for streaming or other processing.
	 * @return an {@code ITOMHttpResponse} object representing the response from the server.
	 * @throws IOException if an I/O error occurs during request execution.
	 * @throws URISyntaxException if an error occurs while creating the URI.
	 * @see ITOMHttpRequest
	 * @see ITOMHttpResponse
	 * @see HttpGet
	 */
	private ITOMHttpResponse executeGet(final ITOMHttpRequest request, boolean consumeResponse) throws IOException, URISyntaxException {
		URI uri = buildURIWithParams(request);
		LOGGER.log(Level.FINEST, "ITOMHttpClient.executeGet() :: Executing GET request to URI: {0}", uri);
		HttpGet getRequest = new HttpGet(uri);
		//Set headers
		Map<String, String> headers = request.getHeaders();
		// setHeader replaces any earlier header of the same name, so each map key yields exactly
		// one header.
		if (!headers.isEmpty()) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				getRequest.setHeader(header.getKey(), header.getValue());
			}
		}
		HttpClientContext localContext = getContext(request);
		if (consumeResponse) {
			// The handler reads and releases the response inside execute, so the connection
			// returns to the pool before this returns.
			return client.execute(getRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
		} else {
			// executeOpen needs an explicit target host; the response is not consumed, and leaving
			// it unclosed keeps a pool connection leased.
			CloseableHttpResponse apacheResponse = (CloseableHttpResponse) client.executeOpen(getHttpHost(uri), getRequest, localContext);
			return new ITOMHttpResponse(apacheResponse);
		}
	}

	/**
	 * Executes an HTTP POST request with the specified parameters, headers, and body content.
	 * This method constructs a {@link HttpPost} request, sets any query parameters, headers,
	 * and the request body if provided, and handles the response based on whether
	 * the response should be fully consumed or if the connection should remain open.
	 *
	 * @param request         the {@code ITOMHttpRequest} object containing the request details.
	 * @param consumeResponse whether the response should be fully consumed.
	 *                        If {@code true}, the response is handled by the response handler and released.
	 *                        If {@code false}, the response is not exhausted, allowing for streaming or other processing.
	 * @return an {@code ITOMHttpResponse} object representing the response from the server.
	 * @throws IOException        if an I/O error occurs during request execution.
	 * @throws URISyntaxException if an error occurs while creating the URI.
	 * @see ITOMHttpRequest
	 * @see ITOMHttpResponse
	 * @see HttpPost
	 */
	private ITOMHttpResponse executePost(final ITOMHttpRequest request, boolean consumeResponse) throws IOException, URISyntaxException {
		URI uri = buildURIWithParams(request);
		LOGGER.log(Level.FINEST, "ITOMHttpClient.executePost() :: Executing POST request to URI: {0}", uri);
		HttpPost postRequest = new HttpPost(uri);
		//Set headers
		Map<String, String> headers = request.getHeaders();
		if (!headers.isEmpty()) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				postRequest.setHeader(header.getKey(), header.getValue());
			}
		}
		// A null body leaves the POST without an entity rather than sending an empty one.
		HttpEntity entity = request.getBody();
		if (entity != null) {
			postRequest.setEntity(entity);
		}
		HttpClientContext localContext = getContext(request);
		if (consumeResponse) {
			return client.execute(postRequest, localContext, ITOMHttpResponseHandler.INSTANCE);
		} else {
			CloseableHttpResponse apacheResponse = (CloseableHttpResponse) client.executeOpen(getHttpHost(uri), postRequest, localContext);
			return new ITOMHttpResponse(apacheResponse);
		}
	}

	/**
	 * Merges three parameter sources in order: the query already in the URL, the raw query string,
	 * then the map. Duplicate names are all kept, not replaced.
	 */
	private URI buildURIWithParams(final ITOMHttpRequest request) throws URISyntaxException {
		//Remove any query parameters from the URL and add them to the URIBuilder
		String url = request.getUrl();
		// Only the first '?' splits; any later '?' stays in the query part.
		int queryIndex = url.indexOf('?');
		String baseUrl = (queryIndex == -1) ? url : url.substring(0, queryIndex);
		URIBuilder urlBuilder = new URIBuilder(baseUrl, request.getEncodingCharset());
		//Add query parameters from the URL to URIBuilder
		if (queryIndex != -1) {
			addQueryString(urlBuilder, url.substring(queryIndex + 1), request.getEncodingCharset());
		}
		//Add query parameters from the string to URIBuilder
		String queryString = request.getQueryString();
		if (queryString != null) {
			addQueryString(urlBuilder, queryString, request.getEncodingCharset());
		}
		//Add query parameters from the map to URIBuilder
		Map<String, String> queryParams = request.getQueryParams();
		if (!queryParams.isEmpty()) {
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				urlBuilder.addParameter(param.getKey(), param.getValue());
			}
		}
		return urlBuilder.build();
	}

	/**
	 * Adds each name=value pair of a raw query string to the builder. Limit 2 keeps '=' inside
	 * values, e.g. "a=b=c" gives name "a", value "b=c"; pairs without '=' are dropped. Both parts
	 * are decoded, as URIBuilder encodes them again.
	 */
	private void addQueryString(final URIBuilder urlBuilder, final String queryString, final Charset charset) {
		for (String param : queryString.split("&")) {
			String[] parts = param.split("=", 2);
			if (parts.length == 2) {
				urlBuilder.addParameter(PercentCodec.decode(parts[0], charset), PercentCodec.decode(parts[1], charset));
			}
		}
	}

	private HttpClientContext getContext(final ITOMHttpRequest request) {
		HttpClientContext localContext = HttpClientContext.create();
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Proxy credentials are added only when the client was built with proxy use and the proxy
		// reports itself enabled; proxy must be non-null then.
		if (useProxy && proxy.isEnabled()) {
			UsernamePasswordCredentials proxyCredentials = proxy.getProxyCredentials();
			if (proxyCredentials != null) {
				LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Setting proxy credentials for proxy: {0}",
						proxy.getProxyHost());
				credentialsProvider.setCredentials(new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()), proxyCredentials);
			}
		}
		// Set request-specific config if modified
		if (request.isDefaultConfigModified()) {
			localContext.setRequestConfig(request.getRequestConfig());
		}
		//Set auth credentials for the target host
		NVPair cred = request.getAuthCredentials();
		if (cred != null) {
			LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Setting auth credentials for target host: {0}",
					request.getTargetHost());
			final String targetHost = request.getTargetHost();
			final int port = request.getTargetPort();
			final String username = cred.getName();
			// The credential value must be non-null, or toCharArray throws.
			final char[] password = cred.getValue().toCharArray();
			final UsernamePasswordCredentials authCredentials = new UsernamePasswordCredentials(username, password);
			// The same credentials are scoped to the target host and port for each named scheme,
			// so whichever scheme the server offers can use them.
			credentialsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "Basic"), authCredentials);
			credentialsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "Digest"), authCredentials);
			credentialsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "Bearer"), authCredentials);
			// Set NTLM credentials
			String domain = null;
			String ntUsername = username;
			if (username.contains("\\")) {
				String[] parts = username.split("\\\\");
				if (parts.length == 2) {
					domain = parts[0];
					ntUsername = parts[1];
				}
			}
			NTCredentials ntcreds = new NTCredentials(ntUsername, password, targetHost, domain);
			credentialsProvider.setCredentials(new AuthScope(null, targetHost, port, null, "NTLM"), ntcreds);
		}
		localContext.setCredentialsProvider(credentialsProvider);
		String context = request.getContext();
		// A stored context supplies only its cookie store; its other state is not copied. An
		// unknown key creates a new stored context.
		if (context != null) {
			LOGGER.log(Level.FINEST, "ITOMHttpClient.getContext() :: Using stored context for request: {0}", context);
			HttpClientContext storedContext = ITOMHttpContextHolder.getInstance().getContext(context);
			localContext.setCookieStore(storedContext.getCookieStore());
		}
		List<ITOMCookie> cookies = request.getCookies();
		if (!cookies.isEmpty()) {
			CookieStore cookieStore = localContext.getCookieStore();
			// Without a stored context, cookies go into the client's shared store and so persist
			// for later requests on this client.
			if (cookieStore == null) {
				cookieStore = this.cookieStore;
			}
			for (ITOMCookie cookie : cookies) {
				cookieStore.addCookie(cookie.getCookieObject());
			}
		}
		return localContext;
	}

	/**
	 * Retrieves the {@link HttpHost} from the given {@link URI}.
	 * This method constructs an HttpHost using the scheme, host, and port from the URI.
	 *
	 * @param uri the request URI used to construct the HttpHost.
	 * @return the {@link HttpHost} object representing the target host for the request.
	 */
	private HttpHost getHttpHost(final URI uri) {
		// A URI without an explicit port gives -1, which HttpHost takes as the scheme default.
		return new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
	}

	@Deprecated
	public CloseableHttpClient getApacheClient() {
		return client;
	}

	/**
	 * Close failures are logged and swallowed, so callers cannot tell whether the pool was
	 * released.
	 */
	public void close() {
		try {
			client.close();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ITOMHttpClient.close() :: Error while closing the client", ex);
		}
	}
}
