/*
 * Tests the BOM version edit form. A version rule's entries, ordered by seq, supply the first
 * version not yet used for the same creating org and material, either when the rule is picked in
 * the F7 or when btnbuildversion is clicked. The cases cover prerequisite errors, key fields
 * locked after save, the error when every version is taken, and clearing of the ECN bill number on
 * copy.
 */
package kd.bd.assistant.plugin.bom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BOMVersionEditPluginTest {
    /**
     * Rule 50 lists its entries out of seq order. Existing version B9 already uses V1 for org 100
     * and material 7, and rule 51 has only V1.
     */
    private static final String ROWS = """
            "rows": {"bos_org": [{"id": 100, "number": "O1", "name": "总部"}],
             "bd_material": [{"id": 7, "number": "M1"}],
             "bd_bomversionrule": [{"id": 50, "number": "R1", "entryentity": [{"seq": 3, "version": "V3"}, {"seq": 1, "version": "V1"},
              {"seq": 2, "version": "V2"}]}, {"id": 51, "number": "R2", "entryentity": [{"seq": 1, "version": "V1"}]}],
             "bd_bomversion": [{"id": 9, "number": "B9", "name": "V1", "createorg": 100, "material": 7, "ecnbillno": "ECN1"}]},
            """;

    private static Scenario run(String open, String steps) {
        return Scenario.run("{" + ROWS + "\"open\": " + open + ", \"steps\": [" + steps + "]}");
    }

    @Test
    public void ruleF7NeedsOrgAndMaterial() {
        // Choosing a rule with material still empty raises an error and cancels the F7.
        run("\"bd_bomversion\"", "{\"set\": \"createorg\", \"value\": 100}, {\"f7\": \"bomversionrule\", \"select\": 50}")
                .shows("error: 请先填写创建组织和物料。", "f7 bomversionrule cancelled");
    }

    @Test
    public void keyFieldsOpenForNewLockedAfterSave() {
        // The build button is enabled exactly once for a new form, and disabled again after the
        // save.
        Scenario s = run("\"bd_bomversion\"", "{\"set\": \"number\", \"value\": \"B1\"}, {\"op\": \"save\"}");
        assertEquals(1, s.lines.stream().filter(l -> l.endsWith("enable true: btnbuildversion")).count());
        s.shows("enable false: btnbuildversion", "operation save: success");
        // An existing version never enables anything and keeps number locked.
        run("{\"form\": \"bd_bomversion\", \"pk\": 9}", "").lacks("enable true").shows("enable false: number");
    }

    @Test
    public void ruleChoiceWritesFirstUnusedVersion() {
        // Sorted by seq, rule 50 gives V1, V2, V3. V1 is taken by B9, so V2 is written.
        run("\"bd_bomversion\"", "{\"set\": \"createorg\", \"value\": 100}, {\"set\": \"material\", \"value\": 7},"
                + "{\"f7\": \"bomversionrule\", \"select\": 50}").shows("name=V2");
    }

    @Test
    public void ruleWithoutFreeVersionGivesError() {
        // Rule 51's only version, V1, is taken, so no name is written and no success appears.
        Scenario s = run("\"bd_bomversion\"", "{\"set\": \"createorg\", \"value\": 100}, {\"set\": \"material\", \"value\": 7},"
                + "{\"f7\": \"bomversionrule\", \"select\": 51}, {\"click\": \"btnbuildversion\"}")
                .lacks("name=V", "success:");
        // The error fires once on the F7 choice and once on the button.
        assertEquals(2, s.lines.stream().filter(l -> l.endsWith("error: 该版本规则下的所有版本在组织：总部、物料：M1下都已存在。")).count());
    }

    @Test
    public void buildVersionWritesNextVersion() {
        // Clicking before org, material and rule are all set gives the prerequisite error. Once
        // they are set, the build writes V2.
        run("\"bd_bomversion\"", "{\"click\": \"btnbuildversion\"}, {\"set\": \"createorg\", \"value\": 100},"
                + "{\"set\": \"material\", \"value\": 7}, {\"set\": \"bomversionrule\", \"value\": 50}, {\"click\": \"btnbuildversion\"}")
                .shows("error: 请先填写创建组织，物料和版本规则。", "success: 自动生成版本成功。", "name=V2");
    }

    @Test
    public void copyClearsEcnBillNo() {
        // Copying B9 keeps its material but clears ecnbillno.
        run("{\"form\": \"bd_bomversion\", \"copy\": 9}", "").shows("material=M1#7, ecnbillno=null");
    }
}
