package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BillingPoolCfgFormPluginTest {
    @Test
    public void opensOnlyWithXhInvoiceCloud() {
        Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "TRUE"}]},
                 "open": "er_billingpoolcfg"}
                """).shows("[er_billingpoolcfg] open er_billingpoolcfg").lacks("open cancelled");
        Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "false"}]},
                 "open": "er_billingpoolcfg"}
                """).shows("open cancelled: 账单池暂时仅支持星瀚发票云（旗舰版），请切换后再使用。");
    }

    @Test
    public void canImportMakesMatchFieldsMustInput() {
        Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "true"}]},
                 "open": "er_billingpoolcfg", "steps": [{"set": "canimport", "value": "1"}, {"set": "canimport", "value": "0"}]}
                """).shows("mustInput true: equalwl", "mustInput true: equalcostcompany",
                "mustInput false: equalwl", "mustInput false: equalcostcompany");
    }

    @Test
    public void stdConfigIsReadOncePerThread() {
        Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "true"}]},
                 "open": "er_billingpoolcfg", "steps": [{"open": {"form": "er_stdconfig", "pk": 1}},
                  {"set": "value", "value": "false"}, {"op": "save"}, {"open": "er_billingpoolcfg"}]}
                """).shows("[store] er_stdconfig 1: {id=1, key=invoicecloud.invoicecloudxh, value=false}").lacks("open cancelled");
    }
}
