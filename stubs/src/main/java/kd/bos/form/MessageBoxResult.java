// Stand-in for the platform (kd.bos): the answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
