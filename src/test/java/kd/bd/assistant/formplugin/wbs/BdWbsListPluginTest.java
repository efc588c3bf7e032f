/*
 * Checks the WBS list: the default project filter, the rules for scheme searches, the project
 * passed to a new WBS, and the project tree. run seeds three projects, with 203 at status A, and
 * four WBS, three of them under project 201 with differing createtime.
 */
package kd.bd.assistant.formplugin.wbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BdWbsListPluginTest {
    private static Scenario run(String steps) {
        return Scenario.run("""
                {'rows': {'bd_project': [{'id': 202, 'number': 'P2', 'name': '乙', 'status': 'C'}, {'id': 201, 'number': 'P1', 'name': '甲', 'status': 'C'},
                   {'id': 203, 'number': 'P0', 'status': 'A'}],
                  'bd_assistant_wbs': [{'id': 502, 'name': '二', 'project': 201, 'createtime': '2024-01-03'},
                   {'id': 501, 'name': '一', 'project': 201, 'createtime': '2024-01-02'}, {'id': 504, 'name': '四', 'project': 201, 'createtime': '2024-01-01'},
                   {'id': 503, 'name': '三', 'project': 202}]},
                 'open': {'form': 'bos_list', 'entity': 'bd_assistant_wbs'}, 'steps': [""" + steps + "]}");
    }

    /**
     * Collects the tree lines, dropping everything up to "tree: " and the trailing part that the
     * pattern matches.
     */
    private static String tree(Scenario s) {
        return s.lines.stream().filter(l -> l.contains("tree: ")).map(l -> l.replaceAll(".*tree: +| \\(8609.*", "")).toList().toString();
    }

    @Test
    public void defaultProjectOnFilterColumn() {
        run("").shows("filter project.number default 201");
    }

    @Test
    public void schemeSearchWithoutProjectNumber() {
        // A scheme search without a project.number condition is refused, and so is one whose
        // project number value is blank.
        run("{'search': {}, 'scheme': [{'FieldName': ['name'], 'Value': ['一']}]}").shows("error: KDBizException: 方案查询未设置项目号过滤条件。");
    }

    @Test
    public void schemeSearchWithEmptyProjectNumber() {
        run("{'search': {}, 'scheme': [{'FieldName': ['project.number'], 'Value': ['']}]}")
                .shows("error: KDBizException: 方案查询项目号过滤条件值不能为空。");
    }

    @Test
    public void newWbsGetsProject() {
        // The first new WBS gets the default project 201; after a search on project id 202, the
        // next new WBS gets 202.
        run("{'openBill': 'new'}, {'close': true}, {'search': {'FieldName': ['project.id'], 'Value': ['202']}}, {'openBill': 'new'}")
                .shows("ADDNEW params={project=201}", "ADDNEW params={project=202}", "project=P2#202");
    }

    @Test
    public void treeByCreateTimeOfChosenProject() {
        // Each project line reads name(number) and is followed by its WBS in createtime order,
        // 504, 501, 502; P0 does not appear.
        assertEquals("[甲(P1), 四 (504) leaf, 一 (501) leaf, 二 (502) leaf, 乙(P2), 三 (503) leaf]",
                tree(run("{'search': {'FieldName': ['project.number'], 'Value': ['P2']}}")));
    }
}
