// Stand-in for the platform (kd.bos): builds list show parameters. The int argument is the platform's show type
// (3 = modal); the last boolean marks a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType) {
        return createShowListForm(formId, isMultiSelect, showType, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(showType == 3 ? ShowType.Modal : ShowType.MainNewTabPage);
        return parameter;
    }
}
