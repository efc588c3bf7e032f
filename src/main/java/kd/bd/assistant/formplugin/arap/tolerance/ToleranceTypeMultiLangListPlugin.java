/*
 * Replaces the text shown in the two item-name columns of the tolerance type list with the
 * current-locale caption of the chosen field. For each cell in those columns, handler functions
 * take the entity number from the row's controller or contraster and the field name from the row's
 * item column. getDisplayName then finds the matching filter field in that entity's metadata.
 * Filter fields are cached per entity number in an instance map, so rows sharing an entity reuse
 * one metadata lookup.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

/**
 * 金额容差类型列表 多语言显示
 * 
 * @Description kd.bd.assistant.formplugin.arap.tolerance.ToleranceTypeMultiLangListPlugin
 */
public class ToleranceTypeMultiLangListPlugin extends AbstractListPlugin {

    /**
     * Cache of filter fields keyed by entity number. It fills on first use and is never cleared,
     * so it lives as long as the plugin instance.
     */
    private final Map<String, List<FilterField>> entityNameForFilterFieldsMap = new HashMap<>();

    private static final String CONTROLLER = "controller";
    private static final String CONTRASTER = "contraster";
    private static final String CONTROL_ITEM = "controlitem";
    private static final String CONTRAST_ITEM = "contrastitem";
    private static final String CONTROL_ITEM_NAME = "controlitemname";
    private static final String CONTRAST_ITEM_NAME = "contrastitemname";
    private static final String NUMBER = "number";

    private static final Map<String, Function<DynamicObject, String>> ENTITY_NAME_HANDLERS = new HashMap<>();
    private static final Map<String, Function<DynamicObject, String>> FIELD_NAME_HANDLERS = new HashMap<>();

    static {
        // Both handler maps use the same two column keys, and packageData only acts when both
        // return a handler for the column being formatted.
        ENTITY_NAME_HANDLERS.put(CONTROL_ITEM_NAME, rowData -> {
            DynamicObject controller = rowData.getDynamicObject(CONTROLLER);
            return controller != null ? controller.getString(NUMBER) : null;
        });
        ENTITY_NAME_HANDLERS.put(CONTRAST_ITEM_NAME, rowData -> {
            DynamicObject contraster = rowData.getDynamicObject(CONTRASTER);
            return contraster != null ? contraster.getString(NUMBER) : null;
        });
        FIELD_NAME_HANDLERS.put(CONTROL_ITEM_NAME,
            rowData -> rowData.getString(CONTROL_ITEM));
        FIELD_NAME_HANDLERS.put(CONTRAST_ITEM_NAME,
            rowData -> rowData.getString(CONTRAST_ITEM));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        // Only column cells are handled; any other packaging source keeps the default formatting.
        if (!(source instanceof ColumnDesc)) {
            return;
        }
        ColumnDesc columnDesc = (ColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        Function<DynamicObject, String> entityNameHandler = ENTITY_NAME_HANDLERS.get(fieldKey);
        Function<DynamicObject, String> fieldNameHandler = FIELD_NAME_HANDLERS.get(fieldKey);
        if (entityNameHandler != null && fieldNameHandler != null) {
            DynamicObject rowData = e.getRowData();
            String entityName = entityNameHandler.apply(rowData);
            String entityFieldName = fieldNameHandler.apply(rowData);
            String displayName = getDisplayName(entityName, entityFieldName);
            // When no caption is found, the formatted value is left as the stored name. For
            // example, a controlitemname cell whose controller has number X and whose controlitem
            // is amount shows the caption of X's amount filter field.
            if (StringUtils.isNotEmpty(displayName)) {
                e.setFormatValue(displayName);
            }
        }
    }

    private String getDisplayName(String entityName, String entityFieldName) {
        String displayName = null;
        // A missing entity number or field name returns null, which packageData treats as nothing
        // to replace.
        if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(entityFieldName)) {
            return displayName;
        }
        List<FilterField> filterFields = entityNameForFilterFieldsMap.computeIfAbsent(entityName, k -> {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(k);
            return EntityTypeUtil.getInstance().getFilterFields(entityType);
        });
        for (FilterField field : filterFields) {
            if (entityFieldName.equals(field.getFieldName())) {
                LocaleString caption = field.getCaption();
                displayName = caption.getLocaleValue();
                break;
            }
        }

        return displayName;
    }

}
