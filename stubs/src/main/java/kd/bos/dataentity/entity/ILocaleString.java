// Stand-in for the platform (kd.bos): a multilingual text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
