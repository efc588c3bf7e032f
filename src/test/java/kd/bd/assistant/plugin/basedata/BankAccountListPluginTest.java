/*
 * Checks the bank account list and F7 in three ways. Internal accounts are hidden by an org's am
 * parameter, a preset company filter is rewritten for shared base data, and virtual accounts are
 * hidden for bills named in a parameter.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BankAccountListPluginTest {
    @Test
    public void internalAccountsHiddenForOrgsWhoseAmParameterHidesThem() {
        // Searching with no use org, or with both orgs, lists A2 and A3 but not A1, because org
        // 100 sets isshowinternalaccount false and A1 is its internal account.
        for (String useOrgs : new String[] { "\"\"", "\"100\", \"101\"" }) {
            String shown = shownAfterSearch(useOrgs);
            assertTrue(shown, shown.contains("rows: 2") && !shown.contains("A1"));
        }
        // Org 101 has no such parameter, so A3 alone is listed.
        assertTrue(shownAfterSearch("\"101\"").contains("rows: 1"));
    }

    /** The list's lines from a use-org search on: A1 and A3 are internal accounts, of orgs 100 and 101. */
    private static String shownAfterSearch(String useOrgs) {
        String s = """
                {"settings": {"params": {"am": {"100": {"isshowinternalaccount": false}}},
                  "permissions": {"users": {"1": {"orgs": [100, 101], "items": {"bd_accountbanks": ["47150e89000000ac"]}}}}},
                 "rows": {"bos_org": [{"id": 100, "enable": true, "fisbankroll": true}, {"id": 101, "enable": true, "fisbankroll": true}],
                  "bd_accountbanks": [{"id": 10, "number": "A1", "company": 100, "useorg": 100, "finorgtype": "1"}, {"id": 11, "number": "A2", "company": 100, "useorg": 100},
                   {"id": 12, "number": "A3", "company": 101, "useorg": 101, "finorgtype": "1"}]},
                 "open": {"form": "bos_list", "entity": "bd_accountbanks"}, "steps": [{"search": {"FieldName": ["useorg.id"], "Value": [%s]}}]}""";
        List<String> lines = Scenario.run(s.formatted(useOrgs)).lines;
        // Keeps only the lines from the first search line onward, so rows listed at opening are
        // not counted; get fails if no search ran.
        return String.join("\n", lines.subList(lines.indexOf(lines.stream().filter(l -> l.contains("] search ")).findFirst().get()), lines.size()));
    }

    @Test
    public void presetCompanyFilterRewrittenAsBaseDataFilter() {
        // Org 100 shares bd_accountbanks with org 200; A3 is virtual and A4 belongs to org 300.
        String s = """
                {"settings": {"bdShare": {"bd_accountbanks": {"100": [200]}}},
                 "rows": {"bd_accountbanks": [{"id": 10, "number": "A1", "company": 100, "createorg": 100},
                   {"id": 11, "number": "A2", "company": 200, "createorg": 200}, {"id": 12, "number": "A3", "createorg": 200, "isvirtual": true},
                   {"id": 13, "number": "A4", "company": 300, "createorg": 300}]},
                 "open": {"form": "bos_listf7", "entity": "bd_accountbanks", %s"filters": ["company in (100) and isvirtual = '0'"]}}""";
        // With isclearcorefilter, the company condition becomes a base data filter, so A2 of org
        // 200 is listed while the virtual A3 stays out.
        Scenario.run(s.formatted("\"customParams\": {\"isclearcorefilter\": true}, ")).shows("rows: 2", "number=A2").lacks("number=A3");
        // Without the flag, the condition is applied as written and only A1 matches.
        Scenario.run(s.formatted("")).shows("rows: 1", "number=A1");
        // The rewrite still works when the company condition comes second.
        Scenario.run(s.formatted("\"customParams\": {\"isclearcorefilter\": true}, ").replace("company in (100) and isvirtual = '0'",
                "isvirtual = '0' and company in (100)")).shows("rows: 2", "number=A2").lacks("number=A3");
    }

    @Test
    public void virtualAccountsHiddenWhenOpenedFromBillInNeedFilterBill() {
        // needfilterbill lists bill ids separated by commas, with a comma at each end.
        String s = """
                {"settings": {"billParams": {"am_accountbank": {"needfilterbill": ",cas_paybill,cas_recbill,"}}},
                 "rows": {"bd_accountbanks": [{"id": 10, "number": "A1"}, {"id": 11, "number": "A2", "isvirtual": true}]},
                 "open": {"form": "bos_listf7", "entity": "bd_accountbanks", "parent": "%s"}}""";
        Scenario.run(s.formatted("cas_paybill")).shows("rows: 1").lacks("number=A2");
        // cas_pay is only part of cas_paybill, so no account is hidden.
        Scenario.run(s.formatted("cas_pay")).shows("rows: 2");
    }
}
