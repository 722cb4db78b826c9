// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form;

/** Text values a page keeps between requests. */
public interface IPageCache {
	String get(String key);

	void put(String key, String value);
}
