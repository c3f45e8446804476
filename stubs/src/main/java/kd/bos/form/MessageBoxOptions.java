// Stands in for the platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
