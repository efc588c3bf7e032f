/*
 * Checks the project reference form, which lists one row per entity referencing the project given
 * by proId, with app and cloud names. It also runs the viewreference operation checks from this
 * form.
 */
package kd.bd.assistant.plugin.basedata;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectRefListPluginTest {
    /**
     * WBS 501 references project 201. Its app row, bd, belongs to cloud 61.
     */
    private static Scenario run(String steps) {
        return Scenario.run("""
                {'rows': {'bd_project': [{'id': 201, 'number': 'P1'}, {'id': 202, 'number': 'P2'}],
                  'bd_assistant_wbs': [{'id': 501, 'project': 201}],
                  'bos_devportal_bizcloud': [{'id': 61, 'number': 'BAMP', 'name': '基础服务云'}],
                  'bos_devportal_bizapp': [{'id': 62, 'number': 'bd', 'name': '基础资料', 'bizcloud': 61}]},
                 'open': {'form': 'bd_project_ref', 'customParams': {'proId': 201}}, 'steps': [""" + steps + "]}");
    }

    @Test
    public void oneRowPerReferencingEntity() {
        // The single referencing entity gives one entry row labelled WBS, with app and cloud
        // names, after a view update.
        run("").shows("updateView entryentity", "entryentity[0]: {appname=基础资料, bizcloud=基础服务云, billtype=WBS}");
        // When the app row has no bizcloud, the entry simply lacks the bizcloud key.
        Scenario.run("""
                {'rows': {'bd_assistant_wbs': [{'id': 501, 'project': 201}], 'bos_devportal_bizapp': [{'id': 62, 'number': 'bd', 'name': '基础资料'}]},
                 'open': {'form': 'bd_project_ref', 'customParams': {'proId': 201}}}""").shows("entryentity[0]: {appname=基础资料, billtype=WBS}");
    }

    @Test
    public void viewReference() {
        // The same selection sequence as on the project list is expected to give the same three
        // tips and the same form.
        run("{'op': 'viewreference'}, {'select': [201, 202]}, {'op': 'viewreference'}, {'select': [202]}, {'op': 'viewreference'},"
                + "{'select': [201]}, {'op': 'viewreference'}")
                .shows("tip: 请选择项目。", "tip: 请选择单个项目。", "tip: 该项目没有被引用。", "showForm bd_project_ref NonModal params={proId=201}");
    }
}
