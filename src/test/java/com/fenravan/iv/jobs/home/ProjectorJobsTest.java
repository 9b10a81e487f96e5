package com.fenravan.iv.jobs.home;

import java.nio.file.Path;

import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cinema projector: its settings screen sends the page and geometry, which the server checks against the allowlist. */
class ProjectorJobsTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    private static ProjectorBlockEntity projector(int x) {
        return (ProjectorBlockEntity) game.level().getBlockEntity(new BlockPos(x, 64, 0));
    }

    @Test
    void projectorTakesAnAllowedPageAndLargerDistance() {
        Scene.play(game, "/tp 0 64 3", "/give @p intelligentvillagers:projector", ".place 0 63 0", ".use 0 64 0",
                ".type https://video.wixstatic.com/trailer.mp4", ".click iv.ui.projector.load_url", ".click +", ".click iv.ui.projector.apply", ".esc");
        assertEquals("https://video.wixstatic.com/trailer.mp4", projector(0).getUrl());
        assertTrue(projector(0).getProjectionDistance() > 8.0F, "distance " + projector(0).getProjectionDistance());
    }

    @Test
    void projectorRefusesAPageOffTheAllowlist() {
        Scene.play(game, "/tp 6 64 3", "/give @p intelligentvillagers:projector", ".place 6 63 0", ".use 6 64 0",
                ".type http://video.wixstatic.com/trailer.mp4", ".click iv.ui.projector.load_url", ".esc");
        assertEquals("", projector(6).getUrl());
    }
}
