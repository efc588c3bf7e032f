// Stand-in of the platform's logger: "{}" placeholders filled; warnings and errors go to stderr, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
    }

    public void info(String msg, Object... args) {
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int a = 0;
        int from = 0;
        String text = String.valueOf(msg);
        for (int i = text.indexOf("{}"); i >= 0 && a < args.length; i = text.indexOf("{}", from)) {
            sb.append(text, from, i).append(args[a++]);
            from = i + 2;
        }
        sb.append(text.substring(from));
        System.err.println("[" + level + "] " + name + ": " + sb);
        // A trailing Throwable is printed only as its toString text here, without the stack trace
        // a platform logger writes.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            System.err.println("    " + args[args.length - 1]);
        }
    }
}
