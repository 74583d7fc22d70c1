// Stand-in for the platform (kd.bos): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, Floating, InContainer
}
