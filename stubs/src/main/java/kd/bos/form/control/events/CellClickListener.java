// Stand-in for the platform (kd.bos): listens to grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);
    void cellDoubleClick(CellClickEvent e);
}
