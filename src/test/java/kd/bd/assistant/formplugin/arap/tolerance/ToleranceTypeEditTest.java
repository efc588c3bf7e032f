/*
 * Drives the tolerance type form through JSON scenarios to check four things: how the control and
 * contrast item combos fill from the chosen entity, how item captions are kept, which saves are
 * refused, and when the form locks. Each test builds its data through run, which seeds one entity
 * object and the existing type 5 comparing amount with amount, then opens the given form and plays
 * the steps.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ToleranceTypeEditTest {
    /**
     * Steps for a new type: both sides are set to ap_finapbill, the two placeholders fill
     * controlitem and then contrastitem, and the form is saved.
     */
    private static final String CHOOSE = "{\"set\": \"controller\", \"value\": \"ap_finapbill\"}, {\"set\": \"controlitem\", \"value\": \"%s\"},"
            + "{\"set\": \"contraster\", \"value\": \"ap_finapbill\"}, {\"set\": \"contrastitem\", \"value\": \"%s\"}, {\"op\": \"save\"}";

    private static Scenario run(String open, String scheme, String steps) {
        return Scenario.run("""
                {"rows": {"bos_entityobject": [{"id": "ap_finapbill", "number": "ap_finapbill", "name": "财务应付单"}],
                  "ap_tolerancetype": [{"id": 5, "number": "T1", "controller": "ap_finapbill", "controlitem": "amount",
                    "contraster": "ap_finapbill", "contrastitem": "amount"}], "ap_tolerancescheme": [%s]},
                 "open": %s, "steps": [%s]}""".formatted(scheme, open, steps));
    }

    @Test
    public void itemsAreTheAmountFieldsOfTheChosenEntity() {
        run("\"ap_tolerancetype\"", "", "{\"set\": \"controller\", \"value\": \"ap_finapbill\"}")
                .shows("comboItems controlitem: []", "comboItems controlitem: [amount:金额, quantity:数量]");
        // Opening type 5 fills the contrast combo from its stored contraster; clearing controller
        // also clears controlitem.
        run("{\"form\": \"ap_tolerancetype\", \"pk\": 5}", "", "{\"set\": \"controller\", \"value\": null}")
                .shows("comboItems contrastitem: [amount:金额, quantity:数量]", "controller=null, controlitem=null");
    }

    @Test
    public void chosenItemKeepsItsCaption() {
        run("\"ap_tolerancetype\"", "", CHOOSE.formatted("quantity", "quantity")).shows("controlitemname=数量", "contrastitemname=数量");
    }

    @Test
    public void saveRefusedForDifferingFieldTypes() {
        run("\"ap_tolerancetype\"", "", CHOOSE.formatted("amount", "quantity"))
                .shows("error: 保存失败。管控项与对比项的字段类型不一致，请修改。", "operation save cancelled");
        // With the control item left blank, no field type error arises and the save succeeds.
        run("\"ap_tolerancetype\"", "", CHOOSE.formatted("", "quantity")).shows("operation save: success").lacks("error:");
    }

    @Test
    public void saveRefusedForDuplicateCombination() {
        run("\"ap_tolerancetype\"", "", CHOOSE.formatted("amount", "amount"))
                .shows("error: 保存失败。存在相同的管控方、管控项、对比方、对比项的组合，请检查。", "operation save cancelled");
        // Saving type 5 again succeeds, so the duplicate check does not count the record being
        // saved against itself.
        run("{\"form\": \"ap_tolerancetype\", \"pk\": 5}", "", "{\"op\": \"save\"}").shows("operation save: success");
    }

    @Test
    public void closedAfterSave() {
        Scenario s = run("\"ap_tolerancetype\"", "", CHOOSE.formatted("quantity", "quantity")).shows("[ap_tolerancetype] close");
        // The saved new type is stored under id 100000 and keeps the chosen control item.
        assertEquals("quantity", s.stored("ap_tolerancetype", 100000L).getString("controlitem"));
    }

    @Test
    public void lockedWhenASchemeUsesIt() {
        String open = "{\"form\": \"ap_tolerancetype\", \"pk\": 5}";
        // Scheme 7 has an entry that points at type 5, which disables all six identifying fields;
        // with no scheme, nothing is disabled.
        run(open, "{\"id\": 7, \"entry\": [{\"e_tolerancetypeid\": 5}]}", "")
                .shows("enable false: number,name,controller,contraster,controlitem,contrastitem");
        run(open, "", "").lacks("enable false");
    }
}
