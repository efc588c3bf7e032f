// Stand-in of the platform's event of a base data controller: the editor (source), the origin and the filters added.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final BasedataControllerSourceEnum sourceEnum;
    private final transient List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, BasedataControllerSourceEnum sourceEnum) {
        super(source);
        this.sourceEnum = sourceEnum;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qfilters;
    }
}
