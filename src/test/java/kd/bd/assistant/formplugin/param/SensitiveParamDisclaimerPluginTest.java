/*
 * Checks the disclaimer dialog in its two modes using the shared rows. A submit opkey signs the
 * latest config in the session language; an audit opkey acknowledges the config the bill already
 * holds.
 */
package kd.bd.assistant.formplugin.param;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class SensitiveParamDisclaimerPluginTest {
    private static Scenario open(String lang, String opkey, String steps) {
        return Scenario.run("{\"session\": {\"lang\": \"" + lang + "\"}, " + SensitiveParamShowFormPluginTest.ROWS
                + "\"open\": {\"form\": \"bd_param_disclaimer\", \"customParams\": {\"opkey\": \"" + opkey + "\", \"billid\": \"9\"}}, \"steps\": [" + steps + "]}");
    }

    @Test
    public void signModeShowsLatestConfigOfTheLanguageAndSignButtons() {
        // Of bei003's zh_CN configs, version 2 (新条款) wins; en_US picks terms.
        open("zh_CN", "submit", "").shows("visible false: shorttips", "visible true: btnsign,btncancel", "visible false: btnack",
                "warntips=高风险提示-请再次确认：", "maintext=新条款").lacks("caption agree");
        open("en_US", "submit", "").shows("maintext=terms");
    }

    @Test
    public void knowModeShowsTheBillsDisclaimerAndAcknowledgeButton() {
        // Acknowledging returns the opkey together with bill 9's disclaimer 31.
        open("zh_CN", "audit", "{\"click\": \"btnack\"}").shows("visible true: shorttips", "visible false: btnsign,btncancel", "visible true: btnack",
                "caption agree: 我已知悉上述《风险告知》", "warntips=高风险提示：您正在审批", "maintext=旧条款",
                "returnDataToParent: {opkey=audit, disclaimer=31}");
    }
}
