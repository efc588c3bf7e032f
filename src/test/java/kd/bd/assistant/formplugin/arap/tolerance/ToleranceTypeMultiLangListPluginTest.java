/*
 * Checks that the tolerance type list shows the control and contrast item names as field captions
 * in the session language, not as the stored Chinese text. With lang en_US, 金额 and 数量 show as
 * Amount and Quantity, while the item keys stay as stored.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ToleranceTypeMultiLangListPluginTest {
    @Test
    public void itemNameColumnsShowFieldCaptionInUserLanguage() {
        Scenario.run("""
                {"session": {"lang": "en_US"},
                 "rows": {"bos_entityobject": [{"id": "ap_finapbill", "number": "ap_finapbill"}],
                  "ap_tolerancetype": [{"id": 5, "number": "T1", "controller": "ap_finapbill", "controlitem": "amount", "controlitemname": "金额",
                   "contraster": "ap_finapbill", "contrastitem": "quantity", "contrastitemname": "数量"}]},
                 "open": {"form": "bos_list", "entity": "ap_tolerancetype"}}""")
                .shows("controlitem=amount, controlitemname=Amount,", "contrastitem=quantity, contrastitemname=Quantity");
    }
}
