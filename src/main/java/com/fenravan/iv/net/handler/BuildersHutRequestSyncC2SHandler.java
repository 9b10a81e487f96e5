/*
 * Answers a client's request for a builders hut's status. On the server thread it gathers every
 * living builder within 64 blocks of the hut, the hut's active material requests and its active
 * projects, then sends them back to the asking player in one sync packet. Each project's material
 * list is cut down to what is still missing. That is judged against storage near the hut plus the
 * inventories of the nearby builders, and a ladder shortfall may be added. If no builders hut
 * block entity stands at the position, the reply still carries builder info but empty material and
 * project lists.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.citizen.blueprint.ResourceCalculator;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutRequestSyncC2S;
import com.fenravan.iv.net.s2c.buildershut.BuildersHutSyncS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class BuildersHutRequestSyncC2SHandler {
    
    public static void handlePacket(final BuildersHutRequestSyncC2S packet, final IPayloadContext context) {
        // Deferred to the main game thread through enqueueWork, because world and entity access
        // belongs there and not on the network thread.
        context.enqueueWork(() -> {
            // Only server players are handled; any other sender is dropped without a reply.
            if (!(context.player() instanceof ServerPlayer player)) return;
            
            ServerLevel level = (ServerLevel) player.level();
            BlockPos hutPos = packet.hutPos();
            
            // Get all builders within range
            List<BuilderEntity> builders = new ArrayList<>();
            // The radius is kept squared so the distance test needs no square root: 64 blocks
            // becomes 4096.
            double radiusSq = 64.0 * 64.0;
            
            for (BuilderEntity builder : WorkerRegistry.getInstance().getWorkersByType(level, BuilderEntity.class)) {
                if (!builder.isAlive()) continue;
                
                // Example: a builder 40 blocks east and 50 north of the hut gives 1600 + 2500 =
                // 4100, just over 4096, so it is left out.
                double distSq = builder.blockPosition().distSqr(hutPos);
                if (distSq <= radiusSq) {
                    builders.add(builder);
                }
            }
            
            // Prepare builder info
            List<BuildersHutSyncS2C.BuilderInfo> builderInfos = new ArrayList<>();
            for (BuilderEntity builder : builders) {
                // Unnamed builders get the fixed label Builder, and taskName is sent as an empty
                // string for every builder.
                String name = builder.hasCustomName() ? builder.getCustomName().getString() : "Builder";
                String uuid = builder.getUUID().toString();
                String taskName = "";
                float progress = builder.getTaskProgress();
                builderInfos.add(new BuildersHutSyncS2C.BuilderInfo(name, uuid, taskName, progress));
            }
            
            // Prepare material info and projects
            List<BuildersHutSyncS2C.MaterialInfo> materialInfos = new ArrayList<>();
            List<BuildersHutSyncS2C.ProjectInfo> projectInfos = new ArrayList<>();
            
            // Material and project data come only from a builders hut block entity at the
            // requested position; for anything else those two lists stay empty in the reply.
            BlockEntity be = level.getBlockEntity(hutPos);
            if (be instanceof BuildersHutBlockEntity hutEntity) {
                // Get material requests
                for (BuildersHutBlockEntity.MaterialRequest materialReq : hutEntity.getActiveMaterials()) {
                    materialInfos.add(new BuildersHutSyncS2C.MaterialInfo(
                        materialReq.blockName,
                        materialReq.priority,
                        materialReq.quantity,
                        materialReq.available,
                        materialReq.buildingName
                    ));
                }
                
                // Get active projects and calculate missing resources
                // Aggregate inventory (storage near hut + all in-range builders)
                Map<String, Integer> available = InventoryUtils.countAvailableMaterials(level, hutPos, 12);
                // Each nearby builder's inventory is added into the same map that
                // countAvailableMaterials returned, so one map holds hut storage plus all in-range
                // builders.
                for (BuilderEntity b : builders) {
                    InventoryUtils.countBlockItemsInContainer(b.getInventory(), available);
                }

                // Ladder stack availability
                int totalLaddersAvailable = available.getOrDefault("minecraft:ladder", 0);
                for (BuilderEntity b : builders) {
                    totalLaddersAvailable += b.getLadderHelper().countLaddersInInventory();
                }

                for (BuildProject project : hutEntity.getActiveProjects()) {
                // Convert assigned builders to strings for client
                List<String> assignedBuilderIds = new ArrayList<>();
                // UUIDs are sent as strings; the client copies them straight into its project
                // data.
                for (UUID builderId : project.getAssignedBuilders()) {
                    assignedBuilderIds.add(builderId.toString());
                }
                
                // Calculate missing resources for this project
                Map<String, Integer> rawMaterials = project.getRequiredMaterials();
                // getMissingResources weighs the project's required materials against the shared
                // availability map. The ladder entry below may be written into the map it returns.
                Map<String, Integer> materials = ResourceCalculator.getMissingResources(rawMaterials, available);

                // Decide if ladders are needed (rough heuristic: current layer more than 2 above the build location or more than 20 blocks remaining)
                int remainingCount = project.getRemainingBlockCount();
                if (remainingCount > 0) {
                    int currentLayer = project.getCurrentLayer();
                    int buildLocationY = project.getBuildLocation().getY();
                    // Example: current layer 70 at build Y 65 gives heightDiff 5, so ladders are
                    // considered. With 3 assigned builders the need is 96, and with 40 available
                    // the map gets a ladder value of 56. With no assigned builders the need is
                    // still 32.
                    int heightDiff = currentLayer - buildLocationY;
                    if (heightDiff > 2 || remainingCount > 20) {
                        int laddersNeeded = 32 * Math.max(1, project.getAssignedBuilderCount());
                        if (totalLaddersAvailable < laddersNeeded) {
                            int missing = laddersNeeded - totalLaddersAvailable;
                            // Map.put replaces any ladder count the resource calculator already
                            // put in the map.
                            materials.put("minecraft:ladder", missing);
                        }
                    }
                }
                
                projectInfos.add(new BuildersHutSyncS2C.ProjectInfo(
                    project.getProjectId().toString(),
                    project.getBlueprintName(),
                    project.getBuildLocation().toShortString(),
                    project.getStatus().name(),
                    project.getProgress(),
                    project.getCompletedBlockCount(),
                    project.getTotalBlockCount(),
                    project.getAssignedBuilderCount(),
                    assignedBuilderIds,
                    materials
                ));
                }
            }
            
            // Send sync packet back to client
            BuildersHutSyncS2C syncPacket = new BuildersHutSyncS2C(hutPos, builderInfos, materialInfos, projectInfos);
            // The reply goes only to the player who sent the request.
            player.connection.send((Packet) new ClientboundCustomPayloadPacket(syncPacket));
        });
    }
}
