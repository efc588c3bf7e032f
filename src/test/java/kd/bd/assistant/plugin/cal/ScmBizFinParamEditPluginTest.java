/*
 * These tests drive the single preset bd_scmbizfin_param record: opening, switching scmbizfin off,
 * the one-off history upgrade, entry edits and save checks. `run` seeds org 11 (number 02) and org
 * 12 (number 01). It also seeds linkage configs KC0001 (always on) and KC0005 (on when kc5 is
 * true) and the record with extra head fields, followed by the rest of the scenario. `save` builds
 * a two-entry save scenario from per-org parameters. `mode` reads one org's stored
 * estimatebookmode back from the record.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Scenario;
import kd.bos.standin.Store;

public class ScmBizFinParamEditPluginTest {
    /**
     * HEAD equals the id of the seeded record and of the preset record that opens with no rows.
     */
    private static final long HEAD = 2502499809672311808L;
    /**
     * There are two entries, org 11 with book 41 and org 12 with book 42, both in mode A.
     */
    private static final String ENTRY = "\"entry\": [{\"id\": 21, \"org\": 11, \"glaccountbook\": 41, \"estimatebookmode\": \"A\"},"
            + " {\"id\": 22, \"org\": 12, \"glaccountbook\": 42, \"estimatebookmode\": \"A\"}]";
    /**
     * Org 11's values are fixed, while org 12's dischargetype and ap_004 come from formatted. The
     * trailing comma lets it precede steps or open.
     */
    private static final String PARAMS = """
            "settings": {"params": {"/KIUHEXROK3D": {"11": {"dischargetype": "B"}, "12": {"dischargetype": "%s"}},
              "+HKZHSKFXOX": {"11": {"ap_004": "1"}, "12": {"ap_004": "%s"}}}},""";

    /** The preset record with the given fields, linkage KC0001 on and KC0005 as given, then the rest of the scenario. */
    private static Scenario run(boolean kc5, String head, String rows, String rest) {
        // head goes after araplinkage with a leading comma, so it must be non-empty. rows and rest
        // must be empty or end with a comma.
        return Scenario.run("""
                {"rows": {"bos_org": [{"id": 11, "number": "02", "name": "乙"}, {"id": 12, "number": "01", "name": "甲"}],
                  "sbs_intersystemcallconf": [{"id": 1, "number": "KC0001", "enable": true}, {"id": 2, "number": "KC0005", "enable": %s}],
                  %s "bd_scmbizfin_param": [{"id": 2502499809672311808, "callinkage": "1", "araplinkage": "1", %s}]},
                 %s "open": "bd_scmbizfin_param"}
                """.formatted(kc5, rows, head, rest));
    }

    private static Scenario save(String mode12, String cal12, String ap12, String more) {
        // Entries are sorted by org number, so row 0 is org 12 ("01") and row 1 is org 11 ("02").
        // Thus org 11 is set to B and org 12 to mode12 before saving.
        return run(true, "\"scmbizfin\": true, " + ENTRY, "", PARAMS.formatted(cal12, ap12) + """
                "steps": [{"set": "estimatebookmode", "value": "B", "row": 1}, {"set": "estimatebookmode", "value": "%s", "row": 0},
                 {"op": "save"}%s],""".formatted(mode12, more));
    }

    private static String mode(Scenario s, long org) {
        // The loop returns null when no stored entry has that org.
        for (DynamicObject r : s.stored("bd_scmbizfin_param", HEAD).getDynamicObjectCollection("entry")) {
            if (r.getLong("org_id") == org) {
                return r.getString("estimatebookmode");
            }
        }
        return null;
    }

    @Test
    public void opensPresetRecordSortedWithLinkageSynced() {
        // Even with no seeded rows, opening yields the preset record with id HEAD and number
        // SCM_BIZ_PARAM.
        Scenario.run("{\"open\": \"bd_scmbizfin_param\"}").shows("data: {id=2502499809672311808, number=SCM_BIZ_PARAM");
        // With KC0005 off, araplinkage shows 0 and is stored as 0, while callinkage stays 1.
        // Number, linkage and entry org are locked, and org 12 (id 22) sorts first.
        Scenario s = run(false, "\"scmbizfin\": true, " + ENTRY.replace("\"A\"}]", "\"B\"}]"), "", "")
                .shows("enable false: number", "enable false: callinkage", "enable false row 0: org", "enable false row 1: org",
                        "callinkage=1, araplinkage=0", "entry[0]: {id=22, org=01#12", "entry[1]: {id=21, org=02#11");
        assertEquals("0", s.stored("bd_scmbizfin_param", HEAD).getString("araplinkage"));
    }

    @Test
    public void switchOffClearsEntriesAndUpgradeInFormAndStore() {
        // Switching scmbizfin off empties the entries and resets upgrade, both in the view and in
        // the store.
        DynamicObject head = run(true, "\"scmbizfin\": true, \"upgrade\": true, " + ENTRY, "",
                "\"steps\": [{\"set\": \"scmbizfin\", \"value\": false}],").shows("updateView entry", "upgrade=false")
                .stored("bd_scmbizfin_param", HEAD);
        assertTrue(head.getDynamicObjectCollection("entry").isEmpty());
        assertEquals(false, head.getBoolean("upgrade"));
    }

    @Test
    public void emptyEntryRunsHistoryUpgradeOnce() {
        // With an empty entry, KC0005 on and no upgrade yet, the history check runs. It shows a
        // tip, refreshes, marks upgrade and writes one cal_scmbizfin_upgrade row.
        DynamicObject head = run(true, "\"scmbizfin\": true", "\"cal_bd_costaccount\": [{\"id\": 31, \"calorg\": 11, \"enable\": true},"
                + " {\"id\": 32, \"calorg\": 12, \"enable\": false}],", "")
                .shows("tip: 历史数据检查已执行完成，请继续。", "invokeOperation refresh").stored("bd_scmbizfin_param", HEAD);
        assertTrue(head.getBoolean("upgrade"));
        assertEquals(1, Store.all("cal_scmbizfin_upgrade").size());
    }

    @Test
    public void upgradeSkippedWhenDoneOrLinkageOff() {
        String accounts = "\"cal_bd_costaccount\": [{\"id\": 31, \"calorg\": 11, \"enable\": true}],";
        // The check is skipped when upgrade is already set, when KC0005 is off, or when entries
        // exist.
        run(true, "\"scmbizfin\": true, \"upgrade\": true", accounts, "").lacks("tip:", "refresh");
        run(false, "\"scmbizfin\": true", accounts, "").lacks("tip:", "refresh");
        run(true, "\"scmbizfin\": true, " + ENTRY, accounts, "").lacks("tip:", "refresh");
    }

    @Test
    public void storedEstimateApRowCannotBecomeInventory() {
        // Org 11 (row 1) is stored as B and org 12 (row 0) as C. Setting row 1 to A is refused and
        // it keeps B, while row 0 accepts A.
        run(true, "\"scmbizfin\": true, " + ENTRY.replace("\"A\"}, ", "\"B\"}, ").replace("\"A\"}]", "\"C\"}]"), "", """
                "steps": [{"set": "estimatebookmode", "value": "A", "row": 1}, {"set": "estimatebookmode", "value": "A", "row": 0}],""")
                .shows("tip: 当前暂估记账模式为暂估应付时，不允许修改为存货。", "entry[0]: {id=22, org=01#12, glaccountbook=42, estimatebookmode=A",
                        "entry[1]: {id=21, org=02#11, glaccountbook=41, estimatebookmode=B");
    }

    @Test
    public void deleteEntryRefusedAfterUpgrade() {
        // Once upgrade is set, deleting entries is cancelled.
        run(true, "\"scmbizfin\": true, \"upgrade\": true, " + ENTRY, "", "\"steps\": [{\"op\": \"deleteentry\"}],")
                .shows("tip: 已执行历史数据升级，不允许删除分录数据。", "operation deleteentry cancelled");
    }

    @Test
    public void saveRefusedWithoutLinkage() {
        // With KC0005 off, save is cancelled with the tip requiring all linkage parameters.
        run(false, "\"scmbizfin\": true, " + ENTRY, "", "\"steps\": [{\"op\": \"save\"}],")
                .shows("tip: 库存与核算联用参数、库存与应收应付联用参数、业财后台参数必须都启用时", "operation save cancelled");
    }

    @Test
    public void saveRefusedOnBeginPeriodClear() {
        // Org 12 in mode C with dischargetype A is refused outright, naming org 甲, and no
        // confirmation is asked.
        save("C", "A", "1", "").shows("tip: 存货暂估方式=月初一次冲回时，只能选择在存货生成暂估凭证和冲回凭证。组织“甲”。", "operation save cancelled")
                .lacks("confirm");
    }

    @Test
    public void failingRowsAskAndPassingRowsAreSaved() {
        // Org 12 in mode C with dischargetype B fails and asks to open parameters. Yes opens the
        // console for calOrgId 12.
        Scenario s = save("C", "B", "1", ", {\"confirm\": \"Yes\"}").shows("operation save cancelled",
                "confirm(scmbizfin_open_cal_params): 暂估记账模式选择存货/暂估应付时，存货暂估方式必须设置为差额调整，应付的暂估方式必须设置为单到冲回，"
                        + "否则会影响存货记账流程的顺畅性。请确认是否需要打开系统参数设置界面？组织“甲”",
                "showForm bos_param_console MainNewTabPage", "calOrgId=12}");
        // The passing row of org 11 is saved as B, while org 12 keeps its stored A.
        assertEquals("B", mode(s, 11));
        assertEquals("A", mode(s, 12));
    }

    @Test
    public void answerNoOpensNoConsole() {
        // In mode B with ap_004 "2", the other message is shown. Answering No opens no console and
        // leaves no failed org ids in the page cache.
        save("B", "B", "2", ", {\"confirm\": \"No\"}")
                .shows("暂估记账模式选择暂估应付时，存货暂估方式和应付的暂估方式都必须设置为单到冲回。请确认是否需要打开系统参数设置界面？组织“甲”")
                .lacks("bos_param_console");
        assertNull(Host.top().getPageCache().get("scmbizfin_failed_orgids"));
    }

    @Test
    public void passingRowsSaveAndRefresh() {
        // With dischargetype C and ap_004 1, org 12 passes, so save succeeds and refreshes without
        // a confirmation.
        Scenario s = save("C", "C", "1", "").shows("operation save: success", "invokeOperation refresh").lacks("confirm");
        assertEquals("C", mode(s, 12));
    }
}
