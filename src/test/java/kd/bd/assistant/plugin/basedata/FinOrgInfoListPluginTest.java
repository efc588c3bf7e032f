/*
 * Exercises the financial-institution list through Scenario runs that share one template of rows,
 * with per-test code rules, open options and steps. The cases cover the city F7 filter, row order
 * and logo paths, and the reminder about institutions lacking a bank category. They also cover the
 * batch and single import flows into the bank F7, and the shortcut to the bank category setting.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class FinOrgInfoListPluginTest {
    /**
     * Prefix of every line the list form logs, so expected lines can be written without repeating
     * the form and entity.
     */
    private static final String L = "[bos_list bd_finorginfo] ";

    /**
     * The open text is spliced right after the entity name inside the open object, so a non-empty
     * value must begin with a comma. The rules text becomes the bos_coderule rows and is empty
     * when no code rule should exist.
     */
    private static Scenario run(String open, String rules, String steps) {
        return Scenario.run("""
                {"settings": {"billParams": {"bd_finorginfo": {"imageserverurl": "http://img/"}}},
                 "rows": {"bd_finorgtype": [{"id": 1, "number": "T1", "type": "0"}], "bd_bankcgsetting": [{"id": 3, "number": "K1"}],
                  "bd_admindivision": [{"id": 11, "number": "C1", "level": 1}, {"id": 12, "number": "C2", "level": 2}],
                  "bd_finorginfo": [{"id": 21, "number": "F2", "finorgtype": 1, "logo": "/a.png", "bank_cate": 3},
                   {"id": 22, "number": "F1", "finorgtype": 1}], "bd_bebank": [{"id": 31}, {"id": 32}],
                  "bos_coderule": [%s]},
                 "open": {"form": "bos_list", "entity": "bd_finorginfo"%s}, "steps": [%s]}
                """.formatted(rules, open, steps));
    }

    @Test
    public void citiesLevelTwoOrderedRowsAndLogoPaths() {
        // The city lookup is limited to level 2, so only C2#12 of the two divisions is offered.
        // Rows come out by number, F1 before F2, although F2 has the lower id. The relative logo
        // path is joined to the configured image-server prefix with one slash.
        Scenario s = run("", "", "{\"filterF7\": \"city.id\"}");
        s.shows(L + "filter city.number [level = 2]: [C2#12]", L + "filter f7 city.id: filters=[level = 2]",
                "[bos_listf7 bd_admindivision] rows: 1", L + "row 0: number=F1", L + "row 1: number=F2, name=, logo=http://img/a.png");
    }

    @Test
    public void bankCategoryReminderFiltersOnYesAndAgainAfterRefresh() {
        Scenario s = run("", "", "{\"confirm\": \"yes\"}, {\"item\": \"tblrefresh\"}");
        // The reminder counts 1 institution, F1, which has no bank_cate. It must appear twice:
        // once on open and again after tblrefresh.
        assertEquals(2, s.lines.stream().filter(l -> l.startsWith(L + "confirm(KEY_BANKCATE): 1条合作金融机构")).count());
        // The line after the echoed "yes" step is a list refresh, and the one after that narrows
        // the list to that single row.
        int yes = s.lines.indexOf("> {\"confirm\":\"yes\"}");
        assertEquals(L + "list refresh", s.lines.get(yes + 1));
        assertEquals(L + "rows: 1", s.lines.get(yes + 2));
    }

    @Test
    public void batchResinNeedsCodeRule() {
        // With no bos_coderule row, batchresin stops at the "set up a code rule first" tip and
        // opens nothing.
        run("", "", "{\"op\": \"batchresin\"}").shows(L + "tip: 请先设置编码规则。").lacks("showForm");
    }

    @Test
    public void batchResinOpensMultiPickerAndRefreshesOnReturn() {
        // An enabled code rule whose bizobject is bd_finorginfo lets batchresin open a modal
        // multi-select bank F7 with resin=true and callback KEY_RESIN. When it closes with data,
        // the list refreshes.
        Scenario s = run("", "{\"id\": 1, \"bizobject\": \"bd_finorginfo\", \"enable\": true}",
                "{\"op\": \"batchresin\"}, {\"select\": [31, 32]}, {\"close\": true, \"returnData\": [31]}");
        s.shows(L + "showForm bos_listf7 of bd_bebank lookup Modal 1440pxx650px params={resin=true} callback=KEY_RESIN",
                "[bos_listf7 bd_bebank] selected: [31, 32]", L + "invokeOperation refresh");
    }

    @Test
    public void singleResinInLookupHandsReturnOn() {
        // As a lookup, singleresin opens a single-select F7, so only 31 of the two picks is kept.
        // The returned value is handed to the parent and the list closes without the reminder or a
        // refresh.
        run(", \"lookup\": true", "", "{\"op\": \"singleresin\"}, {\"select\": [31, 32]}, {\"close\": true, \"returnData\": [31]}")
                .shows("[bos_listf7 bd_bebank] selected: [31]", L + "returnDataToParent: [31]", L + "close")
                .lacks("confirm(", "invokeOperation refresh");
    }

    @Test
    public void showBankCateOpensSetting() {
        // showbankcate opens the bank category setting list in a main new tab.
        run("", "", "{\"op\": \"showbankcate\"}").shows(L + "showForm bos_list of bd_bankcgsetting MainNewTabPage");
    }
}
