/*
 * Starts a loopback HTTP server that replies with each request's method, URI, Content-Type and
 * body. It then sends that server a GET with a query parameter and header and a POST with a JSON
 * body through the shared default client, printing each status and body.
 */
import com.sun.net.httpserver.HttpServer;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.ITOMHttpResponse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends a GET and a POST to a loopback server that echoes each request back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ "\nContent-Type: " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
		try {
			ITOMHttpClient client = ITOMHttpClientBuilder.getDefaultClient();
			ITOMHttpResponse get = client.execute(ITOMHttpRequest.create().Get(url)
					.addQueryParam("q", "books")
					.setHeader("Accept", "text/plain"));
			System.out.println(get.getStatusCode() + "\n" + get.getResponseAsString() + "\n");
			ITOMHttpResponse post = client.execute(ITOMHttpRequest.create().Post(url)
					.setJsonBody("{\"name\":\"book\"}"));
			System.out.println(post.getStatusCode() + "\n" + post.getResponseAsString());
		} finally {
			// Stopping in finally frees the port even when a request throws.
			server.stop(0);
		}
	}
}
