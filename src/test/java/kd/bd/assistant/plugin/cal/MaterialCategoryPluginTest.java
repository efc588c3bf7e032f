/*
 * These tests open the material category and category group forms as session user 7 and check
 * copying and editability. `run` takes a raw settings fragment and the open value.
 */
package kd.bd.assistant.plugin.cal;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class MaterialCategoryPluginTest {
    private static Scenario run(String settings, String open) {
        return Scenario.run("""
                {"session": {"user": 7}, "settings": {%s},
                 "rows": {"bd_materialcategory": [{"id": 91, "number": "K1", "name": "原料"}],
                  "bd_materialcategorygroup": [{"id": 95, "number": "G1", "name": "组"}]},
                 "open": %s}
                """.formatted(settings, open));
    }

    @Test
    public void copyAppendsSuffix() {
        // A copy appends "+copy" to both number and name, for example K1 becomes K1+copy.
        run("", "{\"form\": \"bd_materialcategory\", \"copy\": 91}").shows("data (changed): {number=K1+copy, name=原料+copy}");
        run("", "{\"form\": \"bd_materialcategorygroup\", \"copy\": 95}").shows("data (changed): {number=G1+copy, name=组+copy}");
    }

    @Test
    public void nameEditableOnlyWithModifyRight() {
        String open = "{\"form\": \"bd_materialcategory\", \"pk\": 91}";
        // With no permissions, name and remark are disabled. They are enabled for a super user, or
        // for user 7 across all orgs holding the listed item on bd_materialcategory.
        run("", open).shows("enable false: name,remark");
        run("\"permissions\": {\"superUsers\": [7]}", open).shows("enable true: name,remark");
        run("\"permissions\": {\"users\": {\"7\": {\"allOrgs\": true, \"items\": {\"bd_materialcategory\": [\"4715a0df000000ac\"]}}}}", open)
                .shows("enable true: name,remark");
    }
}
