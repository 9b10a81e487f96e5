/*
 * Turns client input into mod actions. onKeyInput runs on every key event and polls each mod key
 * mapping with consumeClick, so every check uses up at most one queued press. A press either feeds
 * a static setup manager (field, lumberjack, spotlight, miner, drill, transporter route), opens a
 * screen, toggles a debug renderer, or sends a C2S packet built from the crosshair target, the
 * ridden vehicle or the main-hand item. onClientTick sends train throttle changes while a mining
 * train is ridden. The two mouse handlers turn a middle click on a fridge or a left click with a
 * detonator into packets and cancel the vanilla click. The only shared state is the last sent
 * throttle and the last detonator click time.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.fenravan.iv.client.browser.VrrwCommunityPlatform;
import com.fenravan.iv.client.renderer.VehicleCollisionDebugRenderer;
import com.fenravan.iv.client.renderer.WaypointDebugRenderer;
import com.fenravan.iv.client.screen.ArchitectureHotkeyMenuScreen;
import com.fenravan.iv.client.screen.TutorialScreen;
import com.fenravan.iv.client.screen.VideoTutorialScreen;
import com.fenravan.iv.client.screen.groups.InGameGroupsScreen;
import com.fenravan.iv.client.tutorial.VideoGuideService;
import com.fenravan.iv.client.tutorial.WalkModeState;
import com.fenravan.iv.net.c2s.CatapultFireC2S;
import com.fenravan.iv.net.c2s.DetonateC4C2S;
import com.fenravan.iv.net.c2s.OpenFridgeMenuC2S;
import com.fenravan.iv.net.c2s.SoldierCommandC2S;
import com.fenravan.iv.net.c2s.SoldierOccupyPositionC2S;
import com.fenravan.iv.net.c2s.train.TrainThrottleC2S;
import com.fenravan.iv.net.c2s.weapon.MortarRemoteAssignC2S;
import com.fenravan.iv.network.AdminSafeZoneC2S;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.MiningTrainEntity;
import com.fenravan.iv.world.item.ArchitectureToolItem;
import com.fenravan.iv.world.item.DetonatorItem;
import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.military.MortarBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class ClientInputHandler {

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();

        // Field key: places a spotlight point while that setup is active, otherwise sets a field corner
        if (com.fenravan.iv.client.input.SpotlightPointSetupManager.isActive()
                && ModKeyMappings.SET_FIELD.consumeClick()) {
            // The && short-circuits, so while spotlight setup is inactive no click is consumed
            // here and the else branch takes the press; while it is active the press goes only to
            // the spotlight point.
            handleSpotlightPointSetup(mc);
        } else if (ModKeyMappings.SET_FIELD.consumeClick()) {
            handleFieldSetupHotkey(mc);
        }
        // When the route manager reports the press as handled, the method returns at once.
        // Mappings checked below keep their queued clicks for a later key event, and
        // MinerStartPositionManager.tick is skipped this time; the same holds for the finish-route
        // key.
        if (ModKeyMappings.ORDER_MOVE.consumeClick() && TransporterRouteDraftManager.handleRouteHotkey(mc)) {
            return;
        }
        if (ModKeyMappings.FINISH_TRANSPORTER_ROUTE.consumeClick() && TransporterRouteDraftManager.finishFromHotkey(mc)) {
            return;
        }
        if (ModKeyMappings.SET_MINE.consumeClick()) {
            handleMinerStartHotkey(mc);
        }
        if (ModKeyMappings.ASSIGN_MINER_DRILL.consumeClick()) {
            MinerDrillSetupManager.handleVehicleAssignmentHotkey(mc);
        }
        if (ModKeyMappings.SET_DRILL_WORK_AREA.consumeClick()) {
            MinerDrillSetupManager.handleAreaSelectionHotkey(mc);
        }

        // Lumberjack Area Hotkey — block-looking selection for work area corners
        if (ModKeyMappings.SET_LUMBER_AREA.consumeClick()) {
            handleLumberjackAreaHotkey(mc);
        }

        // Tutorial Hotkey — only open if no GUI is open
        if (ModKeyMappings.OPEN_TUTORIAL.consumeClick()) {
            handleTutorialHotkey(mc);
        }

        // Opens only with no screen up; an active walk mode is shut down and its browser closed
        // before the video screen replaces it.
        if (ModKeyMappings.OPEN_VIDEO_TUTORIAL.consumeClick() && mc.screen == null) {
            if (WalkModeState.isActive()) {
                WalkModeState.deactivate();
                TitleScreenFeaturesWidget.closeBrowser();
            }
            VideoGuideService.requestRefresh(false);
            mc.setScreen(new VideoTutorialScreen(null));
        }

        // The walk-mode keys act only while walk mode is active, but consumeClick runs first, so
        // presses made outside walk mode are still used up.
        if (ModKeyMappings.WALK_MODE_CLOSE.consumeClick() && WalkModeState.isActive()) {
            WalkModeState.deactivate();
            TitleScreenFeaturesWidget.closeBrowser();
        }
        if (ModKeyMappings.WALK_MODE_SEEK_FWD.consumeClick() && WalkModeState.isActive()) {
            WalkModeState.requestSeek(true);
        }
        if (ModKeyMappings.WALK_MODE_SEEK_BACK.consumeClick() && WalkModeState.isActive()) {
            WalkModeState.requestSeek(false);
        }
        if (ModKeyMappings.WALK_MODE_PAUSE.consumeClick() && WalkModeState.isActive()) {
            WalkModeState.requestTogglePause();
        }

        // Catapult Fire Hotkey - send packet to server
        if (ModKeyMappings.CATAPULT_FIRE.consumeClick()) {
            handleCatapultFireHotkey(mc);
        }

        // Architecture Menu Hotkey — opens the hotkey menu for the held architecture tool
        if (ModKeyMappings.ARCHITECTURE_MENU.consumeClick()) {
            handleArchitectureMenuHotkey(mc);
        }

        // Soldier Station Guard Hotkey — make nearest soldier station at looked block
        if (ModKeyMappings.STATION_GUARD.consumeClick()) {
            handleStationGuardHotkey(mc);
        }

        // Soldier Occupy Position - target the looked-at living entity
        if (ModKeyMappings.OCCUPY_POSITION.consumeClick() && mc.player != null) {
            // Only an entity under the crosshair counts; a block hit or a miss does nothing, and
            // the server receives just the entity id.
            if (mc.hitResult instanceof EntityHitResult ehr) {
                Entity target = ehr.getEntity();
                if (target != null && target.isAlive()) {
                    PacketDistributor.sendToServer(new SoldierOccupyPositionC2S(target.getId()));
                }
            }
        }

        // Formation key: the looked-at soldier (and its group) switches to the next formation
        if (ModKeyMappings.CYCLE_FORMATION.consumeClick() && mc.hitResult instanceof EntityHitResult ehr
                && ehr.getEntity() instanceof BaseSoldierEntity soldier) {
            // The pattern match passes only for a soldier under the crosshair; pointing at any
            // other entity uses up the press with no effect.
            PacketDistributor.sendToServer(SoldierCommandC2S.toggleFormation(soldier.getId()));
        }

        // Mortar remote keys: assign the looked-at mortar to the held remote, or manage its mortars
        if (ModKeyMappings.MORTAR_ASSIGN.consumeClick() && mc.player != null && mc.level != null
                && mc.player.getMainHandItem().getItem() instanceof MortarRemoteItem
                && mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                && mc.level.getBlockState(bhr.getBlockPos()).getBlock() instanceof MortarBlock) {
            // The held remote and the mortar block are both checked on the client; the server
            // receives only the looked-at block position.
            PacketDistributor.sendToServer(new MortarRemoteAssignC2S(bhr.getBlockPos()));
        }
        if (ModKeyMappings.MORTAR_MANAGE.consumeClick() && mc.player != null && mc.screen == null
                && mc.player.getMainHandItem().getItem() instanceof MortarRemoteItem) {
            // Opens only when no other screen is up, passing the stack taken from the main hand.
            MortarRemoteItem.openManagementScreen(mc.player.getMainHandItem());
        }

        if (ModKeyMappings.TOGGLE_WAYPOINT_DEBUG.consumeClick()) {
            WaypointDebugRenderer.toggle();
        }
        if (ModKeyMappings.TOGGLE_COLLISION_DEBUG.consumeClick()) {
            VehicleCollisionDebugRenderer.toggle();
        }

        if (ModKeyMappings.ADMIN_SAFE_ZONE_MARK.consumeClick()) {
            handleAdminSafeZoneMark(mc);
        }

        if (ModKeyMappings.OPEN_GROUPS_SCREEN.consumeClick()
                && mc.level != null && mc.player != null
                && mc.screen == null) {
            mc.setScreen(new InGameGroupsScreen(null));
        }

        if (ModKeyMappings.OPEN_KICK_COMMUNITY.consumeClick()
                && mc.level != null && mc.player != null
                && mc.screen == null) {
            VrrwCommunityPlatform.openSelectedScreen(null);
        }

        // Runs on every key event that gets this far, whether or not any mod mapping was pressed.
        MinerStartPositionManager.tick();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Train throttle: forward/back key control when riding a train
        if (mc.player.getVehicle() instanceof MiningTrainEntity train) {
            // Checked every tick rather than on key events because the throttle follows keys being
            // held, not single presses.
            handleTrainInput(mc, train);
        }
    }

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton.Pre event) {
        // Only a middle-button press is handled; releases and other buttons pass through
        // untouched.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE || event.getAction() != GLFW.GLFW_PRESS) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BlockState state = mc.level.getBlockState(blockHit.getBlockPos());
            // The fridge is two blocks tall, so when the upper half is hit the position one block
            // below is sent, and the server always gets the lower half.
            if (state.getBlock() instanceof FridgeBlock) {
                // Determine the lower half position
                BlockPos lowerPos = state.getValue(FridgeBlock.HALF) == DoubleBlockHalf.LOWER
                        ? blockHit.getBlockPos()
                        : blockHit.getBlockPos().below();
                PacketDistributor.sendToServer(new OpenFridgeMenuC2S(lowerPos));
                // Cancelling keeps the vanilla handling of this middle click from running.
                event.setCanceled(true);
            }
        }
    }

    /**
     * Last throttle sent to the server, one value for every train; it starts at 0, so nothing is
     * sent until forward or back is held.
     */
    private static double lastThrottle = 0;

    /**
     * Maps the movement keys to 1.0, -1.0 or 0, with forward winning when both are held. For
     * example, holding forward for three ticks and then releasing sends 1.0 on the first tick,
     * nothing on the next two, and 0 on the release tick.
     */
    private static void handleTrainInput(Minecraft mc, MiningTrainEntity train) {
        double throttle = 0;
        if (mc.options.keyUp.isDown()) {
            throttle = 1.0;
        } else if (mc.options.keyDown.isDown()) {
            throttle = -1.0;
        }

        // Only send packet when state changes
        if (throttle != lastThrottle) {
            lastThrottle = throttle;
            PacketDistributor.sendToServer(new TrainThrottleC2S(train.getId(), throttle));
        }
    }

    private static void handleMinerStartHotkey(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        // The press does nothing unless miner start positioning is active.
        if (MinerStartPositionManager.isActive()) {
            MinerStartPositionManager.confirmPosition();
        }
    }

    /**
     * Acts only while a farmer field setup is active (see FieldSetupManager.isActive). The
     * looked-at block becomes the next corner, and the translated pattern, filled with its short
     * position, is shown in gold on the action bar.
     */
    private static void handleFieldSetupHotkey(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (!FieldSetupManager.isActive()) return;

        // Use the block you're actually looking at
        HitResult hitResult = mc.hitResult;
        if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
            // Only a BlockHitResult reports type BLOCK, so the cast matches the check above.
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            BlockPos lookedAtPos = blockHit.getBlockPos();

            FieldSetupManager.registerCorner(lookedAtPos);
            mc.player.displayClientMessage(Component.literal("§6" + String.format(Component.translatable("screen.intelligentvillagers.input.corner_set_at").getString(), lookedAtPos.toShortString())), true);
        } else {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.input.look_at_block_field").getString()), true);
        }
    }

    /**
     * Unlike the field hotkey, this checks the look target before the setup state: a block hit
     * with no active lumberjack setup does nothing, while a miss shows the red hint whether or not
     * setup is active.
     */
    private static void handleLumberjackAreaHotkey(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        HitResult hitResult = mc.hitResult;
        if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            BlockPos lookedAtPos = blockHit.getBlockPos();

            if (LumberjackFieldSetupManager.isActive()) {
                LumberjackFieldSetupManager.registerCorner(lookedAtPos);
                mc.player.displayClientMessage(Component.literal("§a" + String.format(Component.translatable("screen.intelligentvillagers.input.work_corner_set_at").getString(), lookedAtPos.toShortString())), true);
            }
        } else {
            mc.player.displayClientMessage(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.input.look_at_block_work_area").getString()), true);
        }
    }

    /**
     * Reached only while spotlight setup is active. A block hit registers the point with no
     * message here; a miss shows a red hint on the action bar.
     */
    private static void handleSpotlightPointSetup(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        HitResult hitResult = mc.hitResult;
        if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) hitResult;
            BlockPos lookedAtPos = blockHit.getBlockPos();
            
            com.fenravan.iv.client.input.SpotlightPointSetupManager.registerPoint(lookedAtPos);
        } else {
            mc.player.displayClientMessage(Component.translatable("message.intelligentvillagers.input.look_at_block")
                .withStyle(ChatFormatting.RED), true);
        }
    }

    private static void handleTutorialHotkey(Minecraft mc) {
        if (mc.screen == null) {
            mc.setScreen(new TutorialScreen(null));
        }
    }

    private static void handleCatapultFireHotkey(Minecraft mc) {
        if (mc.player == null) return;

        // Fires only while the player rides a catapult; the server gets the catapult's entity id.
        if (mc.player.getVehicle() instanceof CatapultEntity catapult) {
            PacketDistributor.sendToServer(new CatapultFireC2S(catapult.getId()));
        }
    }

    private static void handleArchitectureMenuHotkey(Minecraft mc) {
        if (mc.player == null || mc.screen != null) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        if (mainHand.getItem() instanceof ArchitectureToolItem) {
            // The hotkey menu is given the held tool's stack, and opens only when no other screen
            // is up.
            mc.setScreen(new ArchitectureHotkeyMenuScreen(mainHand));
        }
    }

    /**
     * Chooses the soldier nearest the player, not the one looked at. Candidates are soldiers
     * touching the player's box grown by 8 blocks on each side, compared by squared distance: of
     * soldiers at 9 and 25, the one at 9 wins. The guard spot is the block above the looked-at
     * block, so a floor block at y=64 gives y=65. Without a block hit nothing is sent and no
     * message appears, even when soldiers were found.
     */
    private static void handleStationGuardHotkey(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        List<BaseSoldierEntity> entities = mc.level.getEntitiesOfClass(BaseSoldierEntity.class,
                mc.player.getBoundingBox().inflate(8.0));
        if (entities.isEmpty()) {
            mc.player.displayClientMessage(Component.translatable("msg.iv.no_soldier_nearby"), true);
            return;
        }

        BaseSoldierEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (BaseSoldierEntity s : entities) {
            double d = mc.player.distanceToSqr(s);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = s;
            }
        }
        if (nearest == null) return;

        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = ((BlockHitResult) mc.hitResult).getBlockPos().above();
            PacketDistributor.sendToServer(SoldierCommandC2S.stationGuard(nearest.getId(), pos.getX(), pos.getY(), pos.getZ()));
            mc.player.displayClientMessage(Component.translatable("msg.iv.soldier_stationed"), true);
        }
    }

    // Short anti-spam cooldown for detonator detonations
    private static long lastDetonatorClick = 0;
    private static final long DETONATOR_COOLDOWN_MS = 500;

    @SubscribeEvent
    public static void onMouseClick(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        // Only handle left click (attack)
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT || event.getAction() != GLFW.GLFW_PRESS) return;

        ItemStack mainHand = mc.player.getMainHandItem();
        if (mainHand.getItem() instanceof DetonatorItem) {
            // The timestamp updates before the frequency check, so a click with no frequency also
            // starts the 500 ms window. Clicks at 0, 300 and 600 ms let the first and third
            // through. A click inside the window returns without cancelling, so vanilla left-click
            // handling still runs for it.
            long now = System.currentTimeMillis();
            if (now - lastDetonatorClick < DETONATOR_COOLDOWN_MS) {
                return;
            }
            lastDetonatorClick = now;

            int frequency = DetonatorItem.getFrequency(mainHand);
            // A frequency of 0 or below counts as unset and shows a bold red action-bar message.
            // The click is cancelled in both branches, so the detonator never attacks or breaks a
            // block through it.
            if (frequency > 0) {
                PacketDistributor.sendToServer(new DetonateC4C2S(frequency));
                event.setCanceled(true);
            } else {
                mc.player.displayClientMessage(
                        Component.literal("\u00A7c\u00A7l" + Component.translatable("screen.intelligentvillagers.detonator.no_frequency").getString()),
                        true);
                event.setCanceled(true);
            }
        }
    }

    private static void handleAdminSafeZoneMark(Minecraft mc) {
        if (mc.player == null) return;
        // Uses the block at the player's own position, not the crosshair target.
        BlockPos pos = mc.player.blockPosition();
        PacketDistributor.sendToServer(new AdminSafeZoneC2S(pos));
    }
}
