/*
 * These tests cover the costing-info list of session org 11, holding C1 and C3 of org 11 and C2 of
 * org 12. They check what the batch-update button does for each case and how list operations treat
 * their options. `run` takes the permission items granted to user 1 on bd_materialcalinfo as a raw
 * JSON list, and the steps.
 */
package kd.bd.assistant.plugin.cal;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class MaterialCalInfoListPluginTest {
    private static Scenario run(String perm, String steps) {
        return Scenario.run("""
                {"session": {"org": 11}, "rows": {"bd_materialcalinfo": [{"id": 81, "number": "C1", "createorg": 11}, {"id": 82, "number": "C2", "createorg": 12},
                  {"id": 83, "number": "C3", "createorg": 11}]},
                 "settings": {"permissions": {"users": {"1": {"orgs": [11], "items": {"bd_materialcalinfo": [%s]}}}}},
                 "open": {"form": "bos_list", "entity": "bd_materialcalinfo"}, "steps": [%s]}
                """.formatted(perm, steps));
    }

    @Test
    public void batchUpdateOpensDialogForOwnRows() {
        // With the listed item granted and only own-org rows selected, the dialog opens with the
        // entity, the ids and an id-to-number map.
        run("\"4715a0df000000ac\"", "{\"select\": [81, 83]}, {\"item\": \"bar_batchupdate\"}")
                .shows("showForm bd_calbatchupdfield Modal caption=批量修改 params={entityNumber=bd_materialcalinfo, dataIds=[81, 83],"
                        + " idNumberMap={81=C1, 83=C3}}", "[bd_calbatchupdfield] open");
    }

    @Test
    public void batchUpdateRefusesOtherOrgOrNoPermission() {
        // Selecting C2 of org 12 stops the button with a tip naming C2. Without the item, each row
        // is listed in an operation result. With no selection, neither a form nor a tip appears.
        run("\"4715a0df000000ac\"", "{\"select\": [81, 82]}, {\"item\": \"bar_batchupdate\"}")
                .shows("tip: C2：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。").lacks("showForm");
        run("", "{\"select\": [81, 83]}, {\"item\": \"bar_batchupdate\"}").shows("showForm bos_operationresult Modal params={errorMsg="
                + "C1：该用户在当前业务组织下没有修改权限。", "C3：该用户在当前业务组织下没有修改权限。").lacks("bd_calbatchupdfield");
        run("", "{\"item\": \"bar_batchupdate\"}").lacks("showForm", "tip:");
    }

    @Test
    public void operationsDropBatchSize() {
        // batchop_batchsize is dropped from the operation options while other keys such as x pass
        // through.
        run("", "{\"select\": [81]}, {\"op\": \"delete\", \"option\": {\"batchop_batchsize\": \"1\", \"x\": \"1\"}}")
                .shows("operation delete: success ids=[81] option={x=1}");
    }
}
