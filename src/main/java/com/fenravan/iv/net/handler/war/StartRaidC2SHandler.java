/*
 * Handles a client's request to start a raid in which each chest position, written as an x,y,z
 * string key, is assigned the display name of one of the sender's soldiers. validate checks the
 * city ids and that at least one assignment exists. It also checks that every soldier name is
 * non-blank and that every key parses through parseChestPosition. execute turns each assignment
 * into a soldier UUID and BlockPos and starts the raid in the level's RaidPlanningSystem. It then
 * sends a PLANNING progress packet and subscribes the player to RaidWebSocketHandler for that
 * raid.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.net.c2s.war.StartRaidC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.net.s2c.war.RaidProgressS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.war.RaidPlanningSystem;
import com.fenravan.iv.war.RaidWebSocketHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link StartRaidC2S} — player starts a raid with soldier-to-chest assignments.
 */
public class StartRaidC2SHandler extends PacketHandlerBase<StartRaidC2S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartRaidC2SHandler.class);

    public static void handlePacket(StartRaidC2S msg, IPayloadContext ctx) {
        new StartRaidC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() { return "StartRaidC2S"; }

    @Override
    protected boolean validate(StartRaidC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                if (msg.attackerCityUUID() == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.attacker_city_not_set");
                    return false;
                }
                if (msg.targetCityUUID() == null || msg.targetCityUUID().equals(msg.attackerCityUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.target_invalid");
                    return false;
                }
                if (msg.soldierToChestAssignments().isEmpty()) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.no_assignments");
                    return false;
                }
                for (String soldierName : msg.soldierToChestAssignments().values()) {
                    if (soldierName == null || soldierName.trim().isEmpty()) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.invalid_soldier");
                        return false;
                    }
                }
                // Every key is parsed here once already, so a malformed position rejects the whole
                // request instead of being skipped in execute.
                for (String chestPos : msg.soldierToChestAssignments().keySet()) {
                    try {
                        parseChestPosition(chestPos);
                    } catch (Exception e) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.invalid_chest", chestPos);
                        return false;
                    }
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(StartRaidC2S msg) throws Exception {
        RaidPlanningSystem raidSystem = RaidPlanningSystem.getInstance(level);

        // Parse soldier-to-chest assignments
        Map<UUID, BlockPos> soldierToChestMap = new HashMap<>();

        // Each entry is handled in its own try block, so a failing entry is logged and skipped
        // while the rest still count.
        for (Map.Entry<String, String> assignment : msg.soldierToChestAssignments().entrySet()) {
            try {
                BlockPos chestPos = parseChestPosition(assignment.getKey());

                // The planning screen names the player's soldiers by display name; the raid takes the soldier of that name
                UUID soldierUUID = com.fenravan.iv.registry.SoldierRegistry.getInstance().getSoldiersByOwner(level, player.getUUID()).stream()
                    .filter(soldier -> soldier.getName().getString().equals(assignment.getValue()))
                    .map(soldier -> soldier.getUUID()).findFirst()
                    .orElse(UUID.nameUUIDFromBytes(assignment.getValue().getBytes()));

                // The map is keyed by soldier UUID, so two chests assigned the same name collapse
                // into one entry and the later one in entry-set order wins. For example, chests
                // 1,64,2 and 5,64,9 both given Ann leave one assignment. When no owned soldier has
                // the name, a name-based UUID built from the name's bytes is used instead.
                soldierToChestMap.put(soldierUUID, chestPos);

                LOGGER.info("Assigned soldier {} to chest at {}", assignment.getValue(), chestPos);

            } catch (Exception e) {
                LOGGER.warn("Failed to parse assignment {}: {}", assignment.getKey(), e.getMessage());
            }
        }

        // Start the raid if we have valid assignments
        if (!soldierToChestMap.isEmpty()) {
            // The reported count is the number of distinct soldier UUIDs, which can be lower than
            // the number of assignments sent.
            UUID raidId = raidSystem.startRaid(soldierToChestMap, player.getUUID(), msg.targetCityUUID());
            MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.raid.started", soldierToChestMap.size());

            // Send initial status update
            RaidProgressS2C raidProgressPacket = new RaidProgressS2C(
                raidId,
                "PLANNING",
                0,
                soldierToChestMap.size(),
                0.0f,
                "PLANNING"
            );

            // Send progress update first
            PacketDistributor.sendToPlayer(player, raidProgressPacket);

            // Subscribe to WebSocket for real-time updates
            RaidWebSocketHandler.subscribeToRaid(player, raidId);

            LOGGER.info("Raid {} started for player {} with {} soldiers - WebSocket subscribed, status screen requested",
                raidId, player.getName().getString(), soldierToChestMap.size());
        } else {
            // Reached only when every entry failed inside the try block, since validate already
            // required at least one assignment.
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.no_valid_assignments");
        }
    }

    /**
     * Splits on commas and trims each part, so 10, 64, -3 gives BlockPos(10, 64, -3). Anything but
     * three parts, such as 10,64, throws. String.split drops trailing empty strings, so 1,2,3,
     * still counts as three parts and is accepted.
     */
    private BlockPos parseChestPosition(String posStr) throws IllegalArgumentException {
        String[] parts = posStr.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid position format: " + posStr);
        }

        try {
            int x = Integer.parseInt(parts[0].trim());
            int y = Integer.parseInt(parts[1].trim());
            int z = Integer.parseInt(parts[2].trim());
            return new BlockPos(x, y, z);
        } catch (NumberFormatException e) {
            // Number errors are rewrapped as IllegalArgumentException so callers handle one
            // exception type; ,1,2 fails here on its empty first part.
            throw new IllegalArgumentException("Position contains invalid numbers: " + posStr, e);
        }
    }
}
