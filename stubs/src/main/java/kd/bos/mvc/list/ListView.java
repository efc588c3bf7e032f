// Stand-in of the platform's list view class: the base of kd.bos.standin.ListFormView (the source of a list's bind events).
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;

public class ListView extends FormView {
    public ListView(FormShowParameter param, FormView parent) {
        super(param, parent);
    }
}
