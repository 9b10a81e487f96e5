/*
 * Handles a client's request to launch an attack from one of its cities on another city. validate
 * runs one custom check through ValidationPipeline. That check confirms the sender owns the
 * attacking city, that a target distinct from it is set, and that the sender owns enough soldiers
 * bearing each requested display name. The first failing rule sends a translated error and returns
 * false. execute then asks the level's AttackSystem to start the attack, confirms it to the player
 * and sends a first progress packet carrying the attack UUID that AttackSystem returned.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.net.c2s.war.StartAttackC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.net.s2c.war.AttackProgressS2C;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.war.AttackSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link StartAttackC2S} — player starts an attack against an enemy city.
 */
public class StartAttackC2SHandler extends PacketHandlerBase<StartAttackC2S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartAttackC2SHandler.class);

    /**
     * A fresh handler is built for every incoming packet before the inherited handle method runs.
     */
    public static void handlePacket(StartAttackC2S msg, IPayloadContext ctx) {
        new StartAttackC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() { return "StartAttackC2S"; }

    @Override
    protected boolean validate(StartAttackC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                if (msg.attackerCityUUID() == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.attack.attacker_city_not_set");
                    return false;
                }
                // The attacker city is looked up in the sender's own level, and an unknown id
                // fails the same ownership rule as a city owned by someone else.
                CityDataManager cityData = CityDataManager.getInstance(player.serverLevel());
                City attackerCity = cityData.getCity(msg.attackerCityUUID());
                if (attackerCity == null || !player.getUUID().equals(attackerCity.getOwnerId())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.not_city_owner");
                    return false;
                }
                if (msg.targetCityUUID() == null) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.attack.target_not_set");
                    return false;
                }
                if (msg.targetCityUUID().equals(msg.attackerCityUUID())) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.attack.cannot_own_city");
                    return false;
                }
                if (msg.soldierNames().isEmpty()) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.attack.no_soldiers");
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
                    // Duplicates are covered name by name. requested counts how often this name
                    // appears in the request, and owned counts how many of the sender's soldiers
                    // have that display name. For example, names Bob, Bob against one owned Bob
                    // give requested 2 and owned 1, so the request is rejected.
                    long requested = msg.soldierNames().stream().filter(soldierName::equals).count();
                    long owned = ownedSoldiers.stream().filter(s -> s.getName().getString().equals(soldierName)).count();
                    if (owned < requested) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.conquest.invalid_soldier", soldierName);
                        return false;
                    }
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(StartAttackC2S msg) throws Exception {
        AttackSystem attackSystem = AttackSystem.getInstance(level);

        // Only the number of names reaches AttackSystem, not the names themselves. Any exception
        // thrown by startAttack or by the sends below is caught, logged with its stack trace and
        // reported as a generic attack error, so execute itself returns normally.
        try {
            // Start the attack via AttackSystem
            UUID attackUUID = attackSystem.startAttack(
                msg.attackerCityUUID(),
                msg.targetCityUUID(),
                msg.soldierNames().size(),
                player.getUUID()
            );

            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.attack.started",
                msg.soldierNames().size());

            LOGGER.info("Attack started: {} -> {}, soldiers: {}, attackUUID: {}",
                msg.attackerCityUUID(), msg.targetCityUUID(), msg.soldierNames().size(), attackUUID);

            // Send initial progress update to client
            AttackProgressS2C progressPacket = new AttackProgressS2C(
                attackUUID,
                "MARCHING",
                0,
                msg.soldierNames().size(),
                0,
                "Truppen marschieren zum Ziel..."
            );
            // The packet carries the UUID returned by startAttack and the MARCHING phase. It holds
            // the soldier count, zero in the other numeric slots and a fixed status text.
            PacketDistributor.sendToPlayer(player, progressPacket);

        } catch (Exception e) {
            LOGGER.error("Error starting attack for player {}: {}", player.getUUID(), e.getMessage(), e);
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.attack.error");
        }
    }
}
