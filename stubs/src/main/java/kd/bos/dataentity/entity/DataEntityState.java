// Stand-in for the platform (kd.bos): the change flags of a DynamicObject, one per property ordinal.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    /** Whether any property has been changed by the user since the record was loaded or created. */
    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }
}
