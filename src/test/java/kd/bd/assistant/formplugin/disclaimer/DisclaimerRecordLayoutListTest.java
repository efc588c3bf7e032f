/*
 * Checks the disclaimer record list: it keeps one row per type, and its card link opens the
 * disclaimer view. run seeds two configs and three records, opens the list and plays the steps.
 */
package kd.bd.assistant.formplugin.disclaimer;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class DisclaimerRecordLayoutListTest {
    private static Scenario run(String steps) {
        return Scenario.run("""
                {"rows": {"bd_disclaimer_config": [{"id": 31, "name": "条款1", "maintext": "旧条款"}, {"id": 32, "name": "条款2", "maintext": "新条款"}],
                  "bd_disclaimer_record": [{"id": 1, "type": "bei003", "disclaimer": 31, "createtime": "2024-01-01"},
                   {"id": 2, "type": "bei003", "disclaimer": 32, "createtime": "2024-03-01"},
                   {"id": 3, "type": "bei014", "disclaimer": 31, "createtime": "2024-02-01"}]},
                 "open": {"form": "bos_list", "entity": "bd_disclaimer_record"}, "steps": [%s]}""".formatted(steps));
    }

    @Test
    public void listShowsOnlyTheLatestRecordPerType() {
        // Type bei003 has records on configs 31 and 32; only the one with the later createtime, on
        // config 32, is listed.
        run("").shows("rows: 2", "row 0: type=bei003, disclaimer.name=条款2", "row 1: type=bei014, disclaimer.name=条款1")
                .lacks("createtime=2024-01-01");
    }

    @Test
    public void cardLinkOpensTheDisclaimerView() {
        // Row 1 is the bei014 record, so the modal view receives its config id 31, and the link's
        // own action is cancelled.
        run("{\"link\": \"cardlistcolumnap2\", \"row\": 1}")
                .shows("showForm bd_disclaimer_view Modal params={disclaimer=31}", "link cardlistcolumnap2 cancelled");
    }
}
