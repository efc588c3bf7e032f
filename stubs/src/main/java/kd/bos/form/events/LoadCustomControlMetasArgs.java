// Stand-in of the platform's event to add control metadata: the show parameter (null when the form
// was opened without parameters) and the items the plug-ins add.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object param;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object param) {
        super(param == null ? new Object() : param);
        this.param = param;
    }

    @Override
    public Object getSource() {
        return param;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
