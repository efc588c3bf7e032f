/*
 * Checks that submitting or auditing a sensitive parameter change first goes through the
 * disclaimer dialog. ROWS, which the dialog test shares, holds four configs and bill 9 at status A
 * on bei003 with disclaimer 31.
 */
package kd.bd.assistant.formplugin.param;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class SensitiveParamShowFormPluginTest {
    static final String ROWS = """
            "rows": {"bos_entityobject": [{"id": "bd_sensitiveparam_change", "number": "bd_sensitiveparam_change"}],
              "bd_disclaimer_config": [
               {"id": 31, "billentity": "bd_sensitiveparam_change", "param": "bei003", "language": "zh_CN", "version": 1, "maintext": "旧条款"},
               {"id": 32, "billentity": "bd_sensitiveparam_change", "param": "bei003", "language": "zh_CN", "version": 2, "maintext": "新条款"},
               {"id": 33, "billentity": "bd_sensitiveparam_change", "param": "bei003", "language": "en_US", "version": 3, "maintext": "terms"},
               {"id": 34, "billentity": "bd_sensitiveparam_change", "param": "bei014", "language": "zh_CN", "version": 4, "maintext": "别的参数"}],
              "bd_sensitiveparam_change": [{"id": 9, "billstatus": "A", "changeparam": "bei003", "disclaimer": 31}]},
            """;

    private static Scenario run(String steps) {
        return Scenario.run("{" + ROWS + "\"open\": {\"form\": \"bd_sensitiveparam_change\", \"pk\": 9}, \"steps\": [" + steps + "]}");
    }

    @Test
    public void stoppedSubmitOpensDisclaimerAndItsSignReRunsTheSubmit() {
        // The first submit is cancelled before its transaction and opens the dialog with a
        // callback. Signing returns config 32, and the bill then runs submit again carrying that
        // disclaimer and isDoneConfirm true, which succeeds.
        Scenario s = run("{\"op\": \"submit\"}, {\"click\": \"btnsign\"}, {\"close\": true}").shows(
                "showForm bd_param_disclaimer Modal params={opkey=submit, billid=9} callback=DISCLAIMER_CONFIRM_BACK",
                "operation submit: failed ids=[] message=beforeTransactionOpCancel#9",
                "[bd_param_disclaimer] returnDataToParent: {opkey=submit, disclaimer=32}",
                "invokeOperation submit option={disclaimer=32, isDoneConfirm=true}", "operation submit: success ids=[9]",
                "[bd_sensitiveparam_change] visible true: shorttips");
        // The second submit moves the bill to status B and stores disclaimer 32 in place of 31.
        assertEquals("B", s.stored("bd_sensitiveparam_change", 9L).getString("billstatus"));
        assertEquals(32L, s.stored("bd_sensitiveparam_change", 9L).getLong("disclaimer_id"));
    }

    @Test
    public void cancelledDisclaimerRunsNothing() {
        // Cancelling the dialog closes it without invoking any operation and without raising an
        // error.
        run("{\"op\": \"audit\"}, {\"click\": \"btncancel\"}").shows("[bd_param_disclaimer] close").lacks("invokeOperation", "operation audit: success", "error:");
    }
}
