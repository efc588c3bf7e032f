package kd.bos.standin;

import static org.junit.Assert.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Runs a scenario text through the runner, as a user's run goes, and checks what it printed. */
public final class Scenario {
    public final List<String> lines;

    private Scenario(List<String> lines) {
        this.lines = lines;
    }

    /** Runs the scenario JSON (write it as a text block). */
    public static Scenario run(String json) {
        return new Scenario(FormRunner.run(json));
    }

    public boolean has(String part) {
        for (String l : lines) {
            if (l.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Asserts that some printed line contains each of the parts. */
    public Scenario shows(String... parts) {
        for (String p : parts) {
            assertTrue("no line contains <" + p + "> in:\n" + String.join("\n", lines), has(p));
        }
        return this;
    }

    /** Asserts that no printed line contains any of the parts. */
    public Scenario lacks(String... parts) {
        for (String p : parts) {
            assertTrue("a line contains <" + p + "> in:\n" + String.join("\n", lines), !has(p));
        }
        return this;
    }

    /** A stored row after the run (a resolved copy), or null. */
    public DynamicObject stored(String entity, Object pk) {
        return Store.load(entity, pk);
    }
}
