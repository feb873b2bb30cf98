/*
 * Gathers shared constants: HTTP method names matched by ITOMHttpClient's dispatch, timeout and
 * size limits, client group names, a preferred auth scheme order, header names and MIME type
 * strings.
 */
package itom.framework.http;

import static org.apache.hc.core5.http.ContentType.APPLICATION_FORM_URLENCODED;
import static org.apache.hc.core5.http.ContentType.APPLICATION_JSON;
import static org.apache.hc.core5.http.ContentType.APPLICATION_XML;
import static org.apache.hc.core5.http.ContentType.MULTIPART_FORM_DATA;
import static org.apache.hc.core5.http.ContentType.TEXT_HTML;
import static org.apache.hc.core5.http.ContentType.TEXT_PLAIN;

import java.util.Arrays;
import java.util.List;

public class ITOMHttpConstants {

	// HTTP Methods
	public static final String HTTP_GET = "GET";
	/**
	 * ITOMHttpClient.execute and executeOpen switch on these two strings; any other method name
	 * makes them throw IllegalArgumentException.
	 */
	public static final String HTTP_POST = "POST";

	// Default timeouts
	public static final int INFINITE_TIMEOUT = 0;
	/**
	 * 3 * 60 * 1000 = 180000, which is three minutes when read as milliseconds, as the builder
	 * reads its timeouts.
	 */
	public static final int DEFAULT_RESPONSE_TIMEOUT_DOWNLOAD = 3 * 60 * 1000;

	public static final int MAXIMUM_RESPONSE_CONTENT_LENGTH = 5 * 1024 * 1024;

	public static final List<String> PREFERRED_AUTH_SCHEMES = Arrays.asList("Bearer", "Digest", "Basic", "NTLM", "Kerberos");

	/**
	 * The group that ITOMHttpClientBuilder.getDefaultClient() looks up when called without an
	 * argument.
	 */
	public static final String DEFAULT_CLIENT = "default";
	public static final String TRUST_ALL_CLIENT = "trust-all";
	public static final String DOWNLOAD_MANAGER_CLIENT = "download-manager";

	public static final int MAX_REDIRECTS = 10;

	public static class Headers {

		public static final String USER_AGENT = "User-Agent";

		public static final String ACCEPT_ENCODING = "Accept-Encoding";

		public static final String ACCEPT_LANGUAGE = "Accept-Language";

		public static final String CONTENT_TYPE = "Content-Type";

		public static final String CONTENT_LENGTH = "Content-Length";

		public static final String PRAGMA = "Pragma";

		public static final String LAST_MODIFIED = "Last-Modified";
	}

	/**
	 * This nested ContentType has the same name as HttpCore's class, so the static imports above
	 * are how its constants are reached; getMimeType gives the bare type without a charset, for
	 * example "application/json".
	 */
	public static class ContentType {

		public static final String PLAIN_TEXT = TEXT_PLAIN.getMimeType();

		public static final String JSON = APPLICATION_JSON.getMimeType();

		public static final String XML = APPLICATION_XML.getMimeType();

		public static final String HTML = TEXT_HTML.getMimeType();

		public static final String FORM_URL_ENCODED = APPLICATION_FORM_URLENCODED.getMimeType();

		public static final String MULTIPART = MULTIPART_FORM_DATA.getMimeType();

	}
}
