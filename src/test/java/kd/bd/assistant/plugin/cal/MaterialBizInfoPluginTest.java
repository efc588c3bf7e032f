/*
 * These tests open the sales and purchase business-info forms, either from a material
 * (customParams openFromMaterial with useorg 11) or on their own. They check layout, defaults,
 * locking, save options and the audit message. `run` puts the open value and then any extra
 * top-level keys into a fixed seed. The seed has orgs 11 and 12, unit 51, material 61 and purchase
 * info 71, with control strategy 7 for sales info and the refresh parameter on. The createOrg
 * value that the forms keep in the page cache is read back through `Host`.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Scenario;

public class MaterialBizInfoPluginTest {
    private static Scenario run(String open, String rest) {
        // rest follows the open value directly, so when it is non-empty it must start with a
        // comma.
        return Scenario.run("""
                {"rows": {"bos_org": [{"id": 11, "number": "01"}, {"id": 12, "number": "02"}], "bd_measureunits": [{"id": 51, "number": "pcs"}],
                  "bd_material": [{"id": 61, "number": "M1"}],
                  "bd_materialpurchaseinfo": [{"id": 71, "number": "P1", "createorg": 11, "useorg": 11}]},
                 "settings": {"bdCtrlStrategy": {"bd_materialsalinfo": "7"},
                  "params": {"/KIUHEXROK3D": {"0": {"refreshinventorycategory": true}}}},
                 "open": %s %s}
                """.formatted(open, rest));
    }

    private static String fromMaterial(String form, String more) {
        // more lands inside customParams after useorg, so it must be empty or start with a comma.
        return "{\"form\": \"" + form + "\", \"customParams\": {\"openFromMaterial\": true, \"useorg\": 11" + more + "}}";
    }

    @Test
    public void layoutFromMaterialOrHidden() {
        // Opened from a material, custom control metas hide the material-info panels and createorg
        // and set the content panel background. Opened on its own, only showcreateorg is hidden.
        run(fromMaterial("bd_materialsalinfo", ""), "").shows("customControlMetas: [{id=fs_materialinfo, vi=0}, {id=materialinfo, vi=0},"
                + " {id=titleapanel, vi=0}, {id=createorg, vi=0}, {bc=#FFFFFF, id=conentpanel}]").lacks("visible false");
        run("\"bd_materialsalinfo\"", "").shows("visible false: showcreateorg").lacks("customControlMetas");
    }

    @Test
    public void newFromMaterialTakesItsValues() {
        // With materialid, baseunit and isAllEnable, the new record clears creator and createtime.
        // It takes M1, org 01#11 for the use, create and shown org, strategy 7 from the settings,
        // and unit 51 as sales unit.
        run(fromMaterial("bd_materialsalinfo", ", \"materialid\": 61, \"baseunit\": 51, \"isAllEnable\": true"), "")
                .shows("creator=null, createtime=null, masterid=M1#61, useorg=01#11, createorg=01#11, showcreateorg=01#11,"
                        + " ctrlstrategy=7, salesunit=pcs#51");
        // The create org of the new record is kept in the top view's page cache as the string
        // "11".
        assertEquals("11", Host.top().getPageCache().get("createOrg"));
        // Without those extra params, creator is not cleared.
        run(fromMaterial("bd_materialsalinfo", ""), "").lacks("creator=null");
    }

    @Test
    public void loadedRecordShowsCreateOrgLocked() {
        // A loaded record shows its create org but locks it, together with id, number, name and
        // masterid.
        run("{\"form\": \"bd_materialpurchaseinfo\", \"pk\": 71, \"customParams\": {\"openFromMaterial\": true, \"isAllEnable\": true}}", "")
                .shows("enable false: showcreateorg", "enable false: id,number,name,masterid", "showcreateorg=01#11");
    }

    @Test
    public void saveFromMaterialUsesCreateOrg() {
        // After createorg is switched to 12, the save carries useOrgID=12. The new record (first
        // id 100000) takes use org 12 and baseunit 51 as purchase unit.
        DynamicObject d = run(fromMaterial("bd_materialpurchaseinfo", ", \"baseunit\": 51"),
                ", \"steps\": [{\"set\": \"createorg\", \"value\": 12}, {\"op\": \"save\"}]").shows("option={useOrgID=12}")
                .stored("bd_materialpurchaseinfo", 100000L);
        assertEquals(12L, d.getLong("useorg_id"));
        assertEquals(51L, d.getLong("purchaseunit_id"));
        assertEquals("12", Host.top().getPageCache().get("createOrg"));
    }

    @Test
    public void conversionResultGetsCreateOrg() {
        // Under a botp_convertresult parent, the save carries createOrg=12 instead of useOrgID.
        // The cache is read from the first open view.
        DynamicObject d = run("{\"form\": \"bd_materialsalinfo\", \"parent\": \"botp_convertresult\"}",
                ", \"steps\": [{\"set\": \"createorg\", \"value\": 12}, {\"op\": \"save\"}]").shows("option={createOrg=12}")
                .stored("bd_materialsalinfo", 100000L);
        assertEquals(12L, d.getLong("useorg_id"));
        assertEquals("12", Host.openViews().get(0).getPageCache().get("createOrg"));
    }

    @Test
    public void auditMessageForRefreshedCategory() {
        // refresh_inventory_category holds a JSON array string. Only when it contains the audited
        // id "71" does the success carry the message, and with "72" no message is added.
        String audit = ", \"steps\": [{\"op\": \"audit\", \"option\": {\"refresh_inventory_category\": \"[\\\"9\\\",\\\"%s\\\"]\"}}]";
        run("{\"form\": \"bd_materialpurchaseinfo\", \"pk\": 71}", audit.formatted("71"))
                .shows("operation audit: success ids=[71] message=审核成功会自动更新存货核算相关单据和余额的存货类别，请留意系统消息。");
        run("{\"form\": \"bd_materialpurchaseinfo\", \"pk\": 71}", audit.formatted("72")).lacks("message=");
    }
}
