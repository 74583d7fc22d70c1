// Stand-in for the platform (kd.bos): a common-filter column: its field, combo items and default value.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends Control {
    private FilterField filterField;
    private List<ComboItem> comboItems;
    private String defaultValue;

    public FilterField getFilterField() {
        return filterField;
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
