// Stand-in for the platform (kd.bos): code rules (bos_coderule records) per form and org. A number is the rule's
// prefix, the values of its fields (comma-separated paths read on the given object) and its running
// serial, zero-padded to the rule's length; the serial is kept in the rule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    private static DynamicObject rule(String formId, String orgId) {
        DynamicObject[] rules = ORM.create().load("bos_coderule", new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("org", "=", orgId)}, null);
        return rules.length == 0 ? null : rules[0];
    }

    public static boolean isExist(String formId, DynamicObject object, String orgId) {
        return rule(formId, orgId) != null;
    }

    public static synchronized String getNumber(String formId, DynamicObject object, String orgId) {
        DynamicObject rule = rule(formId, orgId);
        if (rule == null) {
            return null;
        }
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        String fields = rule.getString("fields");
        for (String path : fields == null || fields.isEmpty() ? new String[0] : fields.split(",")) {
            Object value = object.get(path.trim());
            number.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? "" : value);
        }
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        ORM.create().save(rule);
        String text = String.valueOf(serial);
        while (text.length() < rule.getInt("length")) {
            text = "0" + text;
        }
        return number.append(text).toString();
    }
}
