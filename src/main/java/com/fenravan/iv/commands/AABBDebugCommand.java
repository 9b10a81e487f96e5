package com.fenravan.iv.commands;

import com.fenravan.iv.client.renderer.AABBDebugRenderer;
import com.fenravan.iv.world.entity.vehicle.AABBBlockInteraction;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Debug command for AABB system and block interactions
 */
public class AABBDebugCommand {
    
    /**
     * The three subcommands take no arguments, and none of them requires a permission level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("aabbs")
                .then(Commands.literal("debug")
                    .executes(AABBDebugCommand::toggleDebugMode))
                .then(Commands.literal("info")
                    .executes(AABBDebugCommand::showVehicleInfo))
                .then(Commands.literal("test")
                    .executes(AABBDebugCommand::testVehicleSystem))
        );
    }
    
    /**
     * Toggle debug mode for vehicle AABBs
     */
    private static int toggleDebugMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Only the player whose own client runs this server toggles the debug overlay, as the flag
        // lives in that client; other players, a dedicated server, and console or command-block
        // sources get 0, which Brigadier treats as failure.
        if (source.isPlayer() && FMLEnvironment.dist == Dist.CLIENT
                && source.getPlayer().getUUID().equals(Minecraft.getInstance().getUser().getProfileId())) {
            AABBDebugRenderer.toggleDebugMode();
            return 1;
        }
        return 0;
    }
    
    /**
     * Show detailed information about all nearby vehicles
     */
    private static int showVehicleInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Player player = source.getPlayer();
        
        // Console sources have no player, so 0 is returned before any world lookup.
        if (player == null) return 0;
        
        ServerLevel level = source.getLevel();
        
        // Find all vehicles within 50 blocks
        List<VehicleEntity> vehicles = level.getEntitiesOfClass(
            VehicleEntity.class,
            player.getBoundingBox().inflate(50.0)
        );
        
        // An empty result sends no message but still returns 1.
        for (VehicleEntity vehicle : vehicles) {
            // Vehicle general info
            source.sendSuccess(() -> Component.literal(
                String.format("\ud83d\ude97 Fahrzeug: %s @ %d,%d,%d | Rotation: %.1f\u00b0 | Bl\u00f6cke: %d",
                    vehicle.getClass().getSimpleName(),
                    vehicle.blockPosition().getX(),
                    vehicle.blockPosition().getY(),
                    vehicle.blockPosition().getZ(),
                    vehicle.getYRot(),
                    vehicle.getBlockStructure().size()
                )
            ), true);
            
            // AABB information
            AABB box = vehicle.getBoundingBox();
            // Each vehicle produces two broadcast lines, because true also sends the messages to
            // operators.
            source.sendSuccess(() -> Component.literal(
                String.format("  AABB: X[%.2f-%.2f] Y[%.2f-%.2f] Z[%.2f-%.2f]",
                    box.minX, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ)
            ), true);
        }
        
        return 1;
    }
    
    /**
     * Comprehensive test of the vehicle AABB system
     */
    private static int testVehicleSystem(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Player player = source.getPlayer();
        
        if (player == null) return 0;
        
        ServerLevel level = source.getLevel();
        // An AtomicInteger is used so the lambda below can read a final snapshot. The counter
        // itself is only touched on this thread.
        AtomicInteger vehicleCount = new AtomicInteger(0);
        
        // Find all vehicles within 50 blocks
        List<VehicleEntity> vehicles = level.getEntitiesOfClass(
            VehicleEntity.class,
            player.getBoundingBox().inflate(50.0)
        );
        
        for (VehicleEntity vehicle : vehicles) {
            // Every found vehicle is counted, even if its checks below are skipped, so the
            // reported total is the number of vehicles nearby.
            vehicleCount.incrementAndGet();
            
            // Test AABB functionality
            if (vehicle.getBoundingBox() != null) {
                // Test rotation handling
                int blockCount = vehicle.getBlockStructure().size();
                // Vehicles with no blocks are counted but not tested. The results of the
                // interaction calls are discarded, and only their side effects, such as debug
                // logging, remain.
                if (blockCount > 0) {
                    // Get vehicle rotation (but don't use it)
                    vehicle.getYRot();
                    
                    // Test under-vehicle detection
                    AABBBlockInteraction.getBlocksUnderVehicle(vehicle, level);
                    
                    // Test placement detection
                    AABBBlockInteraction.getAvailablePlacementPositions(vehicle, level);
                    
                    // Log debug information
                    AABBBlockInteraction.debugVehicleAABB(vehicle);
                }
            }
        }
        
        int finalCount = vehicleCount.get();
        // When no vehicle is nearby, no message is sent and 0 marks the command as failed.
        if (finalCount == 0) {
            return 0;
        }
        
        // Success message
        source.sendSuccess(() -> Component.literal(
            String.format("\u2705 AABB-System Test abgeschlossen! %d Fahrzeuge getestet.", finalCount)
        ), true);
        
        return 1;
    }
}
