/*
 * Checks the trip subaccount list in two ways: which name column shows for the server custom
 * parameter across the list, the opened bill and the batch edit dialog, and how batch editing the
 * account name works. run seeds two subaccounts, U1 named a and U2 named b, with empty user
 * tables.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ErCTTripUserSubAccountListPluginTest {
    private static Scenario run(String params, String steps) {
        return Scenario.run("""
                {"sql": ["create table t_sec_user(fid bigint)", "create table t_sec_user_e(fid bigint, fauditstatus varchar(1))"],
                 "rows": {"er_corpusersubaccount": [{"id": 1, "number": "U1", "subaccountname": "a", "entryentity": [{}]},
                  {"id": 2, "number": "U2", "subaccountname": "b", "entryentity": [{}]}]},
                 "open": {"form": "bos_list", "entity": "er_corpusersubaccount", "customParams": {%s}}, "steps": [%s]}
                """.formatted(params, steps));
    }

    @Test
    public void nameColumnFollowsServerOnListEditFormAndDialog() {
        // With server MEITUAN, the list and the opened bill both swap subaccountname for
        // tripbizsubaccountname, and the batch dialog shows the trip column.
        run("\"server\": \"MEITUAN\"", "{\"openBill\": 1}, {\"close\": true}, {\"select\": [1]}, {\"item\": \"batcheditaccountname\"}")
                .shows("[bos_list er_corpusersubaccount] visible false: subaccountname",
                "[bos_list er_corpusersubaccount] visible true: tripbizsubaccountname", "[er_corpusersubaccount] visible false: subaccountname",
                "[er_corpusersubaccount] visible true: tripbizsubaccountname", "[er_batchedit_accountname] visible true: tripbizsubaccountname");
    }

    @Test
    public void batchEditNeedsSelection() {
        // With no rows selected, the item is cancelled with a tip and no dialog opens.
        run("", "{\"item\": \"batcheditaccountname\"}").shows("tip: 请选择至少一条数据进行修改。", "item batcheditaccountname cancelled")
                .lacks("showForm");
    }

    @Test
    public void batchEditSavesSelectedRows() {
        // The dialog returns editValue to the list, which writes the value to the selected rows,
        // refreshes and reports success.
        Scenario s = run("", """
                {"select": [1]}, {"item": "batcheditaccountname"}, {"set": "subaccountname", "value": "new"}, {"click": "btnok"}""")
                .shows("[er_batchedit_accountname] visible true: subaccountname", "returnDataToParent: {editValue=new}",
                        "[er_batchedit_accountname] close", "invokeOperation refresh", "row 0: number=U1, subaccountname=new", "success: 修改成功。");
        // Only the selected subaccount 1 changes; subaccount 2 keeps b.
        assertEquals("new", s.stored("er_corpusersubaccount", 1L).getString("subaccountname"));
        assertEquals("b", s.stored("er_corpusersubaccount", 2L).getString("subaccountname"));
    }
}
