/*
 * Holds one custom cookie name and value and renders them as name=value.
 */
package torrevel.track;

public class CookieEntry {
	String name;
	String value;

	public CookieEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toCookieString() {
		return (name + "=" + value);
	}
}
