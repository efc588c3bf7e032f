/*
 * Tests the project status list over statuses of no kind, kind 12 and kind 13, with one permission
 * row for S1 and a WBS row of a kind-13 project. The cases cover the general-kind label and link
 * text, the F7 without the link column, F7 filtering by the calling form's kind, and which
 * permission items let the link open the permission form.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectStatusListPluginTest {
    /**
     * Only S1 has a bd_projectstatus_perm row, 41. WBS 501 belongs to P2, whose kind is 13.
     */
    private static final String ROWS = """
            'rows': {'bd_projectkind': [{'id': 12, 'number': 'K1', 'name': '软件'}, {'id': 13, 'number': 'K2', 'name': '基建'}],
             'bd_projectstatus': [{'id': 31, 'number': 'S1', 'name': '开工'}, {'id': 32, 'number': 'S2', 'name': '验收', 'projectkind': 12},
              {'id': 33, 'number': 'S3', 'name': '封顶', 'projectkind': 13}],
             'bd_projectstatus_perm': [{'id': 41, 'projectstatus': 31}],
             'bd_project': [{'id': 202, 'number': 'P2', 'group': 13}], 'bd_assistant_wbs': [{'id': 501, 'project': 202}]},
            """;

    /**
     * perms becomes the permission item list that user 1 holds on bd_projectstatus in org 1.
     */
    private static Scenario run(String perms, String open, String steps) {
        return Scenario.run("{'settings': {'permissions': {'users': {'1': {'orgs': [1], 'items': {'bd_projectstatus': [" + perms + "]}}}}},"
                + ROWS + "'open': " + open + ", 'steps': [" + steps + "]}");
    }

    /**
     * Extracts the number from each row line so a test can compare just the list of statuses.
     */
    private static String statuses(Scenario s) {
        return s.lines.stream().filter(l -> l.contains("] row ")).map(l -> l.replaceAll(".*number=(\\w+).*", "$1")).toList().toString();
    }

    @Test
    public void generalKindAndLinkText() {
        // A status without a kind shows the general label, and every row shows the permission-list
        // link text.
        run("", "{'form': 'bos_list', 'entity': 'bd_projectstatus'}", "")
                .shows("row 0: number=S1, name=开工, projectkind.name=（通用）, tblstatusperm=业务单据权限列表", "projectkind.name=软件, tblstatusperm=业务单据权限列表");
    }

    @Test
    public void f7HidesLinkColumn() {
        // In the F7, the link column is dropped.
        run("", "{'form': 'bos_listf7', 'entity': 'bd_projectstatus'}", "").shows("row 0: number=S1, name=开工, projectkind.name=（通用）")
                .lacks("tblstatusperm=");
    }

    @Test
    public void f7FilteredByParentKindOrProjectKind() {
        // A project of kind 12 sees S1 and S2. The WBS of a kind-13 project sees S1 and S3, and a
        // new project without a kind sees only the general S1.
        assertEquals("[S1, S2]", statuses(run("", "{'form': 'bd_project', 'customParams': {'projectKindId': '12'}}", "{'f7': 'prostatus'}")));
        assertEquals("[S1, S3]", statuses(run("", "{'form': 'bd_assistant_wbs', 'pk': 501}",
                "{'open': {'form': 'bos_listf7', 'entity': 'bd_projectstatus'}}")));
        assertEquals("[S1]", statuses(run("", "'bd_project'", "{'f7': 'prostatus'}")));
    }

    @Test
    public void linkOpensStatusPermByPermission() {
        String list = "{'form': 'bos_list', 'entity': 'bd_projectstatus'}";
        String links = "{'link': 'tblstatusperm', 'row': 0}, {'close': true}, {'link': 'tblstatusperm', 'row': 1}";
        // With the first item only, row 0 (S1) opens permission row 41 read-only with
        // statusPkValue 31. Row 1 (S2), which has no permission row, gets an error instead.
        run("'4JFHJ5OL3I1O'", list, links).shows("showForm bd_projectstatus_perm MainNewTabPage VIEW pk=41 params={statusPkValue=31}",
                "error: 此项目状态未设置业务单据权限过滤列表，无法查看。");
        // With both items, S1's row opens in EDIT, and S2 gets an ADDNEW form carrying
        // statusPkValue 32.
        run("'4JFHJ5OL3I1O', '4JFHKU/TETYO'", list, links).shows("showForm bd_projectstatus_perm MainNewTabPage EDIT pk=41",
                "showForm bd_projectstatus_perm MainNewTabPage ADDNEW params={statusPkValue=32}");
        // The second item alone gives no view right, so an error shows and no form opens.
        run("'4JFHKU/TETYO'", list, links).shows("error: 无项目状态业务单据权限范围查看权限，请向管理员咨询。").lacks("showForm");
    }
}
