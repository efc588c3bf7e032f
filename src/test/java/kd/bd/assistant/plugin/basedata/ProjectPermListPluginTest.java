/*
 * Checks that projects created by another business app cannot be unaudited or deleted, on the list
 * and on the edit form. P1's systemtypebase is BAMP, P2's is PMGT and P3 has none. Only P2 is
 * refused, and each refusal names the operation and cancels it.
 */
package kd.bd.assistant.plugin.basedata;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectPermListPluginTest {
    /**
     * Both arguments are raw JSON text spliced into the script.
     */
    private static Scenario run(String open, String steps) {
        return Scenario.run("""
                {'rows': {'bos_devportal_bizcloud': [{'id': 61, 'number': 'BAMP'}, {'id': 62, 'number': 'PMGT'}],
                  'bd_project': [{'id': 201, 'number': 'P1', 'systemtypebase': 61}, {'id': 202, 'number': 'P2', 'systemtypebase': 62},
                   {'id': 203, 'number': 'P3'}]},
                 'open': """ + open + ", 'steps': [" + steps + "]}");
    }

    @Test
    public void listRefusesProjectsOfOtherApps() {
        // With all three selected, unaudit and delete name only P2 and are cancelled. Selecting
        // 201 and 203 then lets the delete succeed.
        run("{'form': 'bos_list', 'entity': 'bd_project', 'selected': [201, 202, 203]}", "{'op': 'unaudit'}, {'op': 'delete'}, {'select': [201, 203]}, {'op': 'delete'}")
                .shows("tip: 项目：P2 由其他业务应用创建，不允许反审核。", "operation unaudit cancelled", "tip: 项目：P2 由其他业务应用创建，不允许删除。",
                        "operation delete cancelled", "operation delete: success ids=[201, 203]").lacks("项目：P1", "项目：P3");
    }

    @Test
    public void editRefusesProjectOfOtherApp() {
        // On the edit form the tip has no project number, and save is still allowed for 202.
        run("{'form': 'bd_project', 'pk': 202}", "{'op': 'unaudit'}, {'op': 'delete'}, {'op': 'save'}")
                .shows("tip: 项目由其他业务应用创建，不允许反审核。", "operation unaudit cancelled", "tip: 项目由其他业务应用创建，不允许删除。",
                        "operation delete cancelled", "operation save: success ids=[202]");
    }

    @Test
    public void editWithoutOrWithBaseSystemTypePasses() {
        // P3 has no system type, so save and unaudit pass without any tip.
        run("{'form': 'bd_project', 'pk': 203}", "{'op': 'save'}, {'op': 'unaudit'}").shows("operation save: success", "operation unaudit: success")
                .lacks("tip:");
        // P1's BAMP type is accepted as its own, so delete passes.
        run("{'form': 'bd_project', 'pk': 201}", "{'op': 'delete'}").shows("operation delete: success").lacks("tip:");
    }
}
