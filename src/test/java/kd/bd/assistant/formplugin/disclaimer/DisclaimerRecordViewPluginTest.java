/*
 * Checks that the disclaimer view, given a config id as the disclaimer custom parameter, shows
 * that config's main text: id 32 gives 新条款.
 */
package kd.bd.assistant.formplugin.disclaimer;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class DisclaimerRecordViewPluginTest {
    @Test
    public void viewShowsTheConfigsMainText() {
        Scenario.run("""
                {"rows": {"bd_disclaimer_config": [{"id": 31, "maintext": "旧条款"}, {"id": 32, "maintext": "新条款"}]},
                 "open": {"form": "bd_disclaimer_view", "customParams": {"disclaimer": "32"}}}""")
                .shows("[bd_disclaimer_view] data: {maintext=新条款}");
    }
}
