package itom.framework.http.attr;

/**
 * A name/value pair, used for headers, query parameters, form data, multipart files and
 * credentials.
 */
public class NVPair {

	/**
	 * Both fields are final and unchecked, so a pair never changes and may hold null for either.
	 */
	private final String name;
	private final String value;

	/**
	 * Constructs a pair of the given name and value.
	 *
	 * @param name  the name.
	 * @param value the value.
	 */
	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the name of this pair.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value of this pair.
	 */
	public String getValue() {
		return value;
	}
}
