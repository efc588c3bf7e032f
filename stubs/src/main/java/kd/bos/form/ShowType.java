// Stand-in of the platform's ways to show a form.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, Floating
}
