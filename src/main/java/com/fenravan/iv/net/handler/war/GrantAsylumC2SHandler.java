/*
 * Handles a player's packet that answers a refugee's request for asylum. validate checks that the
 * refugee entity is loaded in the level and that the chunk under the player is owned under the
 * player's own UUID. execute then either records the grant with RefugeeSystem and spawns a new
 * villager at the player's position, or records a denial; both outcomes send the player a chat
 * message and a city notification. The player and level fields are inherited from
 * PacketHandlerBase.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.city.CityNotificationSystem;
import com.fenravan.iv.net.c2s.war.GrantAsylumC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.war.RefugeeSystem;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for asylum grant request from player.
 * Grants or denies asylum to a refugee; a granted refugee is spawned at the player's position.
 */
public class GrantAsylumC2SHandler extends PacketHandlerBase<GrantAsylumC2S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrantAsylumC2SHandler.class);

    /**
     * Builds a fresh handler for every packet, so the inherited player and level fields belong to
     * this packet alone.
     */
    public static void handlePacket(GrantAsylumC2S msg, IPayloadContext ctx) {
        new GrantAsylumC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "GrantAsylumC2S";
    }

    @Override
    protected boolean validate(GrantAsylumC2S msg) {
        // The single custom rule decides the result: each failing branch sends the player a
        // translated error before returning false.
        return new com.fenravan.iv.validation.ValidationPipeline(player)
            .custom(() -> {
                // Check if refugee exists
                net.minecraft.world.entity.Entity entity = level.getEntity(msg.refugeeUUID());
                // A UUID lookup returns null when no such entity is loaded in this level, for
                // example after it despawned or while it is in another dimension.
                if (entity == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.asylum.refugee_not_found");
                    return false;
                }

                LOGGER.info("Player {} attempting to grant asylum to refugee {}",
                    player.getName().getString(), msg.refugeeUUID());

                // Check the player stands in a chunk of their own city
                net.minecraft.world.level.ChunkPos chunkPos =
                    new net.minecraft.world.level.ChunkPos(player.blockPosition());
                java.util.UUID playerCityId = com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(chunkPos);

                // City identity is tested by comparing the chunk owner with the player's UUID. A
                // player standing in wilderness (null owner) fails, and so does one standing in
                // another player's city.
                if (playerCityId == null || !playerCityId.equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.asylum.no_city");
                    return false;
                }

                LOGGER.info("Player's city {} has capacity for refugee", playerCityId);
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(GrantAsylumC2S msg) throws Exception {
        RefugeeSystem refugeeSystem = RefugeeSystem.getInstance(level);
        CityNotificationSystem notificationSystem = CityNotificationSystem.getInstance();

        // Get player's city
        net.minecraft.world.level.ChunkPos chunkPos =
            new net.minecraft.world.level.ChunkPos(player.blockPosition());
        // The owner is read again at execution time, but here only a null owner is rejected; the
        // owner-equals-player rule is applied in validate.
        java.util.UUID cityId = com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(chunkPos);

        if (cityId == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.asylum.no_city");
            LOGGER.warn("Execute: Player {} has no city, cannot grant asylum", player.getName().getString());
            return;
        }

        if (msg.grant()) {
            // Grant asylum
            net.minecraft.world.entity.Entity entity = level.getEntity(msg.refugeeUUID());
            // Falls back to "Refugee" when the entity is no longer loaded or has no custom name.
            // The same name is passed to the spawner, so a named refugee keeps its name after
            // spawning.
            String refugeeName = entity != null && entity.hasCustomName() ?
                entity.getCustomName().getString() : "Refugee";

            // Mark refugee as received by player's city
            refugeeSystem.grantAsylum(msg.refugeeUUID(), cityId, player.getUUID());

            // Spawn refugee at the player's position
            java.util.Optional<net.minecraft.world.entity.Mob> spawnedRefugee =
                com.fenravan.iv.world.refugee.RefugeeSpawner.spawnRefugee(
                    level,
                    net.minecraft.world.entity.EntityType.VILLAGER,
                    player.position(),
                    refugeeName
                );

            // An empty Optional means the spawn failed. The grant already recorded above is not
            // undone in that case; only the error message is sent.
            if (spawnedRefugee.isPresent()) {
                MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.asylum.granted");

                // Send asylum request response notification
                notificationSystem.notifyRefugeeRequest(
                    player,
                    refugeeName,
                    "Refugee",
                    50
                );
            } else {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.asylum.spawn_failed");
            }

            // Logged whether or not the spawn succeeded.
            LOGGER.info("Asylum granted: refugee {} -> city {}", msg.refugeeUUID(), cityId);
        } else {
            // Deny asylum
            net.minecraft.world.entity.Entity entity = level.getEntity(msg.refugeeUUID());
            String refugeeName = entity != null && entity.hasCustomName() ?
                entity.getCustomName().getString() : "Refugee";

            // Unlike grantAsylum, the denial call takes no city id, only the refugee and the
            // denying player.
            refugeeSystem.denyAsylum(msg.refugeeUUID(), player.getUUID());
            // Besides this translated message, the player also receives a WARNING notification:
            // the refugee name prefixed with a red (§c) cross.
            MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.asylum.denied");

            // Send denial notification
            notificationSystem.notifyGeneric(player, "§c✗ " + refugeeName, com.fenravan.iv.city.CityNotificationSystem.NotificationType.WARNING);
            LOGGER.info("Asylum denied: refugee {} by player {}", msg.refugeeUUID(), player.getName().getString());
        }
    }
}
