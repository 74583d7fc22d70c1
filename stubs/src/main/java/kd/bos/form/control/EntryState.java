// Stand-in for the platform (kd.bos): the state of a grid: its selected rows.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
