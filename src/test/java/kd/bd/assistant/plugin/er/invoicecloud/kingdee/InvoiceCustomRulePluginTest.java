/*
 * These tests run the custom-rule plug-in on a form of another entity and check what it stores for
 * a filter rule returned by the rule dialog. RULE opens the dialog, returns a two-row filter and
 * presses OK. The filter rows are invoiceno containing A'1, joined by OR to invoicetype matching 1
 * or 2.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class InvoiceCustomRulePluginTest {
    /** The form plug-in of another app's form (test_invoicerule), filtering test_invoice. */
    public static class RulePlugin extends InvoiceCustomRulePlugin {
        /**
         * The base plug-in passes this name to the rule dialog as entityName.
         */
        @Override
        protected String getUserDefineFieldEntityName() {
            return "test_invoice";
        }
    }

    /**
     * In the expected script, compare type 75 renders as an indexOf contains test and 73 as
     * membership in a list.
     */
    private static final String RULE = """
            {"click": "userdefineruledisplay"}, {"set": "userdefinefilter", "value": {"filterRow": [{"fieldName": "invoiceno",
             "compareType": "75", "value": [{"value": "A'1"}], "logic": "1"}, {"fieldName": "invoicetype", "compareType": "73",
             "value": [{"value": "1"}, {"value": "2"}]}]}}, {"click": "btnok"}""";

    @Test
    public void returnedRuleStoresDescriptionJsonAndScript() {
        // The quote in A'1 is escaped in the script, and the description and filter JSON go into
        // tag fields. A second rule with a 2000-character value leaves userdefinerule and js
        // empty.
        Scenario.run("{\"open\": \"test_invoicerule\", \"steps\": [" + RULE + "]}").shows(
                "showForm er_userdefinerule Modal params={showUserDefineFilterCustomParaBO={\"entityName\":\"test_invoice\"",
                "ljs_tag=(invoiceno + '').indexOf('A\\'1') >= 0 ||['1','2'].indexOf(invoicetype) >= 0 ,",
                "userdefineruledisplay=发票号码 包含 A'1 或者 发票类型 包含任一 (1,2) ,",
                "luserdefinerule_tag={\"filterRow\":[{\"baseDataIds\":[],\"compareType\":\"75\"");
        Scenario.run("{\"open\": \"test_invoicerule\", \"steps\": [" + RULE + ", " + RULE.replace("A'1", "B".repeat(2000)) + "]}")
                .shows(", userdefinerule=, js=}");
    }

    @Test
    public void unsupportedCompareTypeClearsTheRule() {
        // A second rule that adds compare type 93 on invoiceno raises the date error and clears
        // every rule field.
        Scenario.run("{\"open\": \"test_invoicerule\", \"steps\": [" + RULE + """
                , {"click": "userdefineruledisplay"}, {"set": "userdefinefilter", "value": {"filterRow": [{"fieldName": "invoiceno",
                 "compareType": "75", "value": [{"value": "B"}]}, {"fieldName": "invoiceno", "compareType": "93", "value": []}]}},
                 {"click": "btnok"}]}
                """).shows("filterValue", "[test_invoicerule] error: 开票日期设置不能包括",
                "data (changed): {ljs_tag=, ljs=, userdefineruledisplay=, luserdefineruledisplay_tag=, luserdefinerule_tag=,");
    }
}
