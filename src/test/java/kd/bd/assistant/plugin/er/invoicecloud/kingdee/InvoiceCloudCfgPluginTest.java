/*
 * These tests cover the invoice-cloud config form: filling tax data from an org, fetching
 * credentials with btn_gtcfg, validating on save, and caching after save. `run` opens a rows
 * object with country, org 100 and the XH flag, and rest either adds rows or closes the object.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.ErCacheUtils;
import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.InvoiceCloudCfgBO;
import kd.bos.standin.Scenario;

public class InvoiceCloudCfgPluginTest {
    /**
     * The value of the XH flag is filled in by formatted.
     */
    private static final String ROWS = """
            "bd_country": [{"id": 7, "number": "CN"}, {"id": 8, "number": "US"}],
            "bos_org": [{"id": 100, "number": "O1", "ftaxregnum": "1234567890", "ffirmname": "甲公司", "country": 7}],
            "er_stdconfig": [{"id": 1, "key": "invoicecloud.invoicecloudxh", "value": "%s"}]""";

    private static Scenario run(String xh, String rest) {
        // rest must start with ", " to add rows or with "}" to close the rows object.
        return Scenario.run("{\"rows\": {" + ROWS.formatted(xh) + rest);
    }

    @Test
    public void orgFillsTaxDataAndButtonFetchesCredentials() {
        // Setting org 100 fills tax number, firm name and country. The button then copies the
        // credentials of the stored config with the same org and tax number.
        run("true", """
                , "er_bd_kdinvoicecloudcfg": [{"id": 1, "org": 100, "taxregnum": "1234567890", "client_id": "cid",
                  "client_secret": "sec", "encrypt_key": "key"}]},
                 "open": "er_bd_kdinvoicecloudcfg", "steps": [{"set": "org", "value": 100}, {"item": "btn_gtcfg"}]}
                """).shows("taxregnum=1234567890, firmname=甲公司, country=CN#7", "client_id=cid, client_secret=sec, encrypt_key=key");
    }

    @Test
    public void fetchNeedsOrgAndTaxNumber() {
        // Clearing the tax number makes the button report an error instead of fetching.
        run("true", "}, \"open\": \"er_bd_kdinvoicecloudcfg\", \"steps\": [{\"set\": \"org\", \"value\": 100},"
                + " {\"set\": \"taxregnum\", \"value\": \"\"}, {\"item\": \"btn_gtcfg\"}]}")
                .shows("error: 请填写组织和税号");
    }

    @Test
    public void saveChecksTaxNumberLengthInsideCountryRange() {
        // With a 5-digit number, the save is refused under the default range and refused again
        // under "CN,HK", since country CN is inside. It passes once country is 8 (US).
        Scenario s = run("true", """
                }, "open": "er_bd_kdinvoicecloudcfg", "steps": [{"set": "org", "value": 100}, {"set": "taxregnum", "value": "12345"},
                  {"op": "save"}, {"set": "taxlenvalidrang", "value": "CN,HK"}, {"op": "save"}, {"set": "country", "value": 8}, {"op": "save"}]}
                """).shows("tip: 企业税号长度应为10、15、17、18、20，请修改后再保存。");
        assertEquals("cancelled cancelled success", s.lines.stream().filter(l -> l.contains("operation save"))
                .map(l -> l.contains("cancelled") ? "cancelled" : "success").collect(Collectors.joining(" ")));
    }

    @Test
    public void withoutXhClientIdentifiersAreRequired() {
        // Without the XH flag, the client identifiers are required, so save fails while clientkey
        // is missing. With the flag, the same steps save.
        String rest = """
                }, "open": "er_bd_kdinvoicecloudcfg", "steps": [{"set": "org", "value": 100}, {"set": "client_id", "value": "c"},
                 {"set": "clients", "value": "c"}, {"op": "save"}]}
                """;
        run("false", rest).shows("operation save: failed", "请录入发票云“组织标识”、“客户端标识”、“接入标识”。");
        run("true", rest).shows("operation save: success");
    }

    @Test
    public void saveCachesConfigByOrgAndTaxNumber() {
        // The button after save returns the saved secret "new", not the typed one.
        run("false", """
                , "er_bd_kdinvoicecloudcfg": [{"id": 1, "org": 100, "taxregnum": "1234567890", "client_secret": "old"}]},
                 "open": "er_bd_kdinvoicecloudcfg", "steps": [{"set": "org", "value": 100}, {"set": "client_id", "value": "c"},
                  {"set": "clients", "value": "c"}, {"set": "clientkey", "value": "k"}, {"set": "client_secret", "value": "new"},
                  {"op": "save"}, {"set": "client_secret", "value": "typed"}, {"item": "btn_gtcfg"}]}
                """).shows("operation save: success", "client_secret=new");
        // The cache maps org 100 to its tax number and that tax number to the config with its
        // secret.
        assertEquals("1234567890", ErCacheUtils.get("er_bd_kdinvoicecloudcfg::org", "100", String.class));
        assertEquals("new", ErCacheUtils.get("er_bd_kdinvoicecloudcfg::taxregnum", "1234567890", InvoiceCloudCfgBO.class).getClientSecret());
    }
}
