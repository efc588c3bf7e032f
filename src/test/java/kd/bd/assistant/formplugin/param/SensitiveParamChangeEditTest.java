/*
 * Checks the sensitive parameter change bill: its default org, risk tips by status, the custom
 * minutes column, F7 filters, before and after value texts, and the confirm shown when switching
 * parameter. run opens bill 9 of org 100 as user 1, with app parameters for org 101 and a view 08
 * org tree. In that tree, 101 and the disabled 102 sit under 100, and 103 sits under 101.
 */
package kd.bd.assistant.formplugin.param;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class SensitiveParamChangeEditTest {
    /**
     * Row 0 has change org 101 and after value custom; row 1 has no change org and after value
     * none.
     */
    private static final String ENTRY = "\"entry\": [{\"changeorg\": 101, \"afterprop\": \"custom\"}, {\"afterprop\": \"none\"}]";

    /** The bill 9 (fields after its id) opened, then the steps. */
    private static Scenario run(String bill, String steps) {
        return Scenario.run("""
                {"session": {"user": 1, "org": 100},
                 "settings": {"params": {"bei": {"101": {"bei003": "custom", "bei009": "30", "bei014": "A,,C"}}}},
                 "rows": {"bos_org": [{"id": 100, "number": "O1", "enable": true, "fisbankroll": true}, {"id": 101, "number": "O2", "enable": true},
                   {"id": 102, "enable": false}, {"id": 103, "number": "O4", "enable": true}],
                  "bos_org_structure": [{"id": 1, "view": "08", "org": 100}, {"id": 2, "view": "08", "org": 101, "parent": 100},
                   {"id": 3, "view": "08", "org": 102, "parent": 100}, {"id": 4, "view": "08", "org": 103, "parent": 101}],
                  "bd_sensitiveparam_change": [{"id": 9, "org": 100, %s}]},
                 "open": {"form": "bd_sensitiveparam_change", "pk": 9}, "steps": [%s]}""".formatted(bill, steps));
    }

    @Test
    public void newBillClearsDefaultOrgWithoutBankrollFlag() {
        // A new bill opened with session org 102; the placeholder sets that org's bankroll flag,
        // and without the flag the default org is cleared.
        String s = "{\"session\": {\"org\": 102}, \"rows\": {\"bos_org\": [{\"id\": 102, \"number\": \"O3\", \"fisbankroll\": %s}]},"
                + " \"open\": \"bd_sensitiveparam_change\"}";
        Scenario.run(s.formatted("false")).shows("org=null");
        Scenario.run(s.formatted("true")).shows("org=O3#102");
    }

    @Test
    public void riskTipsFollowBillStatus() {
        // Status A warns that a parameter is being changed; B shows the approval warning together
        // with the short tips; C leaves warntips empty and hides the short tips.
        run("\"billstatus\": \"A\"", "").shows("warntips=高风险警告：您正在变更敏感参数", "visible false: shorttips");
        run("\"billstatus\": \"B\"", "").shows("warntips=高风险提示：您正在审批敏感参数变更申请。", "visible true: shorttips",
                "shorttips=您的审批将承担决策权责。");
        run("\"billstatus\": \"C\"", "").shows("warntips=}", "visible false: shorttips");
    }

    @Test
    public void customMinutesOnlyForCustomRows() {
        // Custom minutes can be edited only on the custom row, and the after text joins the
        // caption and the minutes, so 30 gives 自定义,30.
        run(ENTRY, "{\"set\": \"custommin\", \"value\": 30, \"row\": 0}")
                .shows("enable true row 0: custommin", "enable false row 1: custommin", "visible true: custommin", "changeafter=自定义,30");
        run("\"entry\": []", "").shows("visible false: custommin");
    }

    @Test
    public void changeOrgAndOrgF7Filters() {
        // The change org F7 offers the tree's enabled orgs except 101, which is already used on
        // row 0; the org F7 asks for orgs that are both enabled and bankroll.
        run(ENTRY, "{\"f7\": \"changeorg\", \"row\": 1}, {\"f7\": \"org\"}")
                .shows("f7 changeorg: bos_listf7 of bos_org lookup Modal filters=[id in (103,100)]",
                        "f7 org: bos_listf7 of bos_org lookup Modal filters=[fisbankroll = '1' AND (enable = '1')]");
    }

    @Test
    public void beforeValuesOfChangeOrgFromAppParameters() {
        String steps = "{\"set\": \"changeorg\", \"value\": 101, \"row\": 1}";
        // Before values come from org 101's parameters. For bei003, custom plus the 30 minutes of
        // bei009 gives 自定义,30. For bei014, A,,C shows as the captions of A and C, while beforeprop
        // keeps the raw text.
        run("\"changeparam\": \"bei003\", " + ENTRY, steps).shows("changebefore=自定义,30, beforeprop=custom,30");
        run("\"changeparam\": \"bei014\", " + ENTRY, steps).shows("changebefore=暂存,已审核, beforeprop=A,,C");
    }

    @Test
    public void afterValueTexts() {
        // Unset minutes read as 0, a multi-select lists its captions, the check box value 0 reads
        // 否, and none reads 不控制.
        run("\"entry\": [{\"changeorg\": 101}, {\"changeorg\": 101}, {\"changeorg\": 101}, {\"changeorg\": 101}]",
                "{\"set\": \"afterprop\", \"value\": \"custom\", \"row\": 0}, {\"set\": \"afterpropmul\", \"value\": \"A,C\", \"row\": 1},"
                        + "{\"set\": \"afterpropbox\", \"value\": \"0\", \"row\": 2}, {\"set\": \"afterprop\", \"value\": \"none\", \"row\": 3}")
                .shows("changeafter=自定义,0", "changeafter=暂存,已审核", "changeafter=否", "changeafter=不控制");
    }

    @Test
    public void afterValueWithoutChangeOrgRefused() {
        // Row 1 has no change org, so its after value is refused with a one-based row number in
        // the tip and the cell is redrawn.
        run(ENTRY, "{\"set\": \"afterprop\", \"value\": \"custom\", \"row\": 1}")
                .shows("tip: 第2行，“变更组织”不能为空。", "updateView afterprop row 1", "set afterprop cancelled");
    }

    @Test
    public void switchingChangeParamAsksBeforeClearingRows() {
        String steps = "{\"set\": \"changeparam\", \"value\": \"bei014\"}, {\"confirm\": \"%s\"}";
        // Answering Yes clears the entry rows; answering No leaves them in place.
        run(ENTRY, steps.formatted("Yes")).shows("confirm(changeparam): “变更参数”切换，将清除变更信息，是否确认切换？").lacks("entry[0]");
        run(ENTRY, steps.formatted("No")).shows("changeparam=bei014", "entry[1]");
    }

    @Test
    public void newRowClearsChangeOrg() {
        // The added third row has its change org cleared and redrawn.
        run(ENTRY, "{\"addRow\": \"entry\"}").shows("updateView changeorg row 2", "entry[2]: {seq=3, changeorg=null");
    }
}
