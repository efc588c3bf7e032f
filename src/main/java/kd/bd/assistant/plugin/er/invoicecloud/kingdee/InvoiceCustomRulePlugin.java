/*
 * Opens a modal rule editor for a custom filter on a form, then turns the filter it returns into a
 * JavaScript boolean expression and stores both across a set of model fields. A click on the
 * display text field builds a parameter object and shows the editor page with a close callback.
 * That object holds the entity chosen by the subclass, that entity's field names as narrowed by
 * getFilterFields, and the saved filter JSON. When the editor closes, closedCallBack parses the
 * returned JSON and calls translateFilterToJs. It then writes full values to the _tag fields and
 * cut-down copies to the others. The shared action id links the two halves.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.constant.CompareTypeEnum;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses only choose the entity whose fields the rule may filter on, and may narrow its field
 * list.
 */
public abstract class InvoiceCustomRulePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only this key is registered, but click still checks the key because the handler receives
        // the TextEdit source itself.
        this.addClickListeners(new String[]{"userdefineruledisplay"});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof TextEdit) {
            TextEdit userDefine = (TextEdit) source;
            String key = userDefine.getKey();
            if(StringUtils.equals(key,"userdefineruledisplay")) {
                Map<String, Object> customParam = new HashMap<>();
                ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
                //设置过滤条件的实体 初始化可选的过滤字段
                String entityName = getUserDefineFieldEntityName();
                // Fails before the metadata lookup, which needs a real entity name.
                if(StringUtils.isBlank(entityName)) {
                    throw new IllegalArgumentException("Entity name can't be empty.");
                }
                param.setEntityName(entityName);

                //设置自定义过滤条件初始json
                param.setFilterValue((String)getModel().getValue("luserdefinerule_tag"));
                // The entity's field keys become the candidate filter fields; they are copied into
                // a new list so getFilterFields may change it.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getEntityName());
                List<String> fields = new ArrayList<>(entityType.getAllFields().keySet());
                param.setFields(getFilterFields(fields));
                // The whole parameter object travels as one JSON string under this key, which the
                // editor page has to read.
                customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
                // This action id must match the one closedCallBack checks, or the result is
                // ignored.
                CloseCallBack callBack = new CloseCallBack(this, "showUserDefineRule");
                ExpenseItemUtils.showPage("er_userdefinerule", ShowType.Modal, this, callBack, customParam);
            }
        }
    }

    /**
     * Must not return blank, or click throws.
     */
    protected abstract String getUserDefineFieldEntityName();

    /**
     * Hook for subclasses; the default keeps every field of the entity.
     */
    protected List<String> getFilterFields(List<String> fields) {
        return fields;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if(StringUtils.equals(actionId, "showUserDefineRule")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data leaves all fields as they were.
            if(returnData != null) {
                UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(), UserDefineFilterReturnBO.class);
                FilterCondition filterCondition = SerializationUtils.fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
                String js = this.translateFilterToJs(filterCondition);
                this.getModel().setValue("ljs_tag", js);
                // ljs_tag keeps the full script and ljs only its first 255 characters, so a
                // 300-character script loses its last 45 there.
                this.getModel().setValue("ljs", StringUtils.left(js, 255));
                // A blank script arises when every row is skipped or an unsupported compare type
                // stops translation; then every rule field is cleared, so no stale rule stays next
                // to an empty script.
                if(filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)) {
                    this.getModel().setValue("luserdefineruledisplay_tag", "");
                    this.getModel().setValue("luserdefinerule_tag", "");
                    this.getModel().setValue("luserdefineruledisplay", "");
                    this.getModel().setValue("luserdefinerule", "");
                    this.getModel().setValue("userdefineruledisplay", "");
                    this.getModel().setValue("userdefinerule", "");
                    this.getModel().setValue("js", "");
                } else {
                    String filterConJson = returnBO.getFilterConJson();
                    String desc = returnBO.getDesc();
                    // The description is kept three ways: up to 2000 characters here, the full
                    // text in the _tag field, and up to 255 in the l-prefixed field.
                    this.getModel().setValue("userdefineruledisplay", StringUtils.left(desc, 2000));
                    this.getModel().setValue("luserdefineruledisplay_tag", desc);
                    this.getModel().setValue("luserdefinerule_tag", filterConJson);
                    this.getModel().setValue("luserdefineruledisplay", StringUtils.left(desc, 255));
                    this.getModel().setValue("luserdefinerule", StringUtils.left(filterConJson, 255));
                    // The untagged rule and script fields are written only when the JSON is under
                    // 2000 characters. Longer rules stay only in the _tag fields, and the untagged
                    // fields are cleared.
                    if (filterConJson != null && filterConJson.length() < 2000) {
                        this.getModel().setValue("userdefinerule", filterConJson);
                        this.getModel().setValue("js", js);
                    } else {
                        this.getModel().setValue("userdefinerule", "");
                        this.getModel().setValue("js", "");
                    }
                }
            }
        }
    }

    /**
     * Rows are read in order, and rows whose compare type containById rejects add nothing. Each
     * kept row appends its left bracket, the enum's script for the field and its quoted values,
     * its right bracket, a space and a logic symbol.
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for(SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
        	// An unsupported type shows an error and empties the builder before stopping, so the
        	// result is blank even if earlier rows were fine.
        	if (CompareTypeEnum.isNotSupportType(compareType)) {
        		this.getView().showErrorNotification(ResManager.loadKDString("\u5f00\u7968\u65e5\u671f\u8bbe\u7f6e\u4e0d\u80fd\u5305\u62ec\u201c\u672c\u5468\u3001\u4e0a\u5468\u3001\u4e0b\u5468\u3001\u672c\u6708\u3001\u4e0a\u6708\u3001\u4e0b\u6708\u3001\u8fc7\u53bb\u4e09\u4e2a\u6708\u3001\u672a\u6765\u4e09\u4e2a\u6708\u3001\u672c\u5b63\u5ea6\u3001\u4e0a\u5b63\u5ea6\u3001\u4e0b\u5b63\u5ea6\u201d\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u91cd\u65b0\u8bbe\u7f6e\u53d1\u7968\u62b5\u6263\u6761\u4ef6\u3002", "InvoiceCustomRulePlugin_2", "bd-assistant-formplugin"));
        		jsExpressSb.setLength(0);
        		break;
        	}
        	
            if(CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";

                List<FilterValue> values = filterRow.getValue();
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                // For base-data fields such as "org.id" that have selected ids, ".id" is dropped
                // and the ids stand in for the plain values, giving the field "org".
                if (varName.endsWith(".id") && CollectionUtils.isNotEmpty(baseDataIds)) {
                    varName = varName.replace(".id", "");
                    values = baseDataIds;
                }
                // One value gives one quoted literal; several are joined with commas, so values 1
                // and 2 give '1','2'.
                if(values.size() == 1) {
                    value = toJsStringLiteral(values.get(0).getValue());
                } else {
                    value = values.stream().map(val -> toJsStringLiteral(val.getValue())).collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);
                String logic = filterRow.getLogic(); //1为或，其余为与
                String logicSymbol = logic.equals("1") ? "||" : "&& ";
                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if(jsExpressSb.length() > 0) { //最后一个默认带与或或
            // Cuts the last three characters, meant to drop the trailing logic symbol: "(a) ||"
            // becomes "(a)", while "(a) && " becomes "(a) " and keeps a trailing space.
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length()-3);
        }
        return jsExpress;
    }

    /**
     * Wraps the value's text in single quotes and escapes anything that could end the literal or
     * break the line. Backslash and both quote marks get a backslash, so O'Neil becomes 'O\'Neil'.
     */
    private static String toJsStringLiteral(Object value) {
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length() + 2).append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
