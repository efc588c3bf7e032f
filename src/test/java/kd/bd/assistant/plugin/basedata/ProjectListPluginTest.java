/*
 * Drives the project list and its kind tree through Scenario runs over two orgs, a three-kind
 * tree, four projects and one WBS row referencing P1. The cases cover hidden kind buttons, tree
 * rebuilding, filtering by tree node and data rule, and status-based hiding in a tree list. They
 * also cover the new, newsub, viewreference, financial-info update and kind-linking operations,
 * with the tips each guard raises.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectListPluginTest {
    /**
     * Session org is 100. X4 is created by org 101 but used by 100, P2 has systemtype pmc, and
     * only P1 is referenced, by WBS 501.
     */
    private static final String ROWS = """
            'session': {'user': 1, 'org': 100},
            'rows': {'bos_org': [{'id': 100, 'number': 'O1', 'name': '总部'}, {'id': 101, 'number': 'O2', 'name': '分部'}],
             'bd_projectkind': [{'id': 11, 'number': 'K1', 'name': '研发', 'isleaf': false, 'createorg': 100, 'enable': '1'},
              {'id': 12, 'number': 'K1.1', 'name': '软件', 'parent': 11, 'createorg': 100, 'enable': '1'},
              {'id': 13, 'number': 'K2', 'name': '基建', 'createorg': 101, 'enable': '1'}],
             'bd_project': [{'id': 201, 'number': 'P1', 'group': 12, 'createorg': 100, 'useorg': 100},
              {'id': 202, 'number': 'P2', 'createorg': 100, 'useorg': 100, 'systemtype': 'pmc'},
              {'id': 203, 'number': 'P3', 'group': 13, 'createorg': 101, 'useorg': 101},
              {'id': 204, 'number': 'X4', 'group': 12, 'createorg': 101, 'useorg': 100}],
             'bd_assistant_wbs': [{'id': 501, 'project': 201}]},
            """;

    private static Scenario run(String steps) {
        return Scenario.run("{" + ROWS + "'open': {'form': 'bos_list', 'entity': 'bd_project'}, 'steps': [" + steps + "]}");
    }

    @Test
    public void kindButtonsHidden() {
        // The kind tree's new, edit and delete buttons are hidden on open.
        run("").shows("visible false: btnnew,btnedit,btndel");
    }

    @Test
    public void kindTreeRebuiltAfterShowNumberAndUseOrgSearch() {
        // After shownumber is on and a use-org search runs, the tree is rebuilt under its
        // all-kinds root. Leaf kinds are prefixed with their number.
        run("{'set': 'shownumber', 'value': true}, {'search': {'FieldName': ['useorg.id'], 'Value': ['101']}}")
                .shows("tree: 全部 (8609760E-EF83-4775-A9FF-CCDEC7C0B689)", "tree:   研发 (11)", "tree:     K1.1 软件 (12) leaf",
                        "tree:   K2 基建 (13) leaf");
    }

    @Test
    public void filterByKindNodeOrRootKindsAndDataRule() {
        // A data rule limits projects to numbers like P%. The expected lines first show the
        // initial load, then kind 13, then kind 12.
        Scenario s = Scenario.run("{'settings': {'permissions': {'dataRules': {'bd_project': {'field': 'number', 'cp': 'like', 'value': 'P%'}}}},"
                + ROWS + "'open': {'form': 'bos_list', 'entity': 'bd_project'}, 'steps': [{'node': '13'}, {'node': '12'}]}");
        // The initial load gives P1 and P2: X4 fails the rule, and P3, used only by org 101, never
        // appears. Kind 13 therefore yields nothing, and kind 12 yields P1 alone.
        assertEquals("[rows: 2, row 0: number=P1, row 1: number=P2, rows: 0, rows: 1, row 0: number=P1]", rowLines(s));
    }

    private static String rowLines(Scenario s) {
        // Keeps "rows: n" and "row i: ..." lines, and strips the bracketed form prefix and
        // everything from ", name" on, so only the count and number remain.
        return s.lines.stream().filter(l -> l.contains("] row")).map(l -> l.replaceAll("^\\[.*?] |, name.*", "")).toList().toString();
    }

    @Test
    public void treeListFromBillHidesStatusesDisabledForIt() {
        // Status 31 has an enabled permission entry that disables it for bd_assistant_wbs. A tree
        // list opened from that parent therefore hides P1, which has status 31.
        Scenario s = Scenario.run("""
                {'rows': {'bd_projectstatus': [{'id': 31, 'number': 'S1'}],
                  'bd_projectstatus_perm': [{'id': 41, 'projectstatus': 31, 'enable': '1',
                    'entryentity': [{'entityobject': 'bd_assistant_wbs', 'ctrltarget': 'DISABLE'}]}],
                  'bd_project': [{'id': 201, 'number': 'P1', 'prostatus': 31}, {'id': 202, 'number': 'P2'}]},
                 'open': {'form': 'bd_projecttreelist', 'parent': 'bd_assistant_wbs'}}""");
        assertEquals("[rows: 1, row 0: number=P2]", rowLines(s));
    }

    @Test
    public void newOnlyOnLeafKindAndSingleRow() {
        // New on non-leaf kind 11 is refused and cancelled, while leaf kind 12 opens a new project
        // with projectKindId=12. After closing, two selected rows refuse New again.
        run("{'node': '11'}, {'op': 'new'}, {'node': '12'}, {'op': 'new'}, {'close': true}, {'select': [201, 202]}, {'op': 'new'}")
                .shows("tip: 请选择是叶子节点的项目分类。", "operation new cancelled", "showForm bd_project MainNewTabPage ADDNEW params={projectKindId=12}",
                        "tip: 不能选中多行新增。");
    }

    @Test
    public void newSubOpensProjectWithParent() {
        // newsub needs exactly one project. With 202 it opens a new project whose parent shows as
        // P2.
        run("{'select': [201, 202]}, {'op': 'newsub'}, {'select': [202]}, {'op': 'newsub'}")
                .shows("tip: 请选择单个项目。", "showForm bd_project MainNewTabPage ADDNEW params={parentProId=202}", "parent=P2#202");
    }

    @Test
    public void viewReference() {
        // Runs, in order: nothing selected, two rows, unreferenced 202, and then 201, which WBS
        // 501 references and so opens the reference form.
        run("{'op': 'viewreference'}, {'select': [201, 202]}, {'op': 'viewreference'}, {'select': [202]}, {'op': 'viewreference'},"
                + "{'select': [201]}, {'op': 'viewreference'}")
                .shows("tip: 请选择项目。", "tip: 请选择单个项目。", "tip: 该项目没有被引用。", "showForm bd_project_ref NonModal params={proId=201}");
    }

    @Test
    public void finInfoUpdateRefusesPmcProjects() {
        // P2 is a pmc project, so the mixed selection is refused. For 201 alone the modal opens
        // with its ids; a "success" return shows the success message and refreshes, and any other
        // text is shown as an error.
        run("{'select': [201, 202]}, {'op': 'profininfoupd'}, {'select': [201]}, {'op': 'profininfoupd'},"
                + "{'close': true, 'returnData': 'success'}, {'op': 'profininfoupd'}, {'close': true, 'returnData': '币别不能为空'}")
                .shows("error: 仅支持更新在基础服务云维护的项目。", "showForm bd_projectbatchupdfield Modal params={ids=[201], entitynumber=bd_project}",
                        "success: 批量更新成功。", "invokeOperation refresh", "error: 币别不能为空");
    }

    @Test
    public void refProKindOnlyForProjectsWithoutKindOfTheUseOrg() {
        // The search sets use org 100. P1 already has a kind, and X4's use org differs from its
        // createorg, so each gets a tip and no picker opens for that pair.
        Scenario s = run("{'search': {'FieldName': ['useorg.id'], 'Value': ['100']}}, {'select': [201, 204]}, {'op': 'refprokind'},"
                + "{'select': [202]}, {'op': 'refprokind'}, {'pick': [12]}");
        s.shows("tip: P1：项目分类为空的数据才能关联项目分类。", "tip: X4：“使用组织”与“创建组织”相同时才能关联项目分类。",
                "showForm bos_listf7 of bd_projectkind lookup Modal callback=refprokind");
        // Only the selection of 202 reaches the picker, so it opens once.
        assertEquals(1, s.lines.stream().filter(l -> l.contains("showForm bos_listf7")).count());
        // Picking kind 12 writes it to 202.
        assertEquals(12L, s.stored("bd_project", 202).getLong("group"));
    }

    @Test
    public void refProKindWithoutSearchChecksTheListsOrgAndSetsOnlyQualifyingProjects() {
        // With no search, the list's org is checked. The picker still opens for the mixed
        // selection, and the refused rows are only reported.
        Scenario s = run("{'select': [201, 204, 202]}, {'op': 'refprokind'}, {'pick': [13]}");
        s.shows("tip: P1：项目分类为空的数据才能关联项目分类。", "tip: X4：“使用组织”与“创建组织”相同时才能关联项目分类。",
                "showForm bos_listf7 of bd_projectkind");
        // Only 202 qualifies, so it alone takes kind 13 and the others keep 12.
        assertEquals(13L, s.stored("bd_project", 202).getLong("group"));
        assertEquals(12L, s.stored("bd_project", 201).getLong("group"));
        assertEquals(12L, s.stored("bd_project", 204).getLong("group"));
    }
}
