// Part of the stand-in host: vanilla's /tp, /setblock, /fill and /item replace entity (op 2), with their usual
// feedback, so a player can move, turn, build and put on armor.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * register builds each command tree with small inline argument parsers, all needing permission
 * level 2; tp and item act on the players that players resolves, also updating the client's local
 * player when one is the host's, while setblock and fill share fill, which checks the box size and
 * counts changed blocks.
 */
final class VanillaCommands {
    /** The most blocks one /fill may change, as vanilla's. */
    private static final int FILL_LIMIT = 32768;

    /** The slots /item names. */
    private static final Map<String, EquipmentSlot> SLOTS = Map.of("armor.head", EquipmentSlot.HEAD, "armor.chest", EquipmentSlot.CHEST,
            "armor.legs", EquipmentSlot.LEGS, "armor.feet", EquipmentSlot.FEET, "weapon", EquipmentSlot.MAINHAND,
            "weapon.mainhand", EquipmentSlot.MAINHAND, "weapon.offhand", EquipmentSlot.OFFHAND);

    private VanillaCommands() {
    }

    /** An angle of /tp's rotation: absolute, or ~relative to the player's own. */
    private record Angle(boolean relative, float value) {
        float of(float current) {
            return relative ? current + value : value;
        }
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher, StandInHost host) {
        // A target is one unquoted word, not a vanilla entity selector: bracketed selector
        // arguments, @e and @r are not read, and players resolves only @s, @p, @a or an online
        // player's name.
        ArgumentType<String> targets = StringReader::readUnquotedString;
        // A bare ~ reads as a relative 0, keeping the current angle; unlike vanilla, /tp here has
        // no entity destination and no facing form.
        ArgumentType<Angle> angle = reader -> {
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') {
                    return new Angle(true, 0.0F);
                }
            }
            return new Angle(relative, reader.readFloat());
        };
        // /tp <location>, /tp <targets> <location> [<yaw> <pitch>]
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                        .executes(context -> teleport(host, context, List.of(self(context)), null, null)))
                .then(Commands.m_82129_("targets", targets).then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                        .executes(context -> teleport(host, context, players(context), null, null))
                        .then(Commands.m_82129_("yaw", angle).then(Commands.m_82129_("pitch", angle)
                                .executes(context -> teleport(host, context, players(context),
                                        context.getArgument("yaw", Angle.class), context.getArgument("pitch", Angle.class))))))));
        // /item replace entity <targets> <slot> with <item>, the item as id{SNBT}
        ArgumentType<EquipmentSlot> slot = reader -> {
            // Only the armor and weapon slots in SLOTS are known, where vanilla also takes
            // container, hotbar, inventory and other slot names.
            String name = reader.readUnquotedString();
            EquipmentSlot found = SLOTS.get(name);
            if (found == null) {
                throw CommandSyntaxException.at(reader, "Unknown slot '" + name + "'");
            }
            return found;
        };
        ArgumentType<ItemStack> item = reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != '{' && reader.peek() != ' ') {
                reader.skip();
            }
            String id = reader.getString().substring(start, reader.getCursor());
            ResourceLocation location = ResourceLocation.m_135820_(id);
            Item found = location == null ? null : ForgeRegistries.ITEMS.getValue(location);
            if (found == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown item '" + id + "'");
            }
            ItemStack stack = new ItemStack(found);
            if (reader.canRead() && reader.peek() == '{') {
                stack.m_41751_(new TagParser(reader).m_129373_());
            }
            return stack;
        };
        // Unlike vanilla, no count may follow the item, and only replace entity is offered, with
        // no block target or modify.
        dispatcher.register(Commands.m_82127_("item").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("replace").then(Commands.m_82127_("entity").then(Commands.m_82129_("targets", targets)
                        .then(Commands.m_82129_("slot", slot).then(Commands.m_82127_("with").then(Commands.m_82129_("item", item)
                                .executes(context -> replaceItem(host, context)))))))));
        // /setblock <pos> <block>
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(position("pos").then(block().executes(context -> {
                    int changed = fill(context, blockPos(context, "pos"), blockPos(context, "pos"));
                    if (changed == 0) {
                        throw new CommandSyntaxException("Could not set the block", null, -1);
                    }
                    BlockPos pos = blockPos(context, "pos");
                    context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_()
                            + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
                    return 1;
                }))));
        // /fill <from> <to> <block>
        dispatcher.register(Commands.m_82127_("fill").requires(source -> source.m_6761_(2))
                .then(position("from").then(position("to").then(block().executes(context -> {
                    int changed = fill(context, blockPos(context, "from"), blockPos(context, "to"));
                    if (changed == 0) {
                        throw new CommandSyntaxException("No blocks were filled", null, -1);
                    }
                    context.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + changed + " block(s)"), true);
                    return changed;
                })))));
    }

    /** /item replace entity: each target wears the item in the slot; as vanilla syncs the player's own slots, the
     * host's client's player wears a copy. */
    private static int replaceItem(StandInHost host, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<ServerPlayer> players = players(context);
        EquipmentSlot slot = context.getArgument("slot", EquipmentSlot.class);
        ItemStack stack = context.getArgument("item", ItemStack.class);
        for (ServerPlayer player : players) {
            player.m_8061_(slot, stack.m_41777_());
            if (player == host.player()) {
                net.minecraft.client.Minecraft.m_91087_().f_91074_.m_8061_(slot, stack.m_41777_());
            }
        }
        String item = ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + (stack.enchantments().isEmpty() ? "" : " " + stack.enchantments().entrySet().stream()
                .map(e -> ForgeRegistries.ENCHANTMENTS.getKey(e.getKey()) + " " + e.getValue()).toList());
        context.getSource().m_288197_(() -> Component.m_237113_(players.size() == 1 ? "Replaced a slot on "
                + players.get(0).m_7755_().getString() + " with " + item : "Replaced a slot on " + players.size() + " entities with " + item), true);
        return players.size();
    }

    private static int teleport(StandInHost host, CommandContext<CommandSourceStack> context, List<ServerPlayer> players,
                                Angle yaw, Angle pitch) throws CommandSyntaxException {
        Vec3 to = Vec3Argument.m_120844_(context, "location");
        for (ServerPlayer player : players) {
            float newYaw = yaw == null ? player.m_146908_() : yaw.of(player.m_146908_());
            float newPitch = pitch == null ? player.m_146909_() : pitch.of(player.m_146909_());
            // A teleported player gets out of its vehicle; as the position packet does, the client's player follows.
            if (player == host.player()) {
                host.leaveVehicle();
                net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;
                clientPlayer.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                clientPlayer.m_146922_(newYaw);
                clientPlayer.m_146926_(newPitch);
                clientPlayer.setOldPosAndRot();
            }
            player.m_264318_(context.getSource().m_81372_(), to.f_82479_, to.f_82480_, to.f_82481_, Set.of(), newYaw, newPitch);
            context.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                    player.m_7755_().getString(), to.f_82479_, to.f_82480_, to.f_82481_)), true);
        }
        return players.size();
    }

    private static ServerPlayer self(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (!(context.getSource().m_81373_() instanceof ServerPlayer player)) {
            throw new CommandSyntaxException("A player is required to run this command here", null, -1);
        }
        return player;
    }

    /** The players a target names: @s, @p (the nearest), @a or a player's name. */
    private static List<ServerPlayer> players(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String target = context.getArgument("targets", String.class);
        List<ServerPlayer> all = context.getSource().m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> found = new ArrayList<>();
        switch (target) {
            case "@s" -> found.add(self(context));
            case "@a" -> found.addAll(all);
            case "@p" -> all.stream().min((a, b) -> Double.compare(a.m_20182_().m_82557_(context.getSource().m_81371_()),
                    b.m_20182_().m_82557_(context.getSource().m_81371_()))).ifPresent(found::add);
            default -> {
                ServerPlayer named = context.getSource().m_81377_().m_6846_().m_11255_(target);
                if (named != null) {
                    found.add(named);
                }
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found", null, -1);
        }
        return found;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> position(String name) {
        return Commands.m_82129_(name, Vec3Argument.m_120841_());
    }

    /** A block position: absolute, or ~relative to the source's; the block holding that point. */
    private static BlockPos blockPos(CommandContext<CommandSourceStack> context, String name) {
        return BlockPos.m_274446_(Vec3Argument.m_120844_(context, name));
    }

    /** A block id (minecraft: when no namespace is given). */
    private static RequiredArgumentBuilder<CommandSourceStack, Block> block() {
        // Only a bare id is read, with no bracketed block-state properties or NBT as vanilla
        // allows, and setblock and fill take no mode such as destroy, keep or hollow, always
        // replacing with the default state.
        return Commands.m_82129_("block", reader -> {
            int start = reader.getCursor();
            String id = reader.readUnquotedString();
            ResourceLocation location = ResourceLocation.m_135820_(id);
            Block block = location == null ? null : BuiltInRegistries.f_256975_.m_6612_(location).orElse(null);
            if (block == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown block type '" + id + "'");
            }
            return block;
        });
    }

    /** Sets every block of the box between the corners to the block's default state; the number that changed. */
    private static int fill(CommandContext<CommandSourceStack> context, BlockPos from, BlockPos to) throws CommandSyntaxException {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > FILL_LIMIT) {
            throw new CommandSyntaxException("Too many blocks in the specified area (maximum " + FILL_LIMIT
                    + ", specified " + volume + ")", null, -1);
        }
        ServerLevel level = context.getSource().m_81372_();
        BlockState state = context.getArgument("block", Block.class).m_49966_();
        int changed = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Blocks are set with flag 2 only; vanilla's fill and setblock then send a
                    // block update for each changed position, which is not done here.
                    if (!level.m_8055_(pos).equals(state) && level.m_7731_(pos, state, 2)) {
                        changed++;
                    }
                }
            }
        }
        return changed;
    }
}
