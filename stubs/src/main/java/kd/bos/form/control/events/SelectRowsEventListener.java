// Stand-in for the platform (kd.bos): listens to grid row selection.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

}
