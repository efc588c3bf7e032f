/*
 * These tests check that the billing pool config form opens only when the std-config flag XH is
 * set. They also cover how canimport drives required fields, and how BdErStdConfig holds the flag
 * per thread over the ErCacheUtils cache.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.ErCacheUtils;
import kd.bd.assistant.plugin.er.invoicecloud.utils.BdErStdConfig;
import kd.bos.standin.Scenario;

public class BillingPoolCfgFormPluginTest {
    private static final String XH = "invoicecloud.invoicecloudxh";

    @Test
    public void opensOnlyWithXhInvoiceCloud() {
        // "TRUE" in upper case still opens the form, while "false" cancels it with the message.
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
        // canimport 1 makes equalwl and equalcostcompany required, and 0 releases them, in exactly
        // that order.
        List<String> lines = Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "true"}]},
                 "open": "er_billingpoolcfg", "steps": [{"set": "canimport", "value": "1"}, {"set": "canimport", "value": "0"}]}
                """).lines;
        assertEquals("[[er_billingpoolcfg] mustInput true: equalwl, [er_billingpoolcfg] mustInput true: equalcostcompany,"
                + " [er_billingpoolcfg] mustInput false: equalwl, [er_billingpoolcfg] mustInput false: equalcostcompany]",
                lines.stream().filter(l -> l.contains("mustInput")).collect(Collectors.toList()).toString());
    }

    @Test
    public void stdConfigIsReadOncePerThread() throws InterruptedException {
        // After the stored value is saved as false, reopening still succeeds because the earlier
        // reading is reused.
        Scenario.run("""
                {"rows": {"er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "true"}]},
                 "open": "er_billingpoolcfg", "steps": [{"open": {"form": "er_stdconfig", "pk": 1}},
                  {"set": "value", "value": "false"}, {"op": "save"}, {"open": "er_billingpoolcfg"}]}
                """).shows("[store] er_stdconfig 1: {id=1, key=invoicecloud.invoicecloudxh, value=false}").lacks("open cancelled");
        // The cache entry still holds "true" after the store changed.
        assertEquals("true", ErCacheUtils.get("er_stdconfig", XH, String.class));
        // With the cache overwritten, this thread still reads true while a new thread reads false.
        // So the value is held per thread rather than read from the cache on each call.
        ErCacheUtils.put("er_stdconfig", XH, "NULL");
        assertTrue(BdErStdConfig.getBoolean(XH));
        boolean[] other = {true};
        Thread t = new Thread(() -> other[0] = BdErStdConfig.getBoolean(XH));
        t.start();
        t.join();
        assertFalse(other[0]);
    }
}
