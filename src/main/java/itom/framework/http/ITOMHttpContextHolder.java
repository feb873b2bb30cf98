package itom.framework.http;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.protocol.HttpClientContext;

public class ITOMHttpContextHolder {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static ITOMHttpContextHolder instance;

	private static final Logger LOGGER = Logger.getLogger(ITOMHttpContextHolder.class.getName());

	/**
	 * A map to hold contexts, its keys are context identifiers. This
	 * map is limited in size to prevent unlimited growth, and synchronized as requests on
	 * several threads share it.
	 */
	private final Map<String, HttpClientContext> contextMap = Collections.synchronizedMap(new LimitedSizeMap<>(500));

	/**
	 * Private constructor to prevent instantiation of this singleton class.
	 * 
	 * Ensures that the class is not instantiated directly.
	 */
	private ITOMHttpContextHolder() {
	}

	/**
	 * Returns the singleton instance of {@code ITOMHttpContextHolder}.
	 * 
	 * @return the single instance of {@code ITOMHttpContextHolder}
	 */
	public static synchronized ITOMHttpContextHolder getInstance() {
		if (instance == null) {
			instance = new ITOMHttpContextHolder();
		}
		return instance;
	}

	/**
	 * Retrieves the {@link HttpClientContext} for the specified key. If a context
	 * does not exist for the key, it creates a new one using
	 * {@link #createContext()}.
	 * 
	 * @param key the context identifier
	 * @return the {@link HttpClientContext} for the given context id, or {@code null} if the key is {@code null}
	 */
	public HttpClientContext getContext(String key) {
		// Any non-null key creates a context on first use, so a lookup also adds to the map and
		// can push out older entries.
		return key != null ? contextMap.computeIfAbsent(key, k -> createContext()) : null;
	}

	/**
	 * Creates a new {@link HttpClientContext} with a dedicated {@link BasicCookieStore}.
	 * 
	 * @return a new {@link HttpClientContext}
	 */
	private HttpClientContext createContext() {
		HttpClientContext context = HttpClientContext.create();
		// Each context gets its own cookie store, keeping cookies apart between context keys.
		context.setCookieStore(new BasicCookieStore());
		return context;
	}

	/**
	 * Removes the {@link HttpClientContext} associated with the specified key
	 * from the context holder. This method is used to clear a context when
	 * it is no longer needed.
	 * 
	 * @param key the context identifier to remove
	 */
	public void removeContext(String key) {
		// Later use of the same key starts a new context with an empty cookie store.
		contextMap.remove(key);
		LOGGER.log(Level.FINE, "ITOMHttpContextHolder.removeContext() :: Context removed for key : {0}", key);
	}

	/**
	 * Clears all contexts from the context holder. This method should be used
	 * with caution
	 */
	void clearContexts() {
		contextMap.clear();
		LOGGER.log(Level.INFO, "ITOMHttpContextHolder.clearContexts() :: All contexts have been cleared");
	}
}
