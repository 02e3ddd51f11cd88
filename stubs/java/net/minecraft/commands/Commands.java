/*
 * Stand-in for Minecraft: the server's commands. A line whose first word is registered runs
 * through the dispatcher. Any other line stands for one of the game's own commands: it is kept
 * in order in the history (and printed as "[command] line" while printing is on), and two are
 * carried out: "setblock x y z block" and "execute in <dimension> run tp @s x y z yaw pitch".
 */
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<String> history = new ArrayList<>();
    private boolean printing;

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Stand-in: the game's own command lines run so far, oldest first. */
    public List<String> history() {
        return Collections.unmodifiableList(history);
    }

    /** Stand-in: whether game command lines are printed as they run. */
    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    /** A failure, a syntax error included, reaches the source through sendFailure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        String[] w = line.split(" ");
        try {
            if (dispatcher.getRoot().getChild(w[0]) != null) {
                dispatcher.execute(line, source);
                return;
            }
            history.add(line);
            if (printing) source.server.out.println("[command] " + line);
            if (w[0].equals("setblock") && w.length == 5) {
                source.level.setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])),
                        BlockStateParser.parseForBlock(source.level.registryAccess().lookupOrThrow(Registries.BLOCK),
                                w[4], true).blockState(), 3);
            } else if (w.length == 11 && line.startsWith("execute in ") && w[3].equals("run")
                    && w[4].equals("tp") && w[5].equals("@s") && source.entity instanceof ServerPlayer player) {
                for (ServerLevel level : source.server.getAllLevels()) {
                    if (level.dimension().identifier().equals(Identifier.tryParse(w[2]))) {
                        player.teleportTo(level, Double.parseDouble(w[6]), Double.parseDouble(w[7]),
                                Double.parseDouble(w[8]), Set.of(), Float.parseFloat(w[9]), Float.parseFloat(w[10]), true);
                    }
                }
            }
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public enum CommandSelection {
        DEDICATED
    }
}
