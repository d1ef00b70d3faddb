// The example: boots the mod in the stand-in host, then reads lines from standard input. "/command" runs
// as typed by the player (permission level 2; the server has vanilla's /tp, /setblock, /fill, /item and /reload);
// "tick N" advances N server and client ticks; "key NAME [N]" presses the key mapping of that name for one tick (or
// holds it N ticks); "turn DX DY" moves the mouse by that many degrees (yaw, pitch), as Minecraft's mouse handler
// turns the player; "hud"
// prints the text the HUD overlays draw in one frame; "player NAME X Y Z" lets another player join there;
// "vehicle ID" puts the player in a stand-in vehicle of that id; "gunner ID [PROFILE]" places one 16 blocks away
// with an AI gunner of the profile in its first seat; "fire" holds the fire key until the player's station has
// shot its selected weapon; "modding [CHOICE]" uses the vehicle mod's modding tool on the ridden vehicle (its screen's facts; a
// choice clicked in it).
// The first program argument, if any, is the folder of data packs to read (as the system property rvp.dataPacks).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("rvp.dataPacks", args[0]);
        }
        HostLog.setEcho(true);
        StandInHost host = StandInHost.get();
        System.out.println("Loaded " + host.mods() + "; player " + host.player().m_7755_().getString()
                + " at " + host.player().m_20182_() + ". Type /command, tick N, key NAME, turn DX DY, hud, player NAME X Y Z, vehicle ID, gunner ID, fire or modding [CHOICE].");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.startsWith("/")) {
                host.command(line);
            } else if (line.startsWith("tick")) {
                String count = line.substring(4).strip();
                host.tick(count.isEmpty() ? 1 : Integer.parseInt(count));
                System.out.println("[tick] server tick " + host.server().m_129921_());
            } else if (line.startsWith("player ")) {
                String[] words = line.substring("player ".length()).strip().split("\\s+");
                host.addPlayer(words[0], new net.minecraft.world.phys.Vec3(Double.parseDouble(words[1]),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            } else if (line.equals("hud")) {
                host.hud();
            } else if (line.startsWith("key ")) {
                String[] words = line.substring("key ".length()).strip().split("\\s+");
                host.pressKey(words[0], words.length > 1 ? Integer.parseInt(words[1]) : 1);
            } else if (line.startsWith("turn")) {
                String[] words = line.substring(4).strip().split("\\s+");
                try {
                    if (words.length != 2) {
                        throw new NumberFormatException();
                    }
                    host.turn(Double.parseDouble(words[0]), Double.parseDouble(words[1]));
                } catch (NumberFormatException e) {
                    System.out.println("Bad turn line: " + line + " (turn DX DY: degrees of yaw and pitch)");
                }
            } else if (line.equals("modding") || line.startsWith("modding ")) {
                host.useModdingTool(line.length() > 8 ? line.substring(8).strip() : null);
            } else if (line.equals("fire")) {
                host.fire();
            } else if (line.startsWith("gunner ")) {
                String[] words = line.substring("gunner ".length()).strip().split("\\s+");
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                if (words.length > 1) {
                    data.m_128359_("Profile", words[1]);
                }
                host.crewVehicle(words[0], "ywzj_rvp:gunner", data);
            } else if (line.startsWith("vehicle ")) {
                host.enterVehicle(line.substring("vehicle ".length()).strip());
            } else if (!line.isEmpty()) {
                System.out.println("Unknown input: " + line
                        + " (type /command, tick N, key NAME, turn DX DY, hud, player NAME X Y Z, vehicle ID, gunner ID [PROFILE], fire or modding [CHOICE])");
            }
        }
    }
}
