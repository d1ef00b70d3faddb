// The example: boots the mod in the stand-in host, then reads lines from standard input. "/command" runs
// as typed by the player (permission level 2); "tick N" advances N server and client ticks.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        HostLog.setEcho(true);
        StandInHost host = StandInHost.get();
        System.out.println("Loaded " + host.mods() + "; player " + host.player().m_7755_().getString()
                + " at " + host.player().m_20182_() + ". Type /command or tick N.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.startsWith("/")) {
                host.command(line);
            } else if (line.startsWith("tick")) {
                String count = line.substring(4).strip();
                host.tick(count.isEmpty() ? 1 : Integer.parseInt(count));
                System.out.println("[tick] server tick " + host.server().m_129921_());
            } else if (!line.isEmpty()) {
                System.out.println("Unknown input: " + line + " (type /command or tick N)");
            }
        }
    }
}
