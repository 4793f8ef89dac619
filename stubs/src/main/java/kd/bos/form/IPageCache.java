// Stand-in for the host platform: string values kept for the life of a page.
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
