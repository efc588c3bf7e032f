/*
 * Drives the cost-centre tree list form through scripted runs and checks the lines it prints and
 * the rows it stores. Each test builds one scenario JSON from seeded rows, an optional session,
 * settings or SQL head, and UI steps. The cases cover new and quick-add forms, mapping lookup,
 * batch profit-centre setting, entry sync, long-number rebuild, tree building, org filtering and
 * export.
 */
package kd.bos.orgview.costcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class CostCenterTreeListPluginTest {
    /**
     * Prefix of the lines printed for this form, naming the tree list form and the cost-centre
     * entity.
     */
    private static final String L = "[bos_costcenter_treelist bos_costcenter] ";

    /**
     * head is pasted raw before "rows", so a non-empty head must end with a comma; rows and steps
     * are the bodies of the rows object and steps array.
     */
    private static Scenario run(String head, String rows, String steps) {
        return Scenario.run("""
                {%s "rows": {%s}, "open": "bos_costcenter_treelist", "steps": [%s]}
                """.formatted(head, rows, steps));
    }

    private static Scenario quickAdd(String app) {
        // User 1 gets the new right on cost centres with one app listed, and appId picks the app
        // the form runs under; the last step closes the child returning ischanged true.
        return Scenario.run("""
                {"settings": {"permissions": {"users": {"1": {"apps": ["0DDNKGUZRMR8"], "items": {"bos_costcenter": ["new"]}}}}},
                 "rows": {"bos_costcenter": [{"id": 1, "number": "01"}]}, "open": {"form": "bos_costcenter_treelist", "appId": "%s"},
                 "steps": [{"node": "1"}, {"item": "btnbatchcreatecostcenter"}, {"close": true, "returnData": {"ischanged": true}}]}
                """.formatted(app));
    }

    @Test
    public void newBillKeepsTreeParentOnlyWhenEnabled() {
        // Centre 3 is disabled, so the new bill under node 1 gets tree_parent_id 1, but under node
        // 3 no parent value 3 is passed.
        run("", "\"bos_costcenter\": [{\"id\": 1, \"number\": \"01\"}, {\"id\": 3, \"number\": \"02\", \"enable\": false}]",
                "{\"node\": \"1\"}, {\"openBill\": \"new\"}, {\"close\": true}, {\"node\": \"3\"}, {\"openBill\": \"new\"}")
                .shows(L + "showForm bos_costcenter MainNewTabPage ADDNEW params={tree_parent_id={value=1}}")
                .shows(L + "node 3").lacks("{value=3}");
    }

    @Test
    public void quickAddWithNewPermissionRefreshesTreeFromRoot() {
        Scenario s = quickAdd("sca").shows(L + "showForm bos_costcenter_quickadd Modal ADDNEW caption=快速新增 callback=bos_costcenter_quickadd",
                L + "tree focus: 全部", L + "refresh");
        // The second-to-last line must be the root node, whose fixed id the refreshNode step below
        // also uses, marked with a star.
        assertEquals(L + "tree: 全部 (8609760E-EF83-4775-A9FF-CCDEC7C0B689) *", s.lines.get(s.lines.size() - 2));
    }

    @Test
    public void quickAddNeedsNewPermissionInTheFormsApp() {
        // With appId aca the grant does not apply, so neither the quick-add form nor a refresh
        // appears.
        quickAdd("aca").lacks("showForm", "refresh");
    }

    @Test
    public void searchUpOpensMappingsOrTips() {
        // Centre 1 alone has no mapping and gives the tip; centres 1 and 2 open the mapping list
        // filtered to 71, centre 2's mapping.
        run("", "\"bos_costcenter\": [{\"id\": 1}, {\"id\": 2}], \"bos_costcentersourcemap\": [{\"id\": 71, \"costcenter\": 2}]",
                "{\"select\": [1]}, {\"op\": \"searchup\"}, {\"select\": [1, 2]}, {\"op\": \"searchup\"}")
                .shows(L + "tip: 所选成本中心未关联有成本中心映射配置。",
                        L + "showForm bos_list of bos_costcentersourcemap MainNewTabPage params={costCenterMapIds=[71]}");
    }

    private static Scenario profit(String select, String more) {
        // Centres 1 and 2 share accounting org 9; centre 3 is in org 8.
        return run("", "\"bos_costcenter\": [{\"id\": 1, \"accountorg\": 9}, {\"id\": 2, \"accountorg\": 9}, {\"id\": 3, \"accountorg\": 8}]",
                "{\"select\": " + select + "}, {\"op\": \"batchsetprofitcenter\"}" + more);
    }

    @Test
    public void batchSetProfitCentreOpensForOneOrgAndRefreshesOnTrue() {
        Scenario s = profit("[1, 2]", ", {\"close\": true, \"returnData\": true}")
                .shows(L + "showForm bos_batch_set_profit Modal params={costCenterIdList=[1, 2], org=9} callback=batchSetProfitCenterCall",
                        L + "success: 批量设置利润中心成功。", L + "invokeOperation refresh");
        // The plain refresh must be printed right after the refresh operation succeeds.
        assertEquals(L + "refresh", s.lines.get(s.lines.indexOf(L + "operation refresh: success ids=[]") + 1));
    }

    @Test
    public void batchSetProfitCentreCancelsWithoutSelectionOrWithOrgsApart() {
        // An empty selection cancels quietly, with no tip or form.
        profit("[]", "").shows(L + "operation batchsetprofitcenter cancelled").lacks("tip:", "showForm");
        // Centres 1 and 3 sit in orgs 9 and 8, so a tip is shown and the operation is cancelled.
        profit("[1, 3]", "").shows(L + "tip: 请选择相同的“对应核算组织”的成本中心批量录入利润中心。",
                L + "operation batchsetprofitcenter cancelled").lacks("showForm");
    }

    @Test
    public void entryDataCopiesSourceLinesOfCentresWithoutEntries() {
        // Centre 1 has two source lines and no entries; centre 2 already has an entry for its one
        // source line, so the second click finds nothing to sync.
        Scenario s = run("""
                "sql": ["CREATE TABLE T_BAS_COSTCENTERSOURCE (FCOSTCENTERID BIGINT, FSOURCETYPEID BIGINT, FDATAID BIGINT, FSEQ INT)",
                 "CREATE TABLE T_BAS_COSTCENTERENTRY (FID BIGINT, FENTRYID BIGINT, FSEQ INT, FDATAID BIGINT, FSOURCETYPEID BIGINT)",
                 "INSERT INTO T_BAS_COSTCENTERSOURCE VALUES (1, 7, 61, 1), (1, 7, 62, 2), (2, 7, 63, 1)",
                 "INSERT INTO T_BAS_COSTCENTERENTRY VALUES (2, 900, 1, 63, 7)"],""", "", "{\"item\": \"btnentrydata\"}, {\"item\": \"btnentrydata\"}");
        // No table row for centre 2 is printed, so its existing entry is left alone.
        s.shows(L + "success: 同步分录数据操作成功。", L + "message: 无需同步分录数据。").lacks("FID=2");
        // The last two lines are centre 1's new entries: seq, data and source type copied from its
        // source lines, with any generated positive FENTRYID.
        assertTrue(s.lines.get(s.lines.size() - 2).matches("\\[h2] T_BAS_COSTCENTERENTRY: \\{FID=1, FENTRYID=[1-9]\\d*, FSEQ=1, FDATAID=61, FSOURCETYPEID=7}"));
        assertTrue(s.lines.get(s.lines.size() - 1).matches("\\[h2] T_BAS_COSTCENTERENTRY: \\{FID=1, FENTRYID=[1-9]\\d*, FSEQ=2, FDATAID=62, FSOURCETYPEID=7}"));
    }

    @Test
    public void numberUpdateRebuildsLongNumbersTopDown() {
        // The delimiter comes from the CostCenter_LongNumberDLM parameter; centre 1 starts with a
        // stale long number x.
        Scenario s = run("", """
                "cad_bgparam": [{"id": 1, "key": "CostCenter_LongNumberDLM", "value": "!"}], "bos_costcenter": [
                 {"id": 1, "number": "01", "name": "A", "longnumber": "x"}, {"id": 2, "number": "0101", "name": "A1", "parent": 1},
                 {"id": 3, "number": "010101", "name": "A11", "parent": 2}]""", "{\"item\": \"numberupdate\"}");
        s.shows(L + "success: 长编码更新成功。", L + "invokeOperation refresh");
        // A root's long number is just its number, so x is replaced.
        assertEquals("01", s.stored("bos_costcenter", 1).getString("longnumber"));
        // Numbers and names are joined from the root down with the ! delimiter.
        assertEquals("01!0101!010101", s.stored("bos_costcenter", 3).getString("longnumber"));
        assertEquals("A!A1!A11", s.stored("bos_costcenter", 3).getString("fullname"));
    }

    @Test
    public void sourceDataColumnShowsNameOfSourceRecord() {
        // Both rows point at data 61, but each source type's bizobject picks the entity, so the
        // same id reads 部门一 from bos_org and 核算 from bos_org_duty.
        run("", """
                "bos_costcenter": [{"id": 2, "number": "01", "entryentity": [{"id": 51, "sourcetype": 7, "data": 61}]},
                 {"id": 3, "number": "02", "entryentity": [{"id": 52, "sourcetype": 8, "data": 61}]}],
                "bos_costcentersourcetype": [{"id": 7, "name": "组织", "bizobject": "bos_org"}, {"id": 8, "name": "职能", "bizobject": "bos_org_duty"}],
                "bos_org": [{"id": 61, "name": "部门一"}], "bos_org_duty": [{"id": 61, "name": "核算"}]""", "")
                .shows(L + "row 0: number=01, name=, orgduty=, entryentity.sourcetype.name=组织, entryentity.data=61, sourcedata=部门一",
                        L + "row 1: number=02, name=, orgduty=, entryentity.sourcetype.name=职能, entryentity.data=61, sourcedata=核算");
    }

    @Test
    public void rootRefreshBuildsEnabledTreeWithParentsNotLeaves() {
        Scenario s = run("", """
                "bos_costcenter": [{"id": 1, "number": "01", "name": "A", "isleaf": false}, {"id": 2, "number": "0101", "name": "A1", "parent": 1},
                 {"id": 3, "number": "02", "name": "B", "enable": false}, {"id": 4, "number": "03", "name": "C"}]""",
                "{\"refreshNode\": \"8609760E-EF83-4775-A9FF-CCDEC7C0B689\"}");
        // Tree lines are located from the echoed step line: deeper indent puts A1 under A, leaf
        // marks A1 and C but not parent A, and disabled B is left out.
        int i = s.lines.indexOf("> {\"refreshNode\":\"8609760E-EF83-4775-A9FF-CCDEC7C0B689\"}");
        assertEquals(L + "tree:   A (1)", s.lines.get(i + 2));
        assertEquals(L + "tree:     A1 (2) leaf", s.lines.get(i + 3));
        assertEquals(L + "tree:   C (4) leaf", s.lines.get(i + 4));
        s.lacks("B (3)");
    }

    /**
     * Four centres in accounting orgs 10, 11 and 12, numbered so number order differs from id
     * order; %s names the parameter switched on, and the trailing comma lets more rows follow.
     */
    private static final String CENTRES = """
            "bos_costcenter": [{"id": 1, "number": "03", "accountorg": 10}, {"id": 2, "number": "02", "accountorg": 11},
             {"id": 3, "number": "01", "accountorg": 10}, {"id": 4, "number": "04", "accountorg": 12}], "cad_bgparam": [{"id": 1, "key": "%s", "value": "1"}],""";

    @Test
    public void isolationFiltersByAccountingOrgAboveTheCurrentOrg() {
        // Org 10 is the parent of session org 20, so only centres of accounting org 10 remain,
        // listed by number: 01 (id 3), then 03 (id 1).
        run("\"session\": {\"org\": 20},", CENTRES.formatted("CostCenter_IsolateByOrg") + """
                "bos_org_structure": [{"id": 1, "view": "10", "org": 10}, {"id": 2, "view": "01", "org": 20, "parent": 10}]""", "")
                .shows(L + "rows: 2", L + "row 0: number=01", L + "row 1: number=03");
    }

    @Test
    public void corporationFilterWhenIsolationIsOff() {
        // Org 30 is the parent of org 20; their corporations 11 and 12 are the accounting orgs of
        // centres 2 and 4, which alone remain.
        run("\"session\": {\"org\": 20},", CENTRES.formatted("ccfbcorporation") + """
                "bos_org_structure": [{"id": 1, "view": "15", "org": 30}, {"id": 2, "view": "15", "org": 20, "parent": 30}],
                "bos_org": [{"id": 30, "belongcorporation": 11}, {"id": 20, "belongcorporation": 12}]""", "")
                .shows(L + "rows: 2", L + "row 0: number=02", L + "row 1: number=04");
    }

    @Test
    public void eachExportFillsSourceColumns() {
        // Each export gives a header, a row with the centre's fields and first source, and a row
        // carrying only the second source's columns.
        Scenario s = run("", """
                "bos_costcenter": [{"id": 2, "number": "01", "orgduty": 5, "entryentity": [{"sourcetype": 7, "data": 61}, {"sourcetype": 7, "data": 62}]}],
                "bos_org_duty": [{"id": 5, "name": "利润"}],
                "bos_costcentersource": [{"id": 81, "costcenter": 2, "sourcetype": 7, "data": 61}, {"id": 82, "costcenter": 2, "sourcetype": 7, "data": 62}],
                "bos_costcentersourcetype": [{"id": 7, "number": "bos_org", "name": "组织", "bizobject": "bos_org"}],
                "bos_org": [{"id": 61, "number": "D1", "name": "一"}, {"id": 62, "number": "D2", "name": "二"}]""",
                "{\"export\": true}, {\"export\": true}").shows(L + "export[0]: 编码 | 名称 | 类型 | 来源类型.名称 | 来源数据.编码 | 来源数据.名称",
                        L + "export[1]: 01 |  | 利润 | 组织 | D1 | 一", L + "export[2]:  |  |  | 组织 | D2 | 二");
        // The full first row appears twice, so the second export also fills the source columns.
        assertEquals(2, s.lines.stream().filter(l -> l.endsWith("export[1]: 01 |  | 利润 | 组织 | D1 | 一")).count());
    }
}
