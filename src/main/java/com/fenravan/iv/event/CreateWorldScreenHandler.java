/*
 * Adds extra world-creation controls to the vanilla create-world screen on the client and keeps
 * each choice in static pending fields until other code reads them. On each init of that screen it
 * seeds the online and village defaults once, forces the online rules, then lays out a column of
 * buttons whose set depends on the online and VRRW flags. Toggles that change that set call
 * setScreen on the same screen, which fires init again and rebuilds the column. Each render
 * re-applies the online rules and draws text placed by computeInfoY, which has to match the button
 * layout. resetPendingSettings clears the state and the one-time flags, so the next screen seeds
 * its defaults again.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for CreateWorldScreen to add VRRW Mode toggles
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class CreateWorldScreenHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateWorldScreenHandler.class);
    
    // Storage for pending settings
    public static boolean pendingVRRWMode = false;
    /**
     * Cycled by the inventory button as 27 → 9 → 18 → 27; any value other than 9 or 18 jumps to 9.
     */
    public static int pendingInventorySlots = 27;
    /**
     * Cycled by the hotbar button through 1..9, wrapping from 9 back to 1.
     */
    public static int pendingHotbarSlots = 9;
    public static boolean pendingOneBlockMode = false;
    public static boolean pendingOnlineModeForWorld = false;
    public static boolean pendingCrossworldVisitsForWorld = false;
    /**
     * Makes ensureOnlineDefaultFromTitleScreen copy the title-screen state only once until
     * resetPendingSettings clears it. Without it, every re-init from setScreen would overwrite the
     * player's toggle.
     */
    private static boolean pendingOnlineModeInitialized = false;
    public static boolean pendingStartInVillage = true;
    /**
     * Same one-time guard for ensureStartInVillageDefault, also cleared by resetPendingSettings.
     */
    private static boolean pendingStartInVillageInitialized = false;
    
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CreateWorldScreen)) {
            return;
        }

        CreateWorldScreen screen = (CreateWorldScreen) event.getScreen();
        // The defaults are seeded before the rules run, so enforceOnlineWorldCreationRules sees
        // the seeded online flag on the first init.
        ensureOnlineDefaultFromTitleScreen();
        ensureStartInVillageDefault();
        // Runs before the buttons are built, so the vanilla game mode and commands are already
        // corrected when an online world is chosen.
        enforceOnlineWorldCreationRules(screen);
        
        LOGGER.debug("[CreateWorldScreenHandler] Initializing VRRW Mode buttons on CreateWorldScreen");
        
        // Position for our custom GUI - right side of the screen
        int buttonX = screen.width - 170;
        int buttonW = 160;
        // Rows start at 50 and advance by 25 each; computeInfoY repeats the same steps, so a row
        // added or removed here must be mirrored there.
        int y = 50;

        // Online / Wallet / Market World toggle.
        // Its initial value is taken once from the title screen's online state.
        CycleButton<Boolean> onlineToggle = CycleButton.booleanBuilder(Component.literal("AN"), Component.literal("AUS"))
            .withInitialValue(pendingOnlineModeForWorld)
            .create(buttonX, y, buttonW, 20, Component.literal("Online Wallet/Market"), (btn, val) -> {
                pendingOnlineModeForWorld = val;
                // Switching online off also clears crossworld visits, because that option only
                // exists for online worlds.
                if (!val) {
                    pendingCrossworldVisitsForWorld = false;
                }
                enforceOnlineWorldCreationRules(screen);
                // Reopening the same screen fires Init.Post again, which swaps the crossworld and
                // village rows for the new online value.
                Minecraft.getInstance().setScreen(screen); // Re-init to show updated buttons
            });
        event.addListener(onlineToggle);
        y += 25;

        // Exactly one of this row and the village row below is built, so the second row is always
        // filled. computeInfoY counts it unconditionally for that reason.
        if (pendingOnlineModeForWorld) {
            CycleButton<Boolean> crossworldToggle = CycleButton.booleanBuilder(Component.literal("AN"), Component.literal("AUS"))
                .withInitialValue(pendingCrossworldVisitsForWorld)
                .create(buttonX, y, buttonW, 20, Component.literal("Crossworld Visits"), (btn, val) -> {
                    // The AND keeps visits off even if the callback fires after online mode was
                    // turned off.
                    pendingCrossworldVisitsForWorld = val && pendingOnlineModeForWorld;
                });
            event.addListener(crossworldToggle);
            y += 25;
        }

        if (!pendingOnlineModeForWorld) {
            CycleButton<Boolean> villageSpawnToggle = CycleButton.booleanBuilder(Component.literal("AN"), Component.literal("AUS"))
                .withInitialValue(pendingStartInVillage)
                .create(buttonX, y, buttonW, 20, Component.translatable("screen.intelligentvillagers.create_world.start_in_village"), (btn, val) -> {
                    pendingStartInVillage = val;
                });
            event.addListener(villageSpawnToggle);
            y += 25;
        }

        CycleButton<Boolean> vrrwToggle = CycleButton.booleanBuilder(Component.translatable("screen.intelligentvillagers.create_world.vrrw_mode"), Component.translatable("screen.intelligentvillagers.create_world.vanilla_mode"))
            .withInitialValue(pendingVRRWMode)
            .create(buttonX, y, buttonW, 20, Component.translatable("screen.intelligentvillagers.create_world.game_mode"), (btn, val) -> {
                pendingVRRWMode = val;
                // The rebuild is needed because the three VRRW rows below are only added while
                // pendingVRRWMode is true.
                Minecraft.getInstance().setScreen(screen); // Re-init to show/hide VRRW settings
            });
        event.addListener(vrrwToggle);
        y += 25;
        
        // Show extra controls only when VRRW Mode is active
        if (pendingVRRWMode) {
            // Inventory Slots button
            Button invButton = Button.builder(Component.translatable("screen.intelligentvillagers.create_world.inventory", pendingInventorySlots), btn -> {
                if (pendingInventorySlots == 9) {
                    pendingInventorySlots = 18;
                } else if (pendingInventorySlots == 18) {
                    pendingInventorySlots = 27;
                } else {
                    pendingInventorySlots = 9;
                }
                btn.setMessage(Component.translatable("screen.intelligentvillagers.create_world.inventory", pendingInventorySlots));
            }).pos(buttonX, y).size(buttonW, 20).build();
            event.addListener(invButton);
            y += 25;
            
            // Hotbar Slots button
            Button hotbarButton = Button.builder(Component.translatable("screen.intelligentvillagers.create_world.hotbar", pendingHotbarSlots), btn -> {
                // Example: 9 % 9 + 1 = 1 and 3 % 9 + 1 = 4, so values step up by one and 9 wraps
                // to 1.
                pendingHotbarSlots = (pendingHotbarSlots % 9) + 1;
                btn.setMessage(Component.translatable("screen.intelligentvillagers.create_world.hotbar", pendingHotbarSlots));
            }).pos(buttonX, y).size(buttonW, 20).build();
            event.addListener(hotbarButton);
            y += 25;
            
            // 1 Block Mode toggle
            CycleButton<Boolean> oneBlockToggle = CycleButton.booleanBuilder(Component.literal("ON"), Component.literal("OFF"))
                .withInitialValue(pendingOneBlockMode)
                .create(buttonX, y, buttonW, 20, Component.translatable("screen.intelligentvillagers.create_world.one_block_mode"), (btn, val) -> {
                    pendingOneBlockMode = val;
                });
            event.addListener(oneBlockToggle);
        }
    }
    
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof CreateWorldScreen)) {
            return;
        }
        
        CreateWorldScreen screen = (CreateWorldScreen) event.getScreen();
        
        // Draw VRRW Mode label above the toggles
        int buttonX = screen.width - 170;
        int baseY = 50;
        // Running this every frame undoes any change the player makes to the game mode or cheats
        // through the vanilla controls after init, while online is selected.
        enforceOnlineWorldCreationRules(screen);
        int infoY = computeInfoY();

        event.getGuiGraphics().drawString(
            Minecraft.getInstance().font,
            "VRRW Settings",
            buttonX,
            baseY - 15,
            0xFFD700,
            true
        );

        // Green marks an online world and orange a local one.
        int infoColor = pendingOnlineModeForWorld ? 0x55FF55 : 0xFFAA55;
        String onlineInfo = pendingOnlineModeForWorld
            ? "Online: AN | Survival-Lock, Cheats AUS"
            : "Online: AUS | lokale Welt";
        event.getGuiGraphics().drawString(
            Minecraft.getInstance().font,
            onlineInfo,
            buttonX,
            baseY + infoY,
            infoColor,
            false
        );

        // These two lines take the 14- and 28-pixel slots below the online info line.
        if (pendingOnlineModeForWorld) {
            String visitInfo = pendingCrossworldVisitsForWorld
                ? "Visits: AN | Portal + Backend noetig"
                : "Visits: AUS | nur Wallet/Market";
            event.getGuiGraphics().drawString(
                Minecraft.getInstance().font,
                visitInfo,
                buttonX,
                baseY + infoY + 14,
                pendingCrossworldVisitsForWorld ? 0x66DDFF : 0xAAAAAA,
                false
            );
            event.getGuiGraphics().drawString(
                Minecraft.getInstance().font,
                "Creative/Debug sind im Online Mode gesperrt",
                buttonX,
                baseY + infoY + 28,
                0xFF7777,
                false
            );
        }

        // When online, two text lines already sit at +14 and +28, so this one moves to +42;
        // otherwise it takes the +14 slot.
        if (pendingVRRWMode) {
            event.getGuiGraphics().drawString(
                Minecraft.getInstance().font,
                "1 Block = carry 1 block only",
                buttonX,
                baseY + infoY + (pendingOnlineModeForWorld ? 42 : 14),
                0xAAAAAA,
                false
            );
        }
    }


    /**
     * A null screen is skipped. Offline only clears crossworld visits. Online switches any mode
     * other than Survival or Hardcore to Survival and turns commands off. Any Throwable from the
     * UI state is logged at debug and does not propagate, so rendering and init continue.
     */
    private static void enforceOnlineWorldCreationRules(CreateWorldScreen screen) {
        if (screen == null) {
            return;
        }

        if (!pendingOnlineModeForWorld) {
            pendingCrossworldVisitsForWorld = false;
            return;
        }

        try {
            WorldCreationUiState ui = screen.getUiState();

            WorldCreationUiState.SelectedGameMode mode = ui.getGameMode();
            if (!isOnlineAllowedGameMode(mode)) {
                ui.setGameMode(WorldCreationUiState.SelectedGameMode.SURVIVAL);
                LOGGER.info("[VRRW Online] Create World: Creative/Debug blocked while Online Mode is selected; switched to Survival.");
            }

            if (ui.isAllowCommands()) {
                ui.setAllowCommands(false);
                LOGGER.info("[VRRW Online] Create World: Commands/Cheats disabled for Online Mode world creation.");
            }
        } catch (Throwable t) {
            // Do not break the screen over this guard.
            LOGGER.debug("[VRRW Online] Could not enforce Create World Online rules: {}", t.toString());
        }
    }

    /**
     * Only Survival and Hardcore count as allowed; Creative, Debug and any other mode fail.
     */
    private static boolean isOnlineAllowedGameMode(WorldCreationUiState.SelectedGameMode mode) {
        return mode == WorldCreationUiState.SelectedGameMode.SURVIVAL
            || mode == WorldCreationUiState.SelectedGameMode.HARDCORE;
    }

    private static void ensureStartInVillageDefault() {
        if (pendingStartInVillageInitialized) {
            return;
        }

        // Normal worlds start in a village by default.
        pendingStartInVillage = true;
        pendingStartInVillageInitialized = true;
    }

    private static void ensureOnlineDefaultFromTitleScreen() {
        if (pendingOnlineModeInitialized) {
            return;
        }

        boolean titleOnline = false;
        try {
            // The world defaults to online if either the v36 session or the manager's client
            // toggle reports online. Any Throwable, such as a missing class, leaves it false.
            titleOnline = ClientOnlineSessionV36.enabled() || OnlineModeManager.clientOnlineToggle();
        } catch (Throwable ignored) {
            // Keep local defaults if the online client classes are not available.
        }

        pendingOnlineModeForWorld = titleOnline;
        // Visits always start off, even when online is seeded as on.
        pendingCrossworldVisitsForWorld = false;
        pendingOnlineModeInitialized = true;
    }

    /**
     * Returns the text offset below the last button. Example: online on, VRRW off gives 25+25+25+2
     * = 77, so the text sits at 127, below the VRRW button at 100–120. With VRRW on it gives 152,
     * so the text sits at 202, below the one-block row at 175–195.
     */
    private static int computeInfoY() {
        int y = 25; // first button row offset helper
        // One of these two branches always adds 25, for the crossworld row or the village row.
        if (pendingOnlineModeForWorld) {
            y += 25;
        }
        if (!pendingOnlineModeForWorld) {
            y += 25;
        }
        y += 25; // VRRW main toggle
        if (pendingVRRWMode) {
            y += 75; // inventory, hotbar, one-block rows
        }
        return y + 2;
    }
    
    /**
     * Reset pending settings to defaults
     */
    public static void resetPendingSettings() {
        pendingVRRWMode = false;
        pendingInventorySlots = 27;
        pendingHotbarSlots = 9;
        pendingOneBlockMode = false;
        pendingOnlineModeForWorld = false;
        pendingCrossworldVisitsForWorld = false;
        // Clearing the init flags makes the next screen copy the title-screen online state again
        // and set start-in-village back to true. pendingStartInVillage itself is only reset there.
        pendingOnlineModeInitialized = false;
        pendingStartInVillageInitialized = false;
        LOGGER.debug("[CreateWorldScreenHandler] Reset pending settings to defaults");
    }
    
    /**
     * Get pending settings as a formatted string for logging
     */
    public static String getPendingSettingsString() {
        // Start-in-village is not part of this string.
        return String.format("VRRW=%s, Inv=%d, Hotbar=%d, OneBlock=%s, OnlineWorld=%s, CrossworldVisits=%s",
            pendingVRRWMode, pendingInventorySlots, pendingHotbarSlots, pendingOneBlockMode,
            pendingOnlineModeForWorld, pendingCrossworldVisitsForWorld);
    }
}
