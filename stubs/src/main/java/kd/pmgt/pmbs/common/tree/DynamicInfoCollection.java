// Stand-in for the base module (kd.pmgt.pmbs): a collection of rows with named columns, looked up by a column's value.
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class DynamicInfoCollection {
    private final String caption;
    private final List<String> propNames;
    private final List<InfoObject> infos = new ArrayList<>();

    public DynamicInfoCollection(String caption, String[] propNames) {
        this.caption = caption;
        this.propNames = Arrays.asList(propNames);
    }

    public void addInfo(Object[] values) {
        infos.add(new InfoObject(Arrays.copyOf(values, propNames.size())));
    }

    public boolean isEmpty() {
        return infos.isEmpty();
    }

    public Collection<InfoObject> getValues() {
        return infos;
    }

    public List<InfoObject> getAllInfoByOneProp(String prop, Object value) {
        List<InfoObject> found = new ArrayList<>();
        for (InfoObject info : infos) {
            if (Objects.equals(info.getValueByPropName(prop), value)) {
                found.add(info);
            }
        }
        return found;
    }

    public InfoObject getInfoByOneProp(String prop, Object value) {
        List<InfoObject> found = getAllInfoByOneProp(prop, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> values = new ArrayList<>();
        for (InfoObject info : infos) {
            values.add(info.getValueByPropName(prop));
        }
        return values;
    }

    public List<Object> getAllValOfOnePropByAnotherProp(String valueProp, String keyProp, Object keyValue) {
        List<Object> values = new ArrayList<>();
        for (InfoObject info : getAllInfoByOneProp(keyProp, keyValue)) {
            values.add(info.getValueByPropName(valueProp));
        }
        return values;
    }

    /** One row. */
    public class InfoObject {
        private final Object[] values;

        InfoObject(Object[] values) {
            this.values = values;
        }

        public Object getValueByPropName(String prop) {
            return values[propNames.indexOf(prop)];
        }

        public void setValueByPropName(String prop, Object value) {
            values[propNames.indexOf(prop)] = value;
        }

        public Object getValueByPropIndex(int index) {
            return values[index];
        }
    }
}
