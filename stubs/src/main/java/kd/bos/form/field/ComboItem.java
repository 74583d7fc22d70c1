// Stand-in for the platform (kd.bos): an item of a combo: value and caption.
package kd.bos.form.field;

public class ComboItem {
    private final String value;
    private final String caption;

    public ComboItem(String value, String caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public String getCaption() {
        return caption;
    }
}
