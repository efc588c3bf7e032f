/*
 * Checks the tree shown beside the project kind F7. A helper opens the F7 with given custom
 * parameters and collects the child node lines. The cases cover the default order and a treeNodes
 * parameter that supplies the nodes itself.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ProjectKindF7TreeFilterPluginTest {
    /**
     * Only lines with the indent of first-level children match "tree:   ", so the root is left
     * out. The regex strips everything up to the node text.
     */
    private static String tree(String params) {
        Scenario s = Scenario.run("""
                {'rows': {'bd_projectkind': [{'id': 12, 'number': 'K2', 'name': '乙'}, {'id': 11, 'number': 'K1', 'name': '甲'}]},
                 'open': {'form': 'bos_listf7', 'entity': 'bd_projectkind', 'customParams': {""" + params + "}}}");
        return s.lines.stream().filter(l -> l.contains("tree:   ")).map(l -> l.replaceAll(".*tree: +", "")).toList().toString();
    }

    @Test
    public void nodesOrderedByNumber() {
        // Nodes are sorted by number, K1 before K2, although the rows list K2 first. Nodes without
        // children carry the leaf mark.
        assertEquals("[甲 (11) leaf, 乙 (12) leaf]", tree(""));
    }

    @Test
    public void treeNodesParamReplacesRootChildren() {
        // The treeNodes JSON array replaces the children outright. Its node keeps the given text
        // and gets no leaf mark.
        assertEquals("[只有乙 (12)]", tree("'treeNodes': '[{\"id\": \"12\", \"text\": \"只有乙\"}]'"));
    }
}
