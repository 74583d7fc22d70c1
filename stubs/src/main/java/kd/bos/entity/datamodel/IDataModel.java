// Stand-in for the platform (kd.bos): the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The platform's interface has many more members, such as createNewEntryRow.
 */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void setDataChanged(boolean changed);
}
