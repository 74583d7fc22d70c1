// Stand-in for the platform (kd.bos): listens to a base-data picker about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
