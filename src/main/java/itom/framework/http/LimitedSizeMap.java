package itom.framework.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its eldest entry when one more would take it past its maximum size.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
public class LimitedSizeMap<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	/**
	 * Constructs a map of at most the given number of entries.
	 *
	 * @param maxSize the maximum number of entries.
	 */
	public LimitedSizeMap(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Called after each insert, in insertion order. With maxSize 2, adding a, b, c drops a.
		// With maxSize 0 nothing is kept.
		return size() > maxSize;
	}
}
