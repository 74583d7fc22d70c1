// Stand-in for the platform (kd.bos): the buttons of a confirm.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
