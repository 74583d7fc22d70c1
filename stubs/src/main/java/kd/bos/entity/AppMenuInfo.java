// Stand-in for the platform (kd.bos): a menu of an application: the form it opens.
package kd.bos.entity;

public class AppMenuInfo {
    private final String formId;

    public AppMenuInfo(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
