/*
 * Checks the route config form: the operation combo lists the chosen form's operations, and saving
 * builds the name and number from the form and the operation. run always sets formid to
 * ap_finapbill before its own steps.
 */
package kd.bd.assistant.formplugin.mmc;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class MmcRouteCfgEditPluginTest {
    private static Scenario run(String steps) {
        return Scenario.run("""
                {"rows": {"bos_entityobject": [{"id": "ap_finapbill", "number": "ap_finapbill"}, {"id": "bd_project", "number": "bd_project"}]},
                 "open": "mmc_routecfg", "steps": [{"set": "formid", "value": "ap_finapbill"}%s]}""".formatted(steps));
    }

    @Test
    public void operationItemsAreTheEntityOperationsOfTheChosenForm() {
        run("").shows("comboItems opkey: []", "comboItems opkey: [save:保存(save), submit:提交(submit), audit:审核(audit)]");
    }

    @Test
    public void saveDerivesNameAndNumber() {
        // The name joins the entity name and the operation caption with a hyphen; the number joins
        // the form id and the op key with an underscore.
        run(", {\"set\": \"opkey\", \"value\": \"audit\"}, {\"item\": \"bar_save\"}")
                .shows("operation save: success", "[store] mmc_routecfg", "name=财务应付单-审核, number=ap_finapbill_audit");
        run(", {\"item\": \"bar_save\"}").shows("name=财务应付单, number=ap_finapbill,");
        // After switching the form to bd_project, the number carries no operation suffix.
        run(", {\"set\": \"opkey\", \"value\": \"audit\"}, {\"set\": \"formid\", \"value\": \"bd_project\"}, {\"item\": \"bar_save\"}")
                .shows("number=bd_project,");
    }
}
