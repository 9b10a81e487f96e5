package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

/** The player's lines that set up the scenes these jobs share. */
final class WorkerScenes {
    private WorkerScenes() {}

    /** Boots the game, lets the intro start, skips it (it holds the player in place) and sets the day. */
    static Main bootPastIntro(Path world) {
        Main game = Main.boot(world);
        // The intro screen must have appeared before its skip button can be clicked.
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip");
        game.run("/time set day");
        return game;
    }

    /** Money, a villagers' home with a bed, and one citizen rented into it, ready to be hired. */
    static void rentCitizen(Main game) {
        game.run("/addv @s 100000");
        game.run("/setblock -20 64 0 intelligentvillagers:villagers_home");
        game.run("/give @s minecraft:red_bed");
        game.run(".place -26 64 -7");
        game.run(".use -20 64 0");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
    }

    /** Clicks a button the open screen draws itself, at its offset from a centred panel of the given size. */
    static void clickDrawn(Main game, int panelWidth, int panelHeight, int dx, int dy) {
        Screen s = Minecraft.getInstance().screen;
        // Centres the panel with integer division. For example, a 480-wide screen and a 176-wide
        // panel put its left edge at 152, and dx is added to that. Button 0 is the left button.
        s.mouseClicked((s.width - panelWidth) / 2 + dx, (s.height - panelHeight) / 2 + dy, 0);
        // One tick lets the click take effect before the next step.
        game.run(".tick");
    }

    /** Clicks a button in a worker screen's own panel (the worker screens are 520 by 200, the panel at 178, 8). */
    static void clickWorkerPanel(Main game, int dx, int dy) {
        // The worker screens are 520×200, with their panel at 178, 8.
        clickDrawn(game, 520, 200, 178 + dx, 8 + dy);
    }
}
