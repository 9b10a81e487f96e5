package com.fenravan.iv.jobs.auto;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Main;

/** Plays lines through the launcher and gathers all that reached the player. */
final class Play {
    private Play() {}

    /**
     * Runs the lines in the given order and keeps their output in that order. With no lines the
     * list is empty.
     */
    static List<String> lines(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }
}
