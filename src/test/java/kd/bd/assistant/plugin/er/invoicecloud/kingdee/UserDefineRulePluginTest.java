package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class UserDefineRulePluginTest {
    private static final String OPEN = """
            {"open": {"form": "er_userdefinerule", "customParams": {"showUserDefineFilterCustomParaBO":
             "{\\"entityName\\":\\"test_invoice\\",\\"filterValue\\":\\"{\\\\\\"filterRow\\\\\\":[{\\\\\\"fieldName\\\\\\":\\\\\\"invoiceno\\\\\\",\\\\\\"compareType\\\\\\":\\\\\\"75\\\\\\",\\\\\\"value\\\\\\":[{\\\\\\"value\\\\\\":\\\\\\"A\\\\\\"}]}]}\\"}"}},
             "steps": [{"set": "userdefinefilter", "value": {"filterRow": [""";

    @Test
    public void gridGetsEntityAndConditionAndOkReturnsIt() {
        Scenario.run(OPEN + """
                {"fieldName": "invoicetype", "compareType": "67", "value": [{"value": "1"}], "leftBracket": "(", "logic": "1"},
                 {"fieldName": "country.id", "compareType": "73", "value": [], "rightBracket": ")"}]}}, {"click": "btnok"}]}
                """).shows("userdefinefilter entity: test_invoice", "userdefinefilter columns: [invoiceno, invoicetype, country.id]",
                "userdefinefilter value: [invoiceno 75 [A] 0]", "returnDataToParent: {\\"desc\\":\\"(发票类型 等于专票 或者 国家 包含任一) \\"",
                "\\"baseDataIds\\":[{\\\\\\"id\\\\\\":\\\\\\"-1\\\\\\",\\\\\\"value\\\\\\":-1}]", "[er_userdefinerule] close");
    }

    @Test
    public void unknownCompareTypeKeepsDialogOpen() {
        Scenario.run(OPEN + "{\\"fieldName\\": \\"invoiceno\\", \\"compareType\\": \\"9\\", \\"value\\": []}]}}, {\\"click\\": \\"btnok\\"}]}")
                .shows("未支持的比较符类型,请重新选择").lacks("returnDataToParent", "close");
    }
}
