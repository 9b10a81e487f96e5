package com.fenravan.iv.jobs;

import net.minecraft.client.main.Main;

/** Plays lines through the launcher and gives them back with what reached the player, each line marked "> ". */
public final class Transcript {
    private Transcript() {}

    public static String play(Main game, String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append("> ").append(line).append('\n');
            // Each output line follows its input line, so the transcript reads in play order.
            // Every line, including the last, ends in a newline.
            game.run(line).forEach(s -> all.append(s).append('\n'));
        }
        return all.toString();
    }
}
