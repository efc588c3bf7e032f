// Stand-in of the platform's message box kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Wait, Fail
}
