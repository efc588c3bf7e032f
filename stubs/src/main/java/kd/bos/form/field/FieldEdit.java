// Stand-in of the platform's field editor: must-input and caption changes (recorded and printed).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

/**
 * Unlike the platform's editor, these setters only record and print the change; nothing updates a
 * client page.
 */
public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) view).record("mustInput", mustInput, key);
        ((FormView) view).print("mustInput " + mustInput + ": " + key);
    }

    public void setCaption(LocaleString caption) {
        ((FormView) view).record("caption", caption == null ? null : caption.getLocaleValue(), key);
        ((FormView) view).print("caption " + key + ": " + caption);
    }
}
