/*
 * Drives the user-defined filter rule dialog, one scripted run per test: it opens with an entity
 * name and a saved condition passed as a custom parameter, sets the filter grid to the given rows
 * and clicks OK. The tests check what the grid receives, that OK returns a description and closes,
 * and that an unsupported compare type keeps the dialog open.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Scenario;

public class UserDefineRulePluginTest {
    private static Scenario run(String rows) {
        JSONObject bo = new JSONObject();
        bo.put("entityName", "test_invoice");
        bo.put("filterValue", "{\"filterRow\":[{\"fieldName\":\"invoiceno\",\"compareType\":\"75\",\"value\":[{\"value\":\"A\"}]}]}");
        // The BO is serialized twice, so the custom parameter carries it as a JSON string rather
        // than an object.
        return Scenario.run("{\"open\": {\"form\": \"er_userdefinerule\", \"customParams\": {\"showUserDefineFilterCustomParaBO\": "
                + JSON.toJSONString(bo.toJSONString()) + "}}, \"steps\": [{\"set\": \"userdefinefilter\", \"value\": {\"filterRow\": ["
                + rows + "]}}, {\"click\": \"btnok\"}]}");
    }

    @Test
    public void gridGetsEntityAndConditionAndOkReturnsIt() {
        run("""
                {"fieldName": "invoicetype", "compareType": "67", "value": [{"value": "1"}], "leftBracket": "(", "logic": "1"},
                 {"fieldName": "country.id", "compareType": "73", "value": [], "rightBracket": ")"}""")
                .shows("userdefinefilter entity: test_invoice", "userdefinefilter columns: [invoiceno, invoicetype, country.id]",
                        "userdefinefilter value: [invoiceno 75 [A] 0]", "returnDataToParent: {\"desc\":\"(发票类型 等于专票 或者 国家 包含任一) \"",
                        "[{\\\"id\\\":\\\"-1\\\",\\\"value\\\":-1}]", "[er_userdefinerule] close");
    }

    @Test
    public void unknownCompareTypeKeepsDialogOpen() {
        // Compare type 9 is rejected with a message, and nothing is returned to the parent.
        run("{\"fieldName\": \"invoiceno\", \"compareType\": \"9\", \"value\": []}")
                .shows("未支持的比较符类型,请重新选择").lacks("returnDataToParent", "close");
    }
}
