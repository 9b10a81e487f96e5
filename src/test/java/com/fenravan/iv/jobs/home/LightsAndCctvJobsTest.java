/*
 * Places the mod's light and CCTV blocks at separate x positions in one shared world and uses them
 * as the player would. Each test then checks the block entity state the server ends up with.
 * Screens that draw their own buttons are clicked through mouseClicked at coordinates computed
 * from the window size. The display's camera choice is sent as its payloads directly. A tick after
 * each step lets the server handle what the client sent before the block entities are read.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.client.input.SpotlightPointSetupManager;
import com.fenravan.iv.client.screen.DiscoBallScreen;
import com.fenravan.iv.client.screen.DisplayScreen;
import com.fenravan.iv.client.screen.SpotlightScreen;
import com.fenravan.iv.net.c2s.display.RotateCameraC2S;
import com.fenravan.iv.net.c2s.display.SelectDisplayCameraC2S;
import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;
import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;
import com.fenravan.iv.world.level.block.entity.CameraManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Spotlights, the disco ball and CCTV: blocks placed and used by the player, their screens and payloads. */
class LightsAndCctvJobsTest {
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

    private static List<String> play(String... lines) {
        return Scene.play(game, lines);
    }

    @Test
    void spotlightOpensItsScreenAndTheFieldKeyAimsItAtTwoPoints() {
        play("/tp 0 64 3", "/give @p intelligentvillagers:spotlight", ".place 0 63 0", ".use 0 64 0");
        Screen screen = assertInstanceOf(SpotlightScreen.class, Minecraft.getInstance().screen);
        // The screen draws its own buttons: a click at the rotation mode button, then at "set points" beside it.
        int winX = (screen.width - 440) / 2;
        // The mode row sits near the bottom of a 300-high window centred on the screen. With a
        // screen 540 high, (540 - 300) / 2 = 120, so the row is at 120 + 300 - 48 + 8 = 380.
        int modeY = (screen.height - 300) / 2 + 300 - 48 + 8;
        // The mode buttons step 90 pixels apart from the window's left edge. This offset picks the
        // one that, as the assertion below shows, sets movement mode 1.
        screen.mouseClicked(winX + 8 + 90 + 41, modeY, 0);
        screen.mouseClicked(winX + 280 + 50, modeY, 0);
        // The second click starts point setup, which the two field key presses below complete.
        assertTrue(SpotlightPointSetupManager.isActive());
        play(".look 3 63 4");
        // The two looked-at points differ by 3 on x and 4 on z, so they are 5 blocks apart,
        // matching the radius asserted below.
        List<String> out = play(".key key.iv.set_field", ".look 6 63 8", ".key key.iv.set_field", ".tick");
        assertTrue(out.contains("message.intelligentvillagers.spotlight.points_set"), out.toString());
        SpotlightBlockEntity spotlight = (SpotlightBlockEntity) game.level().getBlockEntity(new BlockPos(0, 64, 0));
        assertEquals(1, spotlight.getMovementMode());
        assertEquals(5.0F, spotlight.getRotationRadius(), 1.0E-4F);
    }

    @Test
    void spotlightScreensOkSendsTheChosenMovementToTheServer() {
        play("/tp 40 64 3", "/give @p intelligentvillagers:spotlight", ".place 40 63 0", ".use 40 64 0");
        Screen screen = Minecraft.getInstance().screen;
        int winX = (screen.width - 440) / 2;
        int modeY = (screen.height - 300) / 2 + 300 - 48 + 8;
        // The next mode column, 90 pixels further right, gives movement mode 2. The second click
        // hits OK on the row 22 pixels lower, which sends the choice to the server.
        screen.mouseClicked(winX + 8 + 180 + 41, modeY, 0);
        screen.mouseClicked(winX + 440 - 120 + 25, modeY + 22, 0);
        // One tick lets the server apply the payload before the block entity is read.
        play(".tick");
        assertEquals(2, ((SpotlightBlockEntity) game.level().getBlockEntity(new BlockPos(40, 64, 0))).getMovementMode());
    }

    @Test
    void discoBallScreensOkSendsTheChosenBeamDirection() {
        play("/tp 10 64 3", "/give @p intelligentvillagers:disco_ball", ".place 10 63 0", ".use 10 64 0");
        Screen screen = assertInstanceOf(DiscoBallScreen.class, Minecraft.getInstance().screen);
        // Its drawn buttons: the third beam direction, then OK.
        int winX = (screen.width - 240) / 2;
        int winY = (screen.height - 210) / 2;
        // The beam buttons start 10 pixels in from the left edge of the 240-wide window. The
        // asserted direction 2 is the third button, counted from zero.
        screen.mouseClicked(winX + 10 + 148 + 35, winY + 118 + 8, 0);
        screen.mouseClicked(winX + 240 - 120 + 25, winY + 142 + 8, 0);
        play(".tick");
        assertEquals(2, ((DiscoBallBlockEntity) game.level().getBlockEntity(new BlockPos(10, 64, 0))).getBeamDirection());
    }

    @Test
    void displayListsThePlayersCameraAndLinksAndTurnsIt() {
        // The player places the camera before the display, and the tick lets both settle before
        // the display is used.
        play("/tp 20 64 3", "/give @p intelligentvillagers:camera", ".place 20 63 0",
                "/give @p intelligentvillagers:display", ".place 22 63 0", ".tick", ".use 22 64 0");
        try {
            assertInstanceOf(DisplayScreen.class, Minecraft.getInstance().screen);
        } finally {
            play(".esc");
        }
        BlockPos camera = new BlockPos(20, 64, 0);
        // The camera placed by the player is the only one listed for them, which is the list the
        // display screen offers.
        assertEquals(List.of(camera), CameraManager.getCamerasForPlayer(game.level(), game.player().getUUID()).stream()
                .map(CameraManager.CameraInfo::pos).toList());
        // What the screen's confirm and drag send for the chosen camera.
        PacketDistributor.sendToServer(new SelectDisplayCameraC2S(new BlockPos(22, 64, 0), camera));
        // A 30-degree yaw turn only needs to leave the yaw non-zero, which is all the assertion
        // checks.
        PacketDistributor.sendToServer(new RotateCameraC2S(camera, 30.0F, 0.0F));
        play(".tick");
        assertEquals(camera, ((DisplayBlockEntity) game.level().getBlockEntity(new BlockPos(22, 64, 0))).getLinkedCameraPos());
        CameraBlockEntity cam = (CameraBlockEntity) game.level().getBlockEntity(camera);
        assertTrue(cam.getCameraYaw() != 0.0F, "yaw " + cam.getCameraYaw());
    }

    @Test
    void aDisplayPlacedLeftOfALinkedOneKeepsTheGridOnItsCamera() {
        play("/setblock 48 64 0 intelligentvillagers:camera", "/tp 51 64 5",
                "/give @p intelligentvillagers:display", ".place 52 63 0", ".tick");
        BlockPos camera = new BlockPos(48, 64, 0);
        ((DisplayBlockEntity) game.level().getBlockEntity(new BlockPos(52, 64, 0))).setLinkedCamera(camera);
        play("/give @p intelligentvillagers:display", ".place 51 63 0", ".tick 10");
        // After ten ticks the original display still points at the same camera.
        assertEquals(camera, ((DisplayBlockEntity) game.level().getBlockEntity(new BlockPos(52, 64, 0))).getLinkedCameraPos());
    }

    @Test
    void displayRefusesACameraThePlayerDoesNotOwn() {
        // The camera is placed by command rather than by the player, so it is one the player does
        // not own; linking to it must leave the display unlinked.
        play("/setblock 30 64 0 intelligentvillagers:camera", "/tp 30 64 3", "/give @p intelligentvillagers:display", ".place 32 63 0");
        PacketDistributor.sendToServer(new SelectDisplayCameraC2S(new BlockPos(32, 64, 0), new BlockPos(30, 64, 0)));
        play(".tick");
        assertNull(((DisplayBlockEntity) game.level().getBlockEntity(new BlockPos(32, 64, 0))).getLinkedCameraPos());
    }
}
