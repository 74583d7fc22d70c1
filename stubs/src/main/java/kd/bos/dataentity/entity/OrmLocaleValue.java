// Stand-in for the platform (kd.bos): the multilingual value a loaded record holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
