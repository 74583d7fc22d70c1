// Stand-in for the platform (kd.bos): one property of a DynamicObjectType, read from the metadata JSON.
// kind: text, locale, long, int, decimal, boolean, date, ref, mulref, entry.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IMetadata;

public class DynamicProperty implements IMetadata {
    private final String name;
    private final int ordinal;
    private final String kind;
    private final String refEntity;
    private final String column;
    private final Object defaultValue;
    private final String from;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, int ordinal, String kind, String refEntity, String column, Object defaultValue, String from) {
        this.name = name;
        this.ordinal = ordinal;
        this.kind = kind;
        this.refEntity = refEntity;
        this.column = column == null ? name : column;
        this.defaultValue = defaultValue;
        this.from = from;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getColumn() {
        return column;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getFrom() {
        return from;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }
}
