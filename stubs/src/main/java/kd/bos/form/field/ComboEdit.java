// Stand-in of the platform's combo editor: the items offered (recorded and printed).
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        ((FormView) view).record("comboItems", items, key);
        ((FormView) view).print("comboItems " + key + ": " + items);
    }
}
