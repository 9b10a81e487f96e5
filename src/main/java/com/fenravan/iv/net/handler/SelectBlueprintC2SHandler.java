/*
 * Lets a player choose a blueprint, level and materials for a nearby citizen and opens a
 * confirmation step rather than building right away. validate checks that the entity is a
 * PathfinderMob no more than 64 blocks away, that the blueprint id may be picked for builders and
 * that the level lies between 1 and the blueprint's maximum. execute builds the blueprint 3 blocks
 * along +X from the player, then stops with a chat message if it needs a town hall the player
 * lacks, if any block leaves the world's height range, or if the footprint touches a chunk the
 * player does not own. Checks in validate report through translation keys; the later checks send
 * literal chat lines.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintConfirmationManager;
import com.fenravan.iv.citizen.blueprint.BlueprintFootprintValidator;
import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.economy.TownHallManager;
import com.fenravan.iv.net.c2s.SelectBlueprintC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectBlueprintC2SHandler extends PacketHandlerBase<SelectBlueprintC2S> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectBlueprintC2SHandler.class);
    /**
     * Range in blocks; it is compared against squared distance, so it is squared where used.
     */
    private static final int MAX_DISTANCE = 64;
    
    @Override
    protected boolean validate(SelectBlueprintC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // A missing entity and any entity that is not a PathfinderMob both fail here.
                    Entity entity = level.getEntity(msg.citizenId());
                    if (!(entity instanceof PathfinderMob)) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.blueprint.citizen_not_found");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    Entity entity = level.getEntity(msg.citizenId());
                    // Squared comparison: 64 * 64 = 4096, so a citizen 70 blocks away (4900) is
                    // rejected while one 60 blocks away (3600) passes. The entity is fetched again
                    // here, and a null one is left to the check above.
                    if (entity != null && player.distanceToSqr(entity) > MAX_DISTANCE * MAX_DISTANCE) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.blueprint.citizen_too_far", MAX_DISTANCE);
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    if (!BlueprintRegistry.isBuilderSelectable(msg.blueprintId())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.blueprint.invalid_id");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // A null definition fails as well; with a maxLevel of 3, levels 1 to 3 pass
                    // and 0 or 4 fail.
                    BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(msg.blueprintId());
                    if (definition == null || msg.level() < 1 || msg.level() > definition.maxLevel()) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.blueprint.invalid_level");
                        return false;
                    }
                    return true;
                })
                .validate();
    }
    
    @Override
    protected void execute(SelectBlueprintC2S msg) throws Exception {
        // The entity is fetched a third time; if it no longer qualifies, an exception is thrown
        // instead of a chat error.
        Entity entity = level.getEntity(msg.citizenId());
        if (!(entity instanceof PathfinderMob citizen)) {
            throw new IllegalStateException("Citizen not found");
        }
        
        // The normalized id is used for creation, the registry lookup and the confirmation, while
        // the error messages below show the raw id from the packet.
        String blueprintId = BlueprintRegistry.normalizeId(msg.blueprintId());
        BlueprintMaterialPalette palette = BlueprintMaterialPalette.of(
            msg.wallMaterial(), msg.trimMaterial(), msg.foundationMaterial());
        // The build position comes from where the player stands now, not from the citizen's
        // position.
        BuildBlueprint blueprint = createBlueprint(blueprintId, msg.level(), player.blockPosition(), palette);
        
        if (blueprint == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.blueprint.unknown", msg.blueprintId());
            PacketLogger.logPacketError("SelectBlueprintC2S", player, "Unknown blueprint: " + msg.blueprintId());
            return;
        }

        BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(blueprintId);
        if (definition != null && definition.requiresTownHall()) {
            // The town hall map's values are compared with the player's UUID; one match anywhere
            // in the map is enough.
            boolean ownsTownHall = TownHallManager.getAllTownHalls().values().stream()
                    .anyMatch(player.getUUID()::equals);
            if (!ownsTownHall) {
                player.displayClientMessage(Component.literal(
                        "§c[Blueprint] Du brauchst zuerst ein eigenes Rathaus."), false);
                return;
            }
        }

        // Returns the first position of the blueprint outside the world's height range, or null
        // when every block fits.
        BlockPos outOfBounds = BlueprintFootprintValidator.firstOutOfBounds(level, blueprint);
        if (outOfBounds != null) {
            player.displayClientMessage(Component.literal(
                    "§c[Blueprint] Gebäude außerhalb der Welthöhe: " + outOfBounds), false);
            return;
        }

        BlueprintFootprintValidator.OwnershipResult ownership =
                BlueprintFootprintValidator.requireOwnedBy(blueprint, player.getUUID());
        if (!ownership.allowed()) {
            // A null actual owner means the chunk is unclaimed; otherwise it belongs to another
            // player, and the literal message wording is picked to match.
            String reason = ownership.actualOwner() == null
                    ? "ungekauften Chunk "
                    : "fremden Chunk ";
            player.displayClientMessage(Component.literal(
                    "§c[Blueprint] Der vollständige Grundriss berührt einen "
                            + reason + ownership.firstRejectedChunk() + "."), false);
            return;
        }
        
        // Reached only after all checks pass; hands over the citizen, normalized id, level and the
        // already built blueprint.
        BlueprintConfirmationManager.startConfirmation(player, citizen, blueprintId, msg.level(), blueprint);
        
        PacketLogger.logPacketSuccess("SelectBlueprintC2S", player,
            "Blueprint: " + blueprintId + " Level " + msg.level() + " (" + blueprint.getTotalBlocks() + " blocks)");
    }
    
    @Override
    protected String getHandlerName() {
        return "SelectBlueprintC2S";
    }
    
    /**
     * Returns null when the registry cannot create the blueprint; the palette is applied only to a
     * non-null blueprint whose id allows custom materials, so other blueprints keep their own
     * blocks.
     */
    private BuildBlueprint createBlueprint(String blueprintId, int level, BlockPos playerPos, BlueprintMaterialPalette palette) {
        // Position the build 3 blocks along +X from the player
        BlockPos buildPos = playerPos.offset(3, 0, 0);
        
        // Use the registry to create the blueprint
        BuildBlueprint blueprint = BlueprintRegistry.create(blueprintId, buildPos, level);
        
        // Apply material customization if the blueprint supports it
        if (blueprint != null && BlueprintMaterialPalette.isCustomizable(blueprintId)) {
            palette.applyTo(blueprint);
        }
        
        return blueprint;
    }
    

    public static void handlePacket(SelectBlueprintC2S msg, IPayloadContext ctx) {
        new SelectBlueprintC2SHandler().handle(msg, ctx);
    }
}
