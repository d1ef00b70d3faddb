// Part of the stand-in host: what the host shows of the game (messages to the player, packets), kept and printed.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class HostLog {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo;

    private HostLog() {
    }

    public static synchronized void print(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static void setEcho(boolean value) {
        echo = value;
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
