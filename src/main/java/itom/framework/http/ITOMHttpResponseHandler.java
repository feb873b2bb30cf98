package itom.framework.http;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

/**
 * Builds an {@link ITOMHttpResponse} from an Apache response with its content loaded into memory,
 * so that the connection goes back to the pool.
 */
final class ITOMHttpResponseHandler implements HttpClientResponseHandler<ITOMHttpResponse> {

	/**
	 * Holds no state, so one instance serves every client and thread.
	 */
	static final ITOMHttpResponseHandler INSTANCE = new ITOMHttpResponseHandler();

	private ITOMHttpResponseHandler() {
	}

	@Override
	public ITOMHttpResponse handleResponse(ClassicHttpResponse response) throws IOException {
		// The content must be read here, because the client releases the connection once the
		// handler returns.
		return new ITOMHttpResponse(response.getCode(),
				response.getHeaders(),
				response.getVersion(),
				response.getEntity(),
				response.toString(),
				true);
	}
}
