/*
 * Checks the fuzzy lookup on the project status field of the project form. Statuses of the
 * project's kind are offered together with general ones, and only general ones are offered when
 * the kind is cleared.
 */
package kd.bd.assistant.plugin.basedata;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectStatusBasedataControllerTest {
    @Test
    public void fuzzyLookupByProjectKindOrGeneral() {
        // With kind 12, the filter admits kind 12 or none, giving S1 and S2; S3 of kind 99 is
        // never offered. After group is cleared, only projectkind = 0 remains, giving S1.
        Scenario.run("""
                {'rows': {'bd_projectkind': [{'id': 12, 'number': 'K1'}],
                  'bd_projectstatus': [{'id': 31, 'number': 'S1'}, {'id': 32, 'number': 'S2', 'projectkind': 12}, {'id': 33, 'number': 'S3', 'projectkind': 99}]},
                 'open': {'form': 'bd_project', 'customParams': {'projectKindId': '12'}},
                 'steps': [{'lookup': 'prostatus', 'text': 'S'}, {'set': 'group', 'value': null}, {'lookup': 'prostatus', 'text': 'S'}]}""")
                .shows("lookup prostatus 'S' filters=[projectkind = 12 OR (projectkind = 0)]: [S1#31, S2#32]",
                        "lookup prostatus 'S' filters=[projectkind = 0]: [S1#31]");
    }
}
