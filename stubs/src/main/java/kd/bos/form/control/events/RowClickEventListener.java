// Stand-in for the platform (kd.bos): listens to grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

}
