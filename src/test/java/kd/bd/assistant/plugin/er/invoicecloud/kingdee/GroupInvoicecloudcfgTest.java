/*
 * These tests create a group invoice-cloud config as session org 100, whose country is 7 (CN), and
 * check defaults and tax-number length checks. ROWS stops after "steps": so each caller appends
 * the array and the closing brace.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class GroupInvoicecloudcfgTest {
    private static final String ROWS = """
            {"session": {"org": 100}, "rows": {"bd_country": [{"id": 7, "number": "CN"}, {"id": 8, "number": "US"}],
              "bos_org": [{"id": 100, "number": "O1", "country": 7}]}, "open": "er_groupinvoicecloudcfg", "steps": """;

    @Test
    public void newTakesCountryOfCreateOrg() {
        // A new record takes create org 100 and that org's country 7.
        Scenario.run(ROWS + "[{\"set\": \"taxregnum\", \"value\": \"123456789012345\"}, {\"op\": \"save\"}]}")
                .shows("operation save: success", "{createorg=100, country=7, taxregnum=123456789012345");
    }

    @Test
    public void taxNumberLengthCheckedInsideCountryRange() {
        // A 3-digit tax number is refused while CN falls within the default range. With the range
        // set to US, it saves.
        Scenario.run(ROWS + """
                [{"set": "taxregnum", "value": "123"}, {"op": "save"}, {"set": "taxlenvalidrang", "value": "US"}, {"op": "save"}]}
                """).shows("tip: 企业税号长度应为10、15、17、18、20，请修改后再保存。", "operation save cancelled",
                "operation save: success");
        // Refresh does not run the length check.
        Scenario.run(ROWS + "[{\"set\": \"taxregnum\", \"value\": \"123\"}, {\"op\": \"refresh\"}]}").shows("operation refresh: success").lacks("tip:");
    }
}
