/*
 * Checks the project financial-info batch update through Scenario scripts, which load rows, open a
 * form, replay user steps and record a line for each resulting UI event. From the project list,
 * selecting two projects and running profininfoupd opens bd_projectbatchupdfield. Its OK button
 * returns success to the list and closes it, after which the list shows a success message and
 * refreshes. Stored rows are then read back to see which fields were written.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Scenario;

public class FinInfoBatchUpdatePluginTest {
    @Test
    public void batchUpdateFromProjectList() {
        Scenario s = Scenario.run("""
                {"rows": {"bos_org": [{"id": 100, "number": "O1"}, {"id": 101, "number": "O2"}],
                  "bd_currency": [{"id": 1, "number": "CNY"}], "bd_exratetable": [{"id": 4}],
                  "bd_project": [{"id": 5, "number": "P1", "accountorg": 101}, {"id": 6, "number": "P2", "costcarrymethod": "2"}]},
                 "open": {"form": "bos_list", "entity": "bd_project"},
                 "steps": [{"select": [5, 6]}, {"op": "profininfoupd"}, {"set": "accountorg", "value": 100},
                  {"set": "currency", "value": 1}, {"set": "exratetable", "value": 4}, {"set": "isinvoice", "value": true},
                  {"set": "feecarrymethod", "value": "1"}, {"click": "btnok"}]}
                """).shows("[bd_projectbatchupdfield] returnDataToParent: success", "[bd_projectbatchupdfield] close",
                "[bos_list bd_project] success: 批量更新成功。", "[bos_list bd_project] invokeOperation refresh");
        DynamicObject p1 = s.stored("bd_project", 5L);
        DynamicObject p2 = s.stored("bd_project", 6L);
        // Project 5 keeps its own accounting org 101, while project 6, which had none, takes the
        // entered 100. So accountorg is expected to fill only empty values, while isinvoice and
        // exratetable are written to project 5 regardless.
        assertEquals(101L, p1.getLong("accountorg_id"));
        assertEquals(100L, p2.getLong("accountorg_id"));
        assertEquals("CNY", p2.getString("currency.number"));
        assertEquals(true, p1.getBoolean("isinvoice"));
        assertEquals(4L, p1.getLong("exratetable_id"));
        assertEquals("1", p2.getString("feecarrymethod"));
        // Setting feecarrymethod on project 6 is expected to clear its earlier costcarrymethod
        // "2", so the two carry methods never stay set together.
        assertNull(p2.get("costcarrymethod"));
    }

    @Test
    public void noIdsGivesTip() {
        // Opened directly with an empty ids list, OK must only show the "no data to update" tip,
        // with no return to a parent and no close.
        Scenario.run("""
                {"open": {"form": "bd_projectbatchupdfield", "customParams": {"entitynumber": "bd_project", "ids": []}},
                 "steps": [{"click": "btnok"}]}
                """).shows("tip: 未找到需要更新的数据。").lacks("returnDataToParent", "close");
    }
}
