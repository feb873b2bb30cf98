/*
 * Runs the client library against an in-process HTTP server whose handlers echo requests, set
 * cookies, redirect, stall, send oversized bodies, or issue Basic, Bearer, NTLM and proxy
 * challenges. The server starts once before all tests on a random loopback port, and its base URL
 * is kept in a static field. Each test builds requests with ITOMHttpRequest, runs them on a
 * default, grouped or freshly built client, and asserts on the status, headers or echoed text.
 * Some tests change JVM-wide state: proxy system properties, the shared context holder and the SSL
 * config singleton.
 */
package itom.framework.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import itom.framework.http.attr.NVPair;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ITOMHttpClientTest {

	/**
	 * One byte above the in-memory limit, so the large and chunked handlers send a body that
	 * execute must refuse to load but executeOpen can still stream.
	 */
	private static final int LARGE_SIZE = ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH + 1;
	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached thread pool handles exchanges concurrently, so the one-second /slow handler
		// does not block the others.
		server.setExecutor(Executors.newCachedThreadPool());
		// Echoes the request back: method and URI, Content-Type, X-Test, Cookie, then the body.
		server.createContext("/echo", exchange -> {
			exchange.getResponseHeaders().add("X-Echo-Header", "yes");
			reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ "\nContent-Type: " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "\nX-Test: " + exchange.getRequestHeaders().getFirst("X-Test")
					+ "\nCookie: " + exchange.getRequestHeaders().getFirst("Cookie")
					+ "\n\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		});
		server.createContext("/auth", exchange -> {
			// Only the exact header for user:pass passes; anything else gets the Basic challenge
			// that makes the client resend with credentials.
			if (basic("user", "pass").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 200, "welcome");
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				reply(exchange, 401, "");
			}
		});
		// Asks for a bearer token and echoes the Authorization header it got.
		server.createContext("/bearer", exchange -> {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"test\"");
			// String.valueOf turns a missing header into the text "null", which the auth-scheme
			// test expects when no bearer token is sent.
			reply(exchange, 401, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		});
		// Runs an NTLM handshake and answers with the domain and user of the final message.
		server.createContext("/ntlm", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// substring(5) drops the five-character "NTLM " prefix before decoding; with no header
			// the message is empty and falls to the challenge branch.
			byte[] message = auth == null ? new byte[0] : Base64.getDecoder().decode(auth.substring(5));
			// Only a message whose byte at index 8 is 3 is treated as the final message; shorter
			// or other messages get a challenge, a bare "NTLM" when no header came.
			if (message.length > 8 && message[8] == 3) {
				reply(exchange, 200, "domain=" + ntlmField(message, 28) + " user=" + ntlmField(message, 36));
			} else {
				// A 48-byte challenge with the Unicode and NTLM flags and no target info.
				exchange.getResponseHeaders().add("WWW-Authenticate", auth == null ? "NTLM"
						: "NTLM TlRMTVNTUAACAAAAAAAAAAAAAAABAgAAAQIDBAUGBwgAAAAAAAAAAAAAAAAAAAAA");
				reply(exchange, 401, "");
			}
		});
		server.createContext("/elsewhere", exchange -> {
			exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/ntlm");
			reply(exchange, 302, "");
		});
		server.createContext("/nocontent", exchange -> reply(exchange, 204, ""));
		// Answers as a proxy that asks for credentials, echoing the URI it was asked for.
		server.createContext("/proxied", exchange -> {
			// In the proxy test the expected credentials come from http.proxyUser and
			// http.proxyPassword; without them a 407 asks for them.
			if (basic("puser", "ppass").equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				reply(exchange, 200, exchange.getRequestURI().toString());
			} else {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				reply(exchange, 407, "");
			}
		});
		server.createContext("/setcookie", exchange -> {
			// Path=/ makes the cookie match every path on this server, so the following echo
			// request carries it.
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			reply(exchange, 200, "set");
		});
		server.createContext("/redirect", exchange -> {
			// A relative Location, resolved against the current URL, so following it lands on the
			// echo handler.
			exchange.getResponseHeaders().add("Location", "/echo");
			reply(exchange, 302, "");
		});
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(exchange, 200, "late");
		});
		server.createContext("/large", exchange -> {
			// A fixed Content-Length one byte over the limit, unlike the chunked handler below.
			exchange.sendResponseHeaders(200, LARGE_SIZE);
			exchange.getResponseBody().write(new byte[LARGE_SIZE]);
			exchange.close();
		});
		server.createContext("/chunked", exchange -> {
			// A length of 0 makes the server send a chunked body, so no size is declared up front.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[LARGE_SIZE]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// In this server API -1 means no body and 0 would mean chunked, so an empty reply must
		// pass -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private static String ntlmField(byte[] message, int position) {
		ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		// Reads a descriptor at the given position: a little-endian 2-byte length there and a
		// 4-byte offset four bytes later, then decodes that many bytes from the offset as
		// UTF-16LE. For example, length 8 and offset 72 yield four characters starting at byte 72.
		return new String(message, buffer.getInt(position + 4), buffer.getShort(position), StandardCharsets.UTF_16LE);
	}

	/**
	 * Runs the request and returns its body as text, loading the whole content.
	 */
	private static String echo(ITOMHttpClient client, ITOMHttpRequest request) throws Exception {
		return client.execute(request).getResponseAsString();
	}

	@Test
	void getMergesQueriesAndReadsTheResponse() throws Exception {
		// The expected URI traces the merge. The URL's own a=1&e=x%20y stay as given.
		// setQueryString's pairs follow, with d=p=q split at its first '=' so its value becomes
		// p%3Dq and f keeping its empty value. addQueryParam's c=3 comes last.
		ITOMHttpResponse response = ITOMHttpClientBuilder.getDefaultClient().execute(ITOMHttpRequest.create()
				.Get(base + "/echo?a=1&e=x%20y").setQueryString("b=2&d=p=q&f=").addQueryParam("c", "3").setHeader("X-Test", "hello"));
		assertEquals(200, response.getStatusCode());
		// The header is asked for in upper case, so the lookup must ignore case to find
		// X-Echo-Header.
		assertEquals("yes", response.getHeader("X-ECHO-HEADER"));
		String body = response.getResponseAsString();
		assertTrue(body.startsWith("GET /echo?a=1&e=x%20y&b=2&d=p%3Dq&f=&c=3\n"), body);
		assertTrue(body.contains("X-Test: hello\n"), body);
	}

	@Test
	void postBodiesCarryTheirContentType(@TempDir Path dir) throws Exception {
		ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
		String url = base + "/echo";
		assertTrue(echo(client, ITOMHttpRequest.create().Post(url).setJsonBody("{\"a\":1}"))
				.matches("(?s)POST.*Content-Type: application/json; charset=UTF-8\n.*\n\n\\{\"a\":1}"));
		assertTrue(echo(client, ITOMHttpRequest.create().Post(url).setXmlBody("<a/>"))
				.matches("(?s).*Content-Type: application/xml; charset=UTF-8\n.*\n\n<a/>"));
		// Form pairs are URL-encoded, so the space in "x y" becomes '+'.
		assertTrue(echo(client, ITOMHttpRequest.create().Post(url).addFormData("a", "1").addFormData("b", "x y"))
				.matches("(?s).*Content-Type: application/x-www-form-urlencoded; charset=UTF-8\n.*\n\na=1&b=x\\+y"));
		// A plain string body carries the form content type, as the assertion shows.
		assertTrue(echo(client, ITOMHttpRequest.create().Post(url).setStringBody("raw=1"))
				.matches("(?s).*Content-Type: application/x-www-form-urlencoded; charset=UTF-8\n.*\n\nraw=1"));
		Path file = Files.writeString(dir.resolve("data.txt"), "file content");
		try (FileInputStream stream = new FileInputStream(file.toFile())) {
			// A file stream goes as application/octet-stream with no charset.
			assertTrue(echo(client, ITOMHttpRequest.create().Post(url).setFileStreamEntity(stream))
					.matches("(?s).*Content-Type: application/octet-stream\n.*\n\nfile content"));
		}
		String multipart = echo(client, ITOMHttpRequest.create().Post(url)
				.addMultipartFileData(new NVPair[] {new NVPair("upload", file.toString())}, "text/plain"));
		assertTrue(multipart.matches("(?s).*Content-Type: multipart/form-data;.*name=\"upload\"; filename=\"data.txt\".*file content.*"),
				multipart);
	}

	@Test
	void executeOpenStreamsUntilTheContentIsLoaded() throws Exception {
		ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
		// executeOpen leaves the content unread so it can be streamed; try-with-resources closes
		// the response.
		try (ITOMHttpResponse response = client.executeOpen(ITOMHttpRequest.create().Post(base + "/echo").setJsonBody("streamed"))) {
			String body = new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body.endsWith("\n\nstreamed"), body);
		}
		try (ITOMHttpResponse response = client.executeOpen(ITOMHttpRequest.create().Post(base + "/echo").setJsonBody("loaded"))) {
			assertTrue(response.getResponseAsString().endsWith("\n\nloaded"));
			// Once getResponseAsString has loaded the content, the stream is no longer available
			// and getInputStream throws.
			assertThrows(IOException.class, response::getInputStream);
		}
	}

	@Test
	void targetAuthAnswersABasicChallenge() throws Exception {
		ITOMHttpResponse response = ITOMHttpClientBuilder.getDefaultClient()
				.execute(ITOMHttpRequest.create().Get(base + "/auth").setAuthCredentials("user", "pass"));
		assertEquals(200, response.getStatusCode());
		assertEquals("welcome", response.getResponseAsString());
	}

	@Test
	void authSchemesKeepTheirOwnCredentialsAndTarget() throws Exception {
		// Registers every auth scheme, so the Bearer and NTLM challenges below are answered by
		// their own schemes.
		ITOMHttpClient client = ITOMHttpClientBuilder.create().registerAllAuthSchemes().build();
		// A user and password are not a bearer token, so no Authorization header is sent and the
		// handler echoes "null".
		assertEquals("null", echo(client, ITOMHttpRequest.create().Get(base + "/bearer").setAuthCredentials("user", "pass")));
		assertEquals("domain=CORP user=alice",
				echo(client, ITOMHttpRequest.create().Get(base + "/ntlm").setAuthCredentials("CORP\\alice", "pass")));
		assertEquals(401, client.execute(ITOMHttpRequest.create().Get(base + "/elsewhere")
				.setAuthCredentials("CORP\\alice", "pass")).getStatusCode());
	}

	@Test
	void cookiesAndStoredContexts() throws Exception {
		ITOMHttpClient client = ITOMHttpClientBuilder.create().build();
		String url = base + "/echo";
		// The cookie's domain and path match this request, so it goes out as a Cookie header.
		assertTrue(echo(client, ITOMHttpRequest.create().Get(url).addCookie(new ITOMCookie("flavour", "oat", "127.0.0.1", "/")))
				.contains("Cookie: flavour=oat\n"));
		ITOMHttpContextHolder holder = ITOMHttpContextHolder.getInstance();
		// Removing the keys first makes the checks below start from empty contexts in the shared
		// holder.
		holder.removeContext("k1");
		holder.removeContext("k2");
		holder.removeContext("k3");
		// The Set-Cookie reply is stored in context k1; the next k1 request sends it back, while
		// k2 has its own store without it.
		echo(client, ITOMHttpRequest.create().Get(base + "/setcookie").setContext("k1"));
		assertTrue(echo(client, ITOMHttpRequest.create().Get(url).setContext("k1")).contains("session=abc"));
		assertFalse(echo(client, ITOMHttpRequest.create().Get(url).setContext("k2")).contains("session=abc"));
		holder.removeContext("k1");
		// After removal the k1 cookie is gone.
		assertFalse(echo(client, ITOMHttpRequest.create().Get(url).setContext("k1")).contains("session=abc"));
		// rejectCookies keeps the Set-Cookie from being stored in k3.
		echo(client, ITOMHttpRequest.create().Get(base + "/setcookie").setContext("k3").rejectCookies());
		assertFalse(echo(client, ITOMHttpRequest.create().Get(url).setContext("k3")).contains("session=abc"));
		// Requests on several threads look up and drop stored contexts at once.
		IntStream.range(0, 100000).parallel().forEach(i -> {
			holder.getContext("p" + i);
			holder.removeContext("p" + i);
		});
	}

	@Test
	void proxyPropertiesRouteAndAuthenticate() throws Exception {
		// The default proxy reads these JVM-wide properties on each call, so they point it at the
		// test server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.proxyUser", "puser");
		System.setProperty("http.proxyPassword", "ppass");
		try {
			ITOMHttpResponse proxied = ITOMHttpClientBuilder.create().build()
					.execute(ITOMHttpRequest.create().Get("http://itom-proxy-test.invalid/proxied"));
			assertEquals(200, proxied.getStatusCode());
			// Through a proxy the request line carries the absolute URI, which the handler echoes.
			assertEquals("http://itom-proxy-test.invalid/proxied", proxied.getResponseAsString());
			// With the proxy disabled the request goes straight to the server, and its line
			// carries only the path.
			assertTrue(echo(ITOMHttpClientBuilder.create().disableProxy().build(), ITOMHttpRequest.create().Get(base + "/echo"))
					.startsWith("GET /echo\n"));
		} finally {
			// Clearing in finally keeps the proxy from applying to later tests, since the
			// properties are read anew each time.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
		}
	}

	@Test
	void tlsTrustSettings(@TempDir Path dir) throws Exception {
		Path keystore = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// Draining keytool's merged output before waitFor keeps it from blocking on a full pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		https.createContext("/", exchange -> reply(exchange, 200, "secure"));
		https.start();
		try {
			ITOMHttpRequest request = ITOMHttpRequest.create().Get("https://127.0.0.1:" + https.getAddress().getPort() + "/");
			// The self-signed certificate is not in the default trust store, so the handshake
			// fails with an IOException.
			assertThrows(IOException.class, () -> ITOMHttpClientBuilder.create().build().execute(request));
			assertEquals("secure", echo(ITOMHttpClientBuilder.create().trustAllCertificates().build(), request));
			// The TRUST_ALL_CLIENT group gets a client built to trust all certificates.
			assertEquals("secure", echo(ITOMHttpClientBuilder.getDefaultClient(ITOMHttpConstants.TRUST_ALL_CLIENT), request));
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, trust.getTrustManagers(), null);
			// Sets the shared SSL config to trust exactly the generated certificate, so an
			// ordinary client built after it succeeds.
			ITOMHttpSSLConfig.getInstance().setTrustManagerSSLContext(trusting);
			assertEquals("secure", echo(ITOMHttpClientBuilder.create().build(), request));
		} finally {
			https.stop(0);
		}
	}

	@Test
	void sharedClientsByGroup() {
		assertSame(ITOMHttpClientBuilder.getDefaultClient(), ITOMHttpClientBuilder.getDefaultClient());
		// The first registration under g wins; the second build still returns a client, but the
		// group keeps the first.
		ITOMHttpClient registered = ITOMHttpClientBuilder.create().registerClient("g").build();
		ITOMHttpClient second = ITOMHttpClientBuilder.create().registerClient("g").build();
		assertSame(registered, ITOMHttpClientBuilder.getDefaultClient("g"));
		assertNotSame(second, ITOMHttpClientBuilder.getDefaultClient("g"));
	}

	@Test
	void requestConfigRedirectsAndTimeout() throws Exception {
		ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
		ITOMHttpResponse followed = client.execute(ITOMHttpRequest.create().Get(base + "/redirect"));
		assertEquals(200, followed.getStatusCode());
		assertTrue(followed.getResponseAsString().startsWith("GET /echo\n"));
		// With redirects disabled, the 302 itself is returned.
		assertEquals(302, client.execute(ITOMHttpRequest.create().Get(base + "/redirect").setRedirectsEnabled(false)).getStatusCode());
		// A 200 ms timeout expires before the handler's one-second sleep ends.
		assertThrows(IOException.class, () -> client.execute(ITOMHttpRequest.create().Get(base + "/slow").setTimeout(200)));
	}

	@Test
	void largeBodyIsRefusedInMemoryAndMissingBodyIsEmpty() throws Exception {
		ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
		ITOMHttpRequest request = ITOMHttpRequest.create().Get(base + "/large");
		// The content is one byte over the limit, so loading it into memory fails.
		assertThrows(IOException.class, () -> client.execute(request));
		try (ITOMHttpResponse response = client.executeOpen(request)) {
			// getData reports the failed load as an unchecked exception, yet the stream still
			// yields every byte.
			assertThrows(UncheckedIOException.class, response::getData);
			assertEquals(LARGE_SIZE, response.getInputStream().readAllBytes().length);
		}
		ITOMHttpRequest chunked = ITOMHttpRequest.create().Get(base + "/chunked");
		assertThrows(IOException.class, () -> client.execute(chunked));
		try (ITOMHttpResponse response = client.executeOpen(chunked)) {
			// A chunked body counts as available even without a length, but loading it still
			// fails.
			assertTrue(response.isContentAvailable());
			assertThrows(UncheckedIOException.class, response::getData);
		}
		// The 204 reply has no body, and the text comes back empty.
		assertEquals("", echo(client, ITOMHttpRequest.create().Get(base + "/nocontent")));
	}

	@Test
	void nullRequestIsRefused() {
		// A null request is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ITOMHttpClientBuilder.getDefaultClient().execute(null));
	}
}
