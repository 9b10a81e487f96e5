/*
 * Handles a client's request to start a conquest of another city. In auto mode fromOwnCity
 * rebuilds the request from the sender's first owned city and all of the sender's soldiers by
 * display name, and validate and execute each rebuild it from current state. validate checks
 * through one custom ValidationPipeline rule that the sender owns the attacking city and that the
 * target is set, differs and is not the sender's. It also checks that enough soldiers exist for
 * each requested name. execute asks the level's ConquestSystem to start the conquest, confirms it
 * and sends a first progress packet.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.net.c2s.war.StartConquestC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.net.s2c.war.ConquestProgressS2C;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.war.ConquestSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link StartConquestC2S} — player starts a conquest.
 */
public class StartConquestC2SHandler extends PacketHandlerBase<StartConquestC2S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartConquestC2SHandler.class);

    public static void handlePacket(StartConquestC2S msg, IPayloadContext ctx) {
        new StartConquestC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() { return "StartConquestC2S"; }

    @Override
    protected boolean validate(StartConquestC2S sent) {
        // Auto-mode requests arrive without a city or soldier names, so every check runs on the
        // rebuilt message. An auto request from a player with no city fails at the attacker-city
        // check below.
        StartConquestC2S msg = fromOwnCity(sent);
        return new ValidationPipeline(player)
            .custom(() -> {
                if (msg.attackerCityUUID() == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.raid.attacker_city_not_set");
                    return false;
                }
                CityDataManager cityData = CityDataManager.getInstance(player.serverLevel());
                City attackerCity = cityData.getCity(msg.attackerCityUUID());
                if (attackerCity == null || !player.getUUID().equals(attackerCity.getOwnerId())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.not_city_owner");
                    return false;
                }
                if (msg.targetCityUUID() == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.target_not_set");
                    return false;
                }
                if (msg.targetCityUUID().equals(msg.attackerCityUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.cannot_own_city");
                    return false;
                }
                // A target id that is not in the registry passes this check; only a target the
                // sender already owns is refused.
                City targetCity = cityData.getCity(msg.targetCityUUID());
                if (targetCity != null && player.getUUID().equals(targetCity.getOwnerId())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.own_city");
                    return false;
                }
                // In auto mode this fires when the sender owns no soldiers, since the rebuilt list
                // is then empty.
                if (msg.soldierNames().isEmpty()) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.no_soldiers");
                    return false;
                }
                // Verify player owns the named soldiers
                ServerLevel serverLevel = player.serverLevel();
                List<BaseSoldierEntity> ownedSoldiers =
                    SoldierRegistry.getInstance().getSoldiersByOwner(serverLevel, player.getUUID());
                for (String soldierName : msg.soldierNames()) {
                    if (soldierName == null || soldierName.isEmpty()) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.invalid_soldier", soldierName);
                        return false;
                    }
                    // For each name, at least as many owned soldiers must carry that display name
                    // as the request repeats it. Names Ann, Ann, Ben against owned Ann, Ben fail
                    // on Ann with 1 owned and 2 requested. Rebuilt auto lists come from the owned
                    // soldiers themselves, so for them only the empty-name check above can fail.
                    boolean found = ownedSoldiers.stream().filter(s -> s.getName().getString().equals(soldierName)).count()
                        >= msg.soldierNames().stream().filter(soldierName::equals).count();
                    if (!found) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.invalid_soldier", soldierName);
                        return false;
                    }
                }
                return true;
            })
            .validate();
    }

    /**
     * The conquest screen knows neither the player's city nor his soldiers' names: in auto mode the
     * player's own city sends all of the player's own soldiers.
     */
    private StartConquestC2S fromOwnCity(StartConquestC2S msg) {
        if (!msg.isAutoMode()) return msg;
        // The first city in getCitiesByOwner's order becomes the attacker. With no cities the
        // attacker id becomes null, which validate rejects.
        List<City> ownCities = CityDataManager.getInstance(player.serverLevel()).getCitiesByOwner(player.getUUID());
        // Every owned soldier is listed by display name, and the auto flag stays true on the
        // rebuilt message.
        List<String> ownSoldiers = SoldierRegistry.getInstance().getSoldiersByOwner(player.serverLevel(), player.getUUID())
            .stream().map(soldier -> soldier.getName().getString()).toList();
        return new StartConquestC2S(ownCities.isEmpty() ? null : ownCities.get(0).getCityId(), msg.targetCityUUID(), ownSoldiers, true);
    }

    @Override
    protected void execute(StartConquestC2S sent) throws Exception {
        // The message is rebuilt again rather than reused from validate, so a change in owned
        // cities or soldiers between the two calls shows up here.
        StartConquestC2S msg = fromOwnCity(sent);
        ConquestSystem conquestSystem = ConquestSystem.getInstance(level);

        // Only the soldier count reaches ConquestSystem. Any exception during the start or the
        // sends is logged and turned into a generic conquest error message.
        try {
            // Start the conquest via ConquestSystem
            conquestSystem.startConquest(
                msg.attackerCityUUID(),
                msg.targetCityUUID(),
                msg.soldierNames().size(),
                player.getUUID()
            );

            // Generate a tracking UUID for this conquest
            UUID conquestUUID = UUID.randomUUID();

            // The tracking UUID sent to the client is a new random one drawn after startConquest
            // returns, not a value from ConquestSystem.
            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.conquest.started",
                msg.soldierNames().size());

            LOGGER.info("Conquest started: {} -> {}, soldiers: {}, trackingUUID: {}",
                msg.attackerCityUUID(), msg.targetCityUUID(), msg.soldierNames().size(), conquestUUID);

            // Send initial progress update to client
            ConquestProgressS2C progressPacket = new ConquestProgressS2C(
                conquestUUID,
                "MARCHING",
                0,
                msg.soldierNames().size(),
                "Truppen marschieren zum Ziel..."
            );
            PacketDistributor.sendToPlayer(player, progressPacket);

        } catch (Exception e) {
            LOGGER.error("Error starting conquest for player {}: {}", player.getUUID(), e.getMessage(), e);
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.error");
        }
    }
}
