/*
 * Checks the project status flowchart. A toolbar item on the status list opens it as a modal, and
 * its chart control receives category and node data, first for the general category and then for a
 * kind chosen by switching tab.
 */
package kd.bd.assistant.plugin.basedata.statusflow;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectStatusFlowPluginTest {
    /**
     * One general status, 31, and one status, 32, of kind 12.
     */
    private static final String ROWS = """
            'rows': {'bd_projectkind': [{'id': 12, 'number': 'K1', 'name': '软件'}],
             'bd_projectstatus': [{'id': 31, 'number': 'S1', 'name': '开工'}, {'id': 32, 'number': 'S2', 'name': '验收', 'projectkind': 12}]},
            """;

    @Test
    public void flowChartButtonOpensModal() {
        // The bar_status_flowchart item opens the flow form as a fixed-size modal.
        Scenario.run("{" + ROWS + "'open': {'form': 'bos_list', 'entity': 'bd_projectstatus'}, 'steps': [{'item': 'bar_status_flowchart'}]}")
                .shows("showForm bd_projectstatus_flow Modal 1080pxx600px", "[bd_projectstatus_flow] open");
    }

    @Test
    public void initialAndCategoryData() {
        // Initial data lists the general category with an empty id followed by each kind, selects
        // the empty id, and holds node 31. Switching to tab 12 sends data for that kind only, with
        // node 32 and no lines.
        Scenario.run("{" + ROWS + "'open': 'bd_projectstatus_flow', 'steps': [{'custom': 'ctl_flowchart', 'eventName': 'onSwitchTab',"
                + "'eventArgs': {'categoryId': '12'}}]}")
                .shows("ctl_flowchart data: {\"categories\":[{\"id\":\"\",\"name\":\"通用\"},{\"id\":\"12\",\"name\":\"软件\"}],\"categoryId\":\"\"",
                        "\"nodes\":[{\"id\":\"31\",\"name\":\"开工\"", "ctl_flowchart data: {\"categoryId\":\"12\",\"lines\":[],\"nodes\":[{\"id\":\"32\"");
    }
}
