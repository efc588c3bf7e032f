// Stand-in of the platform's filter grid: entity and the condition (the user's state); offered columns are printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        ((FormView) view).print(key + " entity: " + entityNumber);
    }

    /**
     * Only the field names are printed here and the columns are not kept, unlike the platform's
     * grid, which offers them on the page.
     */
    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> c : filterColumns) {
            names.add(c.get("fieldName"));
        }
        ((FormView) view).print(key + " columns: " + names);
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
        ((FormView) view).print(key + " value: " + condition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }
}
