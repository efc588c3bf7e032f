/*
 * Each test scripts the batch-update dialog that the costing-info list opens, using `Scenario`,
 * and checks the lines it records and the records it stores. Every scenario seeds costing infos
 * C1–C3 of session org 11, whose masters are M1–M3. It selects all three and clicks
 * bar_batchupdate before its own steps run. `run` splices three raw JSON fragments into the
 * template with `formatted`, in this order: extra rows, extra settings and extra steps. `field`
 * builds the step that picks a field key in combofield, and most steps then fill a value control
 * and press btnok.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Scenario;

public class CalInfoBatchUpdFieldFormPluginTest {
    /** The list of three private costing infos of org 11, all selected, and the batch update dialog open on it. */
    private static Scenario run(String rows, String settings, String steps) {
        // The fragments go in unescaped. So rows must be empty or end with a comma, and settings
        // must be empty or start with a comma. Steps must be non-empty, because the steps array
        // already ends with a comma after bar_batchupdate. C2 is given no baseunit, unlike C1 (51)
        // and C3 (52).
        return Scenario.run("""
                {"session": {"org": 11}, "rows": {"bd_material": [{"id": 61, "number": "M1"}, {"id": 62, "number": "M2"}, {"id": 63, "number": "M3"}],
                  "bd_materialcategory": [{"id": 91, "number": "K1"}], %s
                  "bd_materialcalinfo": [{"id": 81, "number": "C1", "createorg": 11, "masterid": 61, "status": "C", "ctrlstrategy": "7", "baseunit": 51},
                   {"id": 82, "number": "C2", "createorg": 11, "masterid": 62, "status": "C", "ctrlstrategy": "7"},
                   {"id": 83, "number": "C3", "createorg": 11, "masterid": 63, "status": "C", "ctrlstrategy": "7", "baseunit": 52}]},
                 "settings": {"permissions": {"users": {"1": {"orgs": [11], "items": {"bd_materialcalinfo": ["4715a0df000000ac"]}}}} %s},
                 "open": {"form": "bos_list", "entity": "bd_materialcalinfo"},
                 "steps": [{"select": [81, 82, 83]}, {"item": "bar_batchupdate"}, %s]}
                """.formatted(rows, settings, steps));
    }

    /**
     * The key is concatenated without escaping, so it must not contain a quote.
     */
    private static String field(String key) {
        return "{\"set\": \"combofield\", \"value\": \"" + key + "\"}";
    }

    @Test
    public void fieldChoiceShowsItsValueControl() {
        // The four choices are expected in order. calculatemode hides the F7 and fills the combo
        // with three items, group shows the F7 with a name display, and minqty shows the quantity
        // control. createtime is refused as an unsupported type. The final snapshot names kg#52,
        // the unit of C3.
        run("\"bd_measureunits\": [{\"id\": 51, \"number\": \"g\", \"precision\": 4}, {\"id\": 52, \"number\": \"kg\", \"precision\": 2}],"
                , "", field("calculatemode") + "," + field("group") + "," + field("minqty") + "," + field("createtime"))
                .shows("visible false: updatevaluef7", "visible true: updatevaluecombo", "comboItems updatevaluecombo: [A:加权平均法, B:移动平均法, C:先进先出法]",
                        "visible true: updatevaluef7", "updateControlMetadata updatevaluef7: {item={dsp=name}}", "visible true: updatevalueqty",
                        "tip: 不支持的字段类型。", "itemclasstypefield=bd_materialcategory, measureunit=kg#52");
    }

    @Test
    public void valueF7IsFilteredByField() {
        // Each F7 is checked for its lookup entity and filters. group opens enabled categories,
        // and createorg opens orgs with orgFuncId=10. calclass opens assistant detail data limited
        // to group 1001 and to the session org 11.
        run("", "", field("group") + ", {\"f7\": \"updatevaluef7\"}," + field("createorg") + ", {\"f7\": \"updatevaluef7\"},"
                + field("calclass") + ", {\"f7\": \"updatevaluef7\"}")
                .shows("f7 updatevaluef7: bos_listf7 of bd_materialcategory lookup Modal filters=[enable = '1']",
                        "f7 updatevaluef7: bos_listf7 of bos_org lookup Modal params={orgFuncId=10} filters=[enable = '1']",
                        "f7 updatevaluef7: bos_listf7 of bos_assistantdata_detail lookup Modal filters=[enable = '1', group = 1001,"
                                + " group = 1001 AND (createorg in (11))]");
    }

    @Test
    public void okChecksFieldAndValue() {
        // The four OK presses are made with no field, then with number, which is refused as not a
        // preset standard field. Then come createtime and group without a value, which asks for a
        // category. Nothing may succeed or close the dialog.
        Scenario s = run("", "", "{\"click\": \"btnok\"}," + field("number") + ", {\"click\": \"btnok\"}," + field("createtime")
                + ", {\"click\": \"btnok\"}," + field("group") + ", {\"click\": \"btnok\"}")
                .shows("tip: 请选择批改字段", "tip: 非出厂预置的标准产品字段，不允许批量修改。", "tip: 请按要求填写“存货类别”。").lacks("success", "close");
        // createtime (a date, also forbidden): the type check comes first, on choosing and on OK
        assertEquals(2, s.lines.stream().filter(l -> l.endsWith("tip: 不支持的字段类型。")).count());
    }

    @Test
    public void okSavesFreeRecordsAndRefusesLockedOrWithBalance() {
        // The balance row sits on material 62, the master of C2, and the lock is on C3 (id 83).
        // Only C1 is free, so the expected result is 1 success and 2 failures.
        Scenario s = run("\"cal_balance\": [{\"id\": 1, \"calorg\": 11, \"material\": 62, \"periodinqty\": 5}],",
                ", \"locks\": [{\"entity\": \"bd_materialcalinfo\", \"id\": 83, \"group\": \"modify\"}]",
                field("group") + ", {\"f7\": \"updatevaluef7\", \"select\": 91}, {\"click\": \"btnok\"}")
                .shows("[bos_list bd_materialcalinfo] showForm bos_operationresult Modal params={title=共3张单据；修改成功1张，已在更新存货核算相关存货类别，"
                        + "请留意系统消息；失败2张。, errorMsg=C3：该基础数据正在编辑中，请稍后再试或联系系统管理员。", "M2：物料有期初数据或者当期已发生业务，不允许修改。",
                        "sendFormAction bos_list", "[bd_calbatchupdfield] close", "log: bd_materialcalinfo 批量修改: 共3张单据");
        // C1 took category 91 and the session user 1 as modifier, while C2 was refused and keeps
        // group 0.
        DynamicObject c1 = s.stored("bd_materialcalinfo", 81L);
        assertEquals(91L, c1.getLong("group_id"));
        assertEquals(1L, c1.getLong("modifier_id"));
        assertEquals(0L, s.stored("bd_materialcalinfo", 82L).getLong("group_id"));
    }

    @Test
    public void okWithCostingRefreshRefusesVouchersAndRefreshes() {
        // With the refresh parameter on, M1's balance no longer blocks. Only M2's vouchered cost
        // record does, so two succeed. M3 must not appear among the errors.
        Scenario s = run("\"cal_balance\": [{\"id\": 1, \"calorg\": 11, \"material\": 61, \"periodinqty\": 5}],"
                + " \"cal_costrecord\": [{\"id\": 2, \"calorg\": 11, \"material\": 62, \"isvoucher\": true}],",
                ", \"params\": {\"/KIUHEXROK3D\": {\"0\": {\"refreshinventorycategory\": true}}}",
                field("group") + ", {\"set\": \"updatevaluef7\", \"value\": 91}, {\"click\": \"btnok\"}")
                .shows("errorMsg=M2：物料存在已生成凭证的单据，不允许修改。", "修改成功2张").lacks("M3：");
        // With the parameter on, the category change also reaches M1's balance row.
        assertEquals(91L, s.stored("cal_balance", 1L).getLong("materialcategory_id"));
    }

    @Test
    public void okAllSavedShowsSuccess() {
        // When all three succeed, the list shows a plain success message and no operation-result
        // form.
        run("", "", field("remark") + ", {\"set\": \"updatevaluetext\", \"value\": \"r\"}, {\"click\": \"btnok\"}")
                .shows("[bos_list bd_materialcalinfo] success: 操作成功，共修改3张单据，已在更新存货核算相关存货类别，请留意系统消息。",
                        "[bd_calbatchupdfield] close").lacks("bos_operationresult");
    }
}
