// Stand-in for Minecraft's EntitySelector: only what this mod calls; the game itself is not served here.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if ("@s".equals(text)) return List.of(source.getPlayerOrException());
        if ("@a".equals(text)) return List.copyOf(source.getServer().getPlayerList().getPlayers());
        // Other selectors such as @p are looked up as player names.
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
        return player == null ? List.of() : List.of(player);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw new CommandSyntaxException("No player was found");
        return players.get(0);
    }
}
