// Stand-in for the platform (kd.bos): the cache of one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
}
