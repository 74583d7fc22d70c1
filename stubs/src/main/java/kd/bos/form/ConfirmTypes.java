// Stand-in for the platform (kd.bos): the kinds of confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
