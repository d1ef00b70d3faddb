// Stand-in for Minecraft's Vec3Argument (host): parses "x y z", each absolute or ~relative; whole x and z
// numbers are moved to the block centre.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Parses three world coordinates into WorldCoordinates. Unlike Minecraft's Vec3Argument, it offers
 * no suggestions or examples, so brigadier's empty defaults apply, and a ^ local coordinate fails
 * in readDouble.
 */
public class Vec3Argument implements ArgumentType<WorldCoordinates> {
    public static Vec3Argument m_120841_() {
        return new Vec3Argument();
    }

    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, WorldCoordinates.class).getPosition(context.getSource());
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinates.WorldCoordinate x = coordinate(reader, true);
        expectSpace(reader, start);
        WorldCoordinates.WorldCoordinate y = coordinate(reader, false);
        expectSpace(reader, start);
        WorldCoordinates.WorldCoordinate z = coordinate(reader, true);
        return new WorldCoordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
        }
        reader.skip();
    }

    private static WorldCoordinates.WorldCoordinate coordinate(StringReader reader, boolean centreCorrect)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw CommandSyntaxException.at(reader, "Expected a coordinate");
        }
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new WorldCoordinates.WorldCoordinate(true, 0.0D);
            }
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        if (!relative && centreCorrect && !text.contains(".")) {
            value += 0.5D;
        }
        return new WorldCoordinates.WorldCoordinate(relative, value);
    }
}
