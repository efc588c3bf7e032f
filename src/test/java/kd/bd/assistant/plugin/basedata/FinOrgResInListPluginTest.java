/*
 * Covers the bank list when it serves as the import picker for financial institutions. The resin
 * custom parameter switches which buttons show. Clicking btn_resin imports the selected banks,
 * reports institutions without a bank category, and hands all selected ids back. The number link
 * only opens a bank form outside import lookup mode.
 */
package kd.bd.assistant.plugin.basedata;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class FinOrgResInListPluginTest {
    /**
     * Line prefix of the bank F7 form.
     */
    private static final String F7 = "[bos_listf7 bd_bebank] ";

    /**
     * Both arguments are raw JSON text. The open text is a whole object or form name, and the
     * steps text is the inside of the steps array.
     */
    private static Scenario run(String open, String steps) {
        return Scenario.run("""
                {"rows": {"bd_bebank": [{"id": 31, "number": "BB1"}, {"id": 32, "number": "BB2"}, {"id": 33, "number": "BB3"}],
                  "bd_bankcgsetting": [{"id": 3}],
                  "bd_finorginfo": [{"id": 21, "number": "A01", "bebank": 31}, {"id": 22, "number": "A02", "bebank": 32},
                   {"id": 23, "number": "A03", "bebank": 33, "bank_cate": 3}, {"id": 24, "number": "A04"}]},
                 "open": %s, "steps": [%s]}
                """.formatted(open, steps));
    }

    @Test
    public void resinImportsSelectedRowsAndReturnsThem() {
        // A01 and A02 point at banks 31 and 32 but have no bank_cate, so the message names them;
        // A03 has category 3 and is not listed. The success count is 3, and all three ids are
        // returned before closing.
        run("{\"form\": \"bos_listf7\", \"entity\": \"bd_bebank\", \"lookup\": true, \"customParams\": {\"resin\": true}}",
                "{\"select\": [31, 32, 33]}, {\"click\": \"btn_resin\"}")
                .shows(F7 + "visible false: btnok", F7 + "visible true: btn_resin,resinlink", F7 + "invokeOperation resin",
                        F7 + "message: 已成功引入3条数据 | 所引入数据编码A01, A02未能匹配到银行类别，请手工指定银行类别。",
                        F7 + "returnDataToParent: [31, 32, 33]", F7 + "close");
    }

    @Test
    public void withoutResinParamOnlyOkShows() {
        // Without resin in the parameters, the plain list keeps OK and hides the import button and
        // link.
        run("{\"form\": \"bos_list\", \"entity\": \"bd_bebank\"}", "").shows("visible true: btnok", "visible false: btn_resin,resinlink");
    }

    @Test
    public void numberLinkCancelledInImportLookup() {
        // In the resin lookup, the number link is cancelled and no form opens.
        run("{\"form\": \"bos_listf7\", \"entity\": \"bd_bebank\", \"lookup\": true, \"customParams\": {\"resin\": true}}",
                "{\"link\": \"number\", \"row\": 0}").shows("link number cancelled").lacks("showForm");
        // The same link on a plain list with resin set still opens the bank form, so the cancel
        // depends on lookup mode too.
        run("{\"form\": \"bos_list\", \"entity\": \"bd_bebank\", \"customParams\": {\"resin\": true}}",
                "{\"link\": \"number\", \"row\": 0}").shows("showForm bd_bebank");
    }
}
