// Stand-in machinery: the run's log; every line the view is told is printed and kept here.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo = true;

    private Out() {
    }

    public static void print(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void reset(boolean echoToStdout) {
        LINES.clear();
        echo = echoToStdout;
    }
}
