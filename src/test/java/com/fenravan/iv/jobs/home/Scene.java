package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

/** The player's start for these jobs: the mod booted, the first-join intro scene skipped as a player would. */
final class Scene {
    private Scene() {}

    /**
     * Two hundred ticks let the intro appear before its skip button is clicked.
     */
    static Main boot(Path world) {
        Main game = Main.boot(world);
        game.run(".tick 200");
        game.run(".click screen.intelligentvillagers.intro.skip");
        return game;
    }

    /** Plays the lines in order and returns all that reached the player. */
    static List<String> play(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        // Output from every line is kept in order, and no lines give an empty list.
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }
}
