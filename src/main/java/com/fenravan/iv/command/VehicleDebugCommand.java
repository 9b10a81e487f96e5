/*
 * Provides an operator-only /vehicledebug command that inspects and forces vehicle state in the
 * sender's current dimension. Every handler repeats the same lookup: the VehicleRegistry instance,
 * then the ServerVehicleWorld for the source level's dimension, then that world's full vehicle
 * collection. If either the registry or the world is null, the handler fails with result 0. From
 * there, info only reads each vehicle's data, fix repairs only values that are off or empty, fuel
 * overwrites fuel and energy for every vehicle, and activate changes the first vehicle whose id
 * contains a given text. All changes are made directly on the VehicleObjectServer objects and
 * their data returned by the world.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Vehicle debugging commands.
 */
public class VehicleDebugCommand {
    
    /**
     * The requires check on the root hides and blocks every branch below level 2, so no handler
     * repeats it. The bare command with no subcommand runs the same handler as vehicledebug info.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("vehicledebug")
                .requires(source -> source.hasPermission(2))
                .executes(context -> showVehicleInfo(context.getSource()))
                .then(Commands.literal("info")
                    .executes(context -> showVehicleInfo(context.getSource())))
                .then(Commands.literal("fix")
                    .executes(context -> fixVehicles(context.getSource())))
                .then(Commands.literal("fuel")
                    .executes(context -> refuelVehicles(context.getSource())))
                .then(Commands.literal("activate")
                    .then(Commands.argument("id", StringArgumentType.string())
                        .executes(context -> activateVehicle(context.getSource(), 
                            StringArgumentType.getString(context, "id")))))
        );
    }
    
    private static int showVehicleInfo(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        
        if (registry == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.registry_not_init"));
            return 0;
        }
        
        // Only the world for the dimension of the source's level is looked up, so each run covers
        // a single dimension.
        ServerVehicleWorld serverWorld = registry.getServerWorld(level.dimension());
        if (serverWorld == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.no_server_world"));
            return 0;
        }
        
        Collection<VehicleObjectServer> vehicles = serverWorld.getAllVehicles();
        
        // An empty world still counts as a failed run: a yellow notice goes out through
        // sendSuccess, yet the result is 0.
        if (vehicles.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.intelligentvillagers.vehicle_debug.no_vehicles")
                    .withStyle(ChatFormatting.YELLOW), false);
            return 0;
        }
        
        source.sendSuccess(() -> Component.translatable("message.intelligentvillagers.vehicle_debug.header")
                .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.translatable("message.intelligentvillagers.vehicle_debug.found", vehicles.size())
                .withStyle(ChatFormatting.GREEN), false);
        
        for (VehicleObjectServer vehicle : vehicles) {
            // The first eight characters of the id's string form serve as a short tag. That tag
            // can be passed straight to activate, because activate matches ids by substring.
            String id = vehicle.getData().getId().toString().substring(0, 8);
            String name = vehicle.getData().getName();
            boolean active = vehicle.isActive();
            boolean engineOn = vehicle.getData().isEngineOn();
            int fuel = vehicle.getData().getEngineFuelTicks();
            int energy = vehicle.getData().getEngineStoredKineticEnergy();
            double throttle = vehicle.getData().getThrottle();
            double steering = vehicle.getData().getSteering();
            
            // Colour is chosen per vehicle and applied only to the status line: green for active,
            // red for inactive.
            ChatFormatting color = active ? ChatFormatting.GREEN : ChatFormatting.RED;
            
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicle_info", name, id)
                    .withStyle(ChatFormatting.AQUA), false);
            
            // The active label is resolved to plain text with getString() before it is inserted,
            // while the engine state is a fixed ON or OFF that does not come from translations.
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicle_status",
                    active ? Component.translatable("command.intelligentvillagers.vehicledebug.active").getString() : 
                             Component.translatable("command.intelligentvillagers.vehicledebug.inactive").getString(),
                    engineOn ? "ON" : "OFF",
                    fuel,
                    energy)
                    .withStyle(color), false);
            
            // Throttle and steering are rounded to two decimals; for example, 0.756 shows as 0.76.
            // String.format uses the default locale, so the decimal separator may be a comma.
            source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicle_input",
                    String.format("%.2f", throttle),
                    String.format("%.2f", steering))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        
        return 1;
    }
    
    private static int fixVehicles(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        
        if (registry == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.registry_not_init"));
            return 0;
        }
        
        ServerVehicleWorld serverWorld = registry.getServerWorld(level.dimension());
        if (serverWorld == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.no_server_world"));
            return 0;
        }
        
        Collection<VehicleObjectServer> vehicles = serverWorld.getAllVehicles();
        // Zählt jede einzelne Korrektur, nicht die Fahrzeuge
        int fixed = 0;
        
        // Each vehicle can add up to four to the count. For example, an inactive vehicle with the
        // engine off, 0 fuel and 50 energy adds 3 (activation, engine, fuel). A world holding only
        // healthy vehicles therefore returns 0 even though vehicles exist.
        for (VehicleObjectServer vehicle : vehicles) {
            // Inaktive Fahrzeuge aktivieren
            if (!vehicle.isActive()) {
                vehicle.setActive(true);
                fixed++;
            }
            
            // Motor einschalten
            if (!vehicle.getData().isEngineOn()) {
                vehicle.getData().setEngineOn(true);
                fixed++;
            }
            
            // Kraftstoff auffüllen
            if (vehicle.getData().getEngineFuelTicks() <= 0) {
                // The <= 0 tests also catch negative readings. Only empty values are refilled, to
                // 1600 fuel ticks and 100 energy, so a vehicle with 1 tick left keeps that single
                // tick.
                vehicle.getData().setEngineFuelTicks(1600);
                fixed++;
            }
            
            // Motorenergie auffüllen
            if (vehicle.getData().getEngineStoredKineticEnergy() <= 0) {
                vehicle.getData().setEngineStoredKineticEnergy(100);
                fixed++;
            }
        }
        
        // A final copy is needed because the lambda given to sendSuccess can only capture
        // effectively final locals, and fixed changes inside the loop.
        final int fixedCount = fixed;
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicles_fixed", fixedCount)
                .withStyle(ChatFormatting.GREEN), true);
        
        return fixed;
    }
    
    private static int refuelVehicles(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        
        if (registry == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.registry_not_init"));
            return 0;
        }
        
        ServerVehicleWorld serverWorld = registry.getServerWorld(level.dimension());
        if (serverWorld == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.no_server_world"));
            return 0;
        }
        
        Collection<VehicleObjectServer> vehicles = serverWorld.getAllVehicles();
        int refueled = 0;
        
        // Unlike fix, this overwrites fuel and energy on every vehicle regardless of current
        // values, using 16000 ticks and 1000 energy, ten times fix's 1600 and 100. It turns the
        // engine on but leaves the active flag unchanged.
        for (VehicleObjectServer vehicle : vehicles) {
            // Kraftstoff und Motorenergie auffüllen
            vehicle.getData().setEngineFuelTicks(16000);
            vehicle.getData().setEngineStoredKineticEnergy(1000);
            vehicle.getData().setEngineOn(true);
            refueled++;
        }
        
        final int refueledCount = refueled;
        source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicles_refueled", refueledCount)
                .withStyle(ChatFormatting.GREEN), true);
        
        // The result equals the number of vehicles in the dimension, so an empty world returns 0
        // while still sending a green message reporting 0.
        return refueled;
    }
    
    private static int activateVehicle(CommandSourceStack source, String idPart) {
        ServerLevel level = source.getLevel();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        
        if (registry == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.registry_not_init"));
            return 0;
        }
        
        ServerVehicleWorld serverWorld = registry.getServerWorld(level.dimension());
        if (serverWorld == null) {
            source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.no_server_world"));
            return 0;
        }
        
        Collection<VehicleObjectServer> vehicles = serverWorld.getAllVehicles();
        
        // Matching uses a substring of the full id string and stops at the first hit in the
        // collection's iteration order, so a part shared by several ids activates only one
        // vehicle. An empty part matches the first vehicle, since every string contains the empty
        // string.
        for (VehicleObjectServer vehicle : vehicles) {
            String vehicleId = vehicle.getData().getId().toString();
            if (vehicleId.contains(idPart)) {
                // Fahrzeug aktivieren
                vehicle.setActive(true);
                vehicle.getData().setEngineOn(true);
                // Fuel and energy are set to fix's refill amounts, 1600 and 100, even when the
                // vehicle already held more.
                vehicle.getData().setEngineFuelTicks(1600);
                vehicle.getData().setEngineStoredKineticEnergy(100);
                
                source.sendSuccess(() -> Component.translatable("command.intelligentvillagers.vehicledebug.vehicle_activated", vehicle.getData().getName())
                        .withStyle(ChatFormatting.GREEN), true);
                return 1;
            }
        }
        
        // Reached only when no id contains the given part, which includes a dimension with no
        // vehicles at all.
        source.sendFailure(Component.translatable("command.intelligentvillagers.vehicledebug.vehicle_not_found", idPart));
        return 0;
    }
}
