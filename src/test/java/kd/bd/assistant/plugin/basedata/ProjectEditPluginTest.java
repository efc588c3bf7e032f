/*
 * Tests the project edit form through Scenario runs over one shared set of orgs, kinds, a profit
 * center, a cost object and a P1>P2>P4 project tree. The cases cover defaults from the session org
 * and custom parameters, parent leaf flags on save, and save checks on dates and parent cycles.
 * They also cover refreshes after status operations, reactions to createorg and kind changes, F7
 * filters for parent and profit center, and locking of finance info when cost objects exist.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectEditPluginTest {
    /**
     * Text ends with a comma so run can append open and steps. User 1 may act only in org 100,
     * with every item allowed. longnumber uses "!" between levels, so P4 sits under P2, which sits
     * under P1.
     */
    private static final String ROWS = """
            'session': {'user': 1, 'org': 100},
            'settings': {'permissions': {'users': {'1': {'orgs': [100], 'items': {'*': ['*']}}}}},
            'rows': {'bos_org': [{'id': 100, 'number': 'O1', 'name': '总部', 'fisaccounting': true}, {'id': 101, 'number': 'O2', 'name': '分部'}],
             'bd_projectkind': [{'id': 12, 'number': 'K1', 'name': '软件', 'createorg': 100, 'enable': '1'},
              {'id': 13, 'number': 'K2', 'name': '基建', 'createorg': 101, 'enable': '1'}],
             'bd_profitcenter': [{'id': 71, 'number': 'PC1', 'org': 100}],
             'cad_costobject': [{'id': 81, 'project': 202}],
             'bd_project': [{'id': 201, 'number': 'P1', 'longnumber': 'P1', 'group': 12, 'isleaf': false, 'createorg': 100},
              {'id': 202, 'number': 'P2', 'longnumber': 'P1!P2', 'parent': 201, 'status': 'A', 'createorg': 100},
              {'id': 203, 'number': 'P3', 'longnumber': 'P3', 'group': 13, 'createorg': 101},
              {'id': 204, 'number': 'P4', 'longnumber': 'P1!P2!P4', 'parent': 202, 'createorg': 100}]},
            """;

    /**
     * Wraps the shared rows into one Scenario script. The open argument is either a quoted form
     * name or an object.
     */
    private static Scenario run(String open, String steps) {
        return Scenario.run("{" + ROWS + "'open': " + open + ", 'steps': [" + steps + "]}");
    }

    @Test
    public void accountOrgFromAccountingCreateOrg() {
        // Session org 100 is marked fisaccounting, so a new project takes it as both createorg and
        // accountorg.
        run("'bd_project'", "").shows("createorg=O1#100", "accountorg=O1#100");
        // String.replace rewrites every "'org': 100}" occurrence, which is the session org and the
        // profit center's org. With org 101 not marked as accounting, no accountorg is filled.
        Scenario.run("{" + ROWS.replace("'org': 100}", "'org': 101}") + "'open': 'bd_project'}").shows("createorg=O2#101").lacks("accountorg=");
    }

    @Test
    public void parentAndKindFromCustomParams() {
        // When parentProId is given, the group follows the parent's kind, 12, even though
        // projectKindId asks for 13.
        run("{'form': 'bd_project', 'customParams': {'parentProId': 201, 'projectKindId': '13'}}", "").shows("parent=P1#201", "group=K1#12");
        run("{'form': 'bd_project', 'customParams': {'projectKindId': '13'}}", "").shows("group=K2#13");
        // A kind id that matches no kind row leaves group empty.
        run("{'form': 'bd_project', 'customParams': {'projectKindId': '8609760E-EF83-4775-A9FF-CCDEC7C0B689'}}", "").lacks("group=");
    }

    @Test
    public void parentLeafFlagsKeptOnSave() {
        // Saving a new project under 203 turns 203 into a non-leaf.
        Scenario s = run("'bd_project'", "{'set': 'number', 'value': 'P9'}, {'set': 'parent', 'value': 203}, {'op': 'save'}");
        assertFalse(s.stored("bd_project", 203).getBoolean("isleaf"));
        // Moving 202 from 201 to 203 leaves 201 without children, so it becomes a leaf, while 203
        // becomes a non-leaf.
        s = run("{'form': 'bd_project', 'pk': 202}", "{'set': 'parent', 'value': 203}, {'op': 'save'}");
        assertTrue(s.stored("bd_project", 201).getBoolean("isleaf"));
        assertFalse(s.stored("bd_project", 203).getBoolean("isleaf"));
        // Here 204 is also a child of 201, so moving 202 away leaves 201 non-leaf.
        s = Scenario.run("{" + ROWS.replace("'parent': 202", "'parent': 201") + "'open': {'form': 'bd_project', 'pk': 202}, 'steps': [{'set': 'parent', 'value': 203}, {'op': 'save'}]}");
        assertFalse(s.stored("bd_project", 201).getBoolean("isleaf"));
        // A save cancelled by the date check must not touch leaf flags, so 201 keeps its non-leaf
        // state.
        s = run("{'form': 'bd_project', 'pk': 202}", "{'set': 'parent', 'value': 203}, {'set': 'planbegindate', 'value': '2024-05-02'},"
                + "{'set': 'planenddate', 'value': '2024-05-01'}, {'op': 'save'}").shows("operation save cancelled");
        assertFalse(s.stored("bd_project", 201).getBoolean("isleaf"));
    }

    @Test
    public void saveChecksDatesAndParent() {
        // The steps trigger, in order: an end date before the begin date, 202 as its own parent,
        // 204 as parent (a descendant, since its longnumber extends P1!P2), and finally a valid
        // parent 203. That makes three cancellations before one successful save of 202.
        Scenario s = run("{'form': 'bd_project', 'pk': 202}", "{'set': 'planbegindate', 'value': '2024-05-02'}, {'set': 'planenddate', 'value': '2024-05-01'},"
                + "{'op': 'save'}, {'set': 'planenddate', 'value': '2024-05-02'}, {'set': 'parent', 'value': 202}, {'op': 'save'},"
                + "{'set': 'parent', 'value': 204}, {'op': 'submit'}, {'set': 'parent', 'value': 203}, {'op': 'save'}")
                .shows("tip: 计划完成日期不能早于计划开始日期", "tip: 不能选择本身作为上级", "tip: 不能选择下级节点作为上级",
                        "operation save: success ids=[202]");
        assertEquals(3, s.lines.stream().filter(l -> l.endsWith("cancelled")).count());
    }

    @Test
    public void refreshAfterStatusOperations() {
        // Exactly four refresh calls are expected across the five status operations.
        Scenario s = run("{'form': 'bd_project', 'pk': 203}", "{'op': 'save'}, {'op': 'submit'}, {'op': 'unsubmit'}, {'op': 'audit'}, {'op': 'unaudit'}");
        assertEquals(4, s.lines.stream().filter(l -> l.endsWith("invokeOperation refresh")).count());
    }

    @Test
    public void createOrgAndKindChanges() {
        // Changing createorg to 101 also sets useorg and org to O2. Choosing kind 12 keeps parent
        // P1, whose group is 12.
        run("{'form': 'bd_project', 'customParams': {'parentProId': 201}}", "{'set': 'createorg', 'value': 101}, {'set': 'group', 'value': 12}")
                .shows("useorg=O2#101", ", org=O2#101", "parent=P1#201");
        // Choosing kind 13 clears the parent, because P1 belongs to kind 12.
        run("{'form': 'bd_project', 'customParams': {'parentProId': 201}}", "{'set': 'group', 'value': 13}").shows("parent=null");
    }

    @Test
    public void parentF7ByPermittedKinds() {
        // The parent F7 allows kinds created in the user's only org 100, kind 12, plus projects
        // without a kind. That yields P1, P2 and P4 but not P3 of kind 13, and the tree shows only
        // kind 12.
        run("'bd_project'", "{'f7': 'parent'}").shows("params={ParentF7=true} filters=[group in (12) OR (group = 0", "treeFilters=[id in (12)]",
                "[bos_listf7 bd_project] rows: 3", "tree:   软件 (12) leaf").lacks("number=P3");
    }

    @Test
    public void profitCenterF7NeedsAccountOrg() {
        // Without accountorg the F7 shows a tip and is cancelled. Org 100 offers profit center 71,
        // while org 101 has none and gets the match-nothing filter id = 0.
        run("{'form': 'bd_project', 'pk': 203}", "{'f7': 'profitcenter'}, {'set': 'accountorg', 'value': 100}, {'f7': 'profitcenter'},"
                + "{'set': 'accountorg', 'value': 101}, {'f7': 'profitcenter'}")
                .shows("tip: 请选择核算组织。", "f7 profitcenter cancelled", "filters=[id in (71)]", "filters=[id = 0]");
    }

    @Test
    public void financeInfoLockedWhenCostObjectsExist() {
        // Cost object 81 references project 202, so its financeinfo panel is disabled; 203 has
        // none.
        run("{'form': 'bd_project', 'pk': 202}", "").shows("enable false: financeinfo");
        run("{'form': 'bd_project', 'pk': 203}", "").lacks("enable false: financeinfo");
    }
}
