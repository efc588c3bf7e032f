/*
 * These tests change the reimbursement-control setting of expense item 1, which already has
 * amount, department-control and standard records. They check which changes are refused and which
 * kinds of data each refusal names. Each scenario opens the edit form on pk 1.
 */
package kd.bd.assistant.plugin.er;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class LimitExpenseItemEditTest {
    /**
     * DATA continues a rows object that the caller opens with its er_expenseitemedit entry and a
     * trailing comma. It ends by opening the steps array, which the caller closes with "]}".
     */
    private static final String DATA = """
            "er_reimburseamount": [{"id": 1, "expenseitem": 1}], "er_dept_reimctl": [{"id": 1, "expenseitem": 1}],
            "er_standard": [{"id": 1, "expenseitem": 1}]}, "open": {"form": "er_expenseitemedit", "pk": 1}, "steps": [""";
    /**
     * P, D and F name the personal-amount, department-amount and standard control kinds in the
     * expected messages.
     */
    private static final String P = "该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。";
    private static final String D = "该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。";
    private static final String F = "该费用项目在“费用标准控制”方式下已生成报销数据，不允许修改。";

    @Test
    public void uncontrolledItemSavesWithLongNumber() {
        // A change from "0" to "1" saves, and longnumber is set equal to number E01.
        Scenario s = Scenario.run("""
                {"rows": {"er_expenseitemedit": [{"id": 1, "number": "E01", "isreimburseamountctl": "0"}],
                """ + DATA + "{\"set\": \"isreimburseamountctl\", \"value\": \"1\"}, {\"op\": \"save\"}]}");
        s.shows("operation save: success");
        assertEquals("E01", s.stored("er_expenseitemedit", 1L).getString("longnumber"));
    }

    @Test
    public void changeRefusedWhereDataOfAffectedKindsExist() {
        // From "2" with method A, four changes are saved in turn. None succeeds, and they yield
        // one message with P, D and F, one with D and F, and two with P and D.
        Scenario s = Scenario.run("""
                {"rows": {"er_expenseitemedit": [{"id": 1, "number": "E01", "isreimburseamountctl": "2", "reimburseamountctlmethod": "A"}],
                """ + DATA + """
                {"set": "isreimburseamountctl", "value": "0"}, {"op": "save"}, {"set": "isreimburseamountctl", "value": "1"}, {"op": "save"},
                 {"set": "isreimburseamountctl", "value": "3"}, {"op": "save"}, {"set": "isreimburseamountctl", "value": "2"},
                 {"set": "reimburseamountctlmethod", "value": "B"}, {"op": "save"}]}
                """).shows("message=" + P + "; " + D + "; " + F, "message=" + D + "; " + F).lacks("success");
        assertEquals(2, s.lines.stream().filter(l -> l.endsWith("message=" + P + "; " + D)).count());
        // From "1", changing to "2" is refused naming P and F.
        Scenario.run("""
                {"rows": {"er_expenseitemedit": [{"id": 1, "number": "E01", "isreimburseamountctl": "1"}],
                """ + DATA + "{\"set\": \"isreimburseamountctl\", \"value\": \"2\"}, {\"op\": \"save\"}]}")
                .shows("message=" + P + "; " + F).lacks("success");
    }
}
