package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.adapter.PoliceOfficerPartner;
import com.fenravan.iv.citizen.conversation.adapter.RentalCitizenPartner;
import com.fenravan.iv.citizen.music.CitizenMusicInteraction;
import com.fenravan.iv.economy.CountrySellerChatManager;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.AlbertEntity;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.CountrySellerEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaFoodStandBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes player chat to the correct citizen subsystem:
 * Albert intro responses, professor recruitment, rental-citizen control,
 * conversation mode, normal citizen dialog (with music detection), cinema
 * counters/food stands, pirates, country sellers, waiters (incl. active-order
 * listening), bankers and police officers.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CitizenChatHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenChatHandler.class);
    private static final double CHAT_RADIUS = 8.0;

    /**
     * Handlers run in a fixed priority order and each one that claims the message returns, so a
     * message reaches at most one NPC. Moving a step changes which NPC wins when several could
     * claim the same text.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();

        // Check if this message is a response from a player who saw Albert's intro
        if (checkAlbertIntroResponse(player, message)) {
            // Albert handled the response, don't process it further
            return;
        }

        // Professor recruitment (ja/nein) must resolve BEFORE normal chat
        // routing so a "ja" isn't swallowed by conversation routing.
        if (checkProfessorRecruitmentResponse(player, message)) {
            // Cancelling stops the server from broadcasting the answer; the private echo below is
            // the only copy the player sees.
            event.setCanceled(true);
            // Echo as private so other players don't see it
            player.sendSystemMessage(Component.literal("§7[Du → 🎓 Professor] §f" + message));
            return;
        }

        // Rental citizens only listen to their owner and are handled before
        // all other routing.
        RentalCitizenEntity targetRental = findAddressedRentalCitizen(player, message);
        // The level check guards the build manager, which needs a ServerLevel. If it fails, the
        // message falls through to the generic routing instead of being dropped.
        if (targetRental != null && player.level() instanceof ServerLevel rentalLevel) {
            String actualMessage = extractMessage(message, targetRental.getRentalCitizenName());
            event.setCanceled(true);
            // Starting conversation mode here means follow-up messages without the name are routed
            // to this rental citizen by routeMessage below.
            ConversationModeManager.getInstance().startConversation(player, new RentalCitizenPartner(targetRental));
            player.sendSystemMessage(Component.literal("§7[Du → " + targetRental.getRentalCitizenName() + "] §f" + actualMessage));
            RentalCitizenBuildManager.getOrCreate(targetRental, rentalLevel).handlePlayerChat(player, actualMessage);
            return;
        }

        // Route to the player's active conversation partner, if any
        if (ConversationModeManager.getInstance().routeMessage(player, message)) {
            event.setCanceled(true); // Cancel so other players don't see it
            return;
        }

        // Try to find a citizen that is being addressed
        CitizenEntity targetCitizen = findAddressedCitizen(player, message);

        if (targetCitizen != null) {
            // Extract the actual message without the name
            String actualMessage = extractMessage(message, targetCitizen.getCitizenName());
            LOGGER.debug("Player {} addressing citizen {} with message: {}",
                player.getName().getString(), targetCitizen.getCitizenName(), actualMessage);

            // Check if this is about music - if so, handle it specially
            if (CitizenMusicInteraction.getInstance().tryMusicDialog(player, targetCitizen, actualMessage)) {
                event.setCanceled(true); // Cancel so other players don't see it
                return;
            }

            // Route to citizen chat manager
            CitizenChatManager.getInstance().handleChatMessage(player, targetCitizen, actualMessage);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player (they see their own chat)
            player.sendSystemMessage(Component.literal("§7[Du → " + targetCitizen.getCitizenName() + "] §f" + actualMessage));
            return;
        }

        // Check if player is in a cinema counter conversation
        if (routeToCinemaCounter(player, message)) {
            event.setCanceled(true);
            return;
        }

        // Check if a pirate is being addressed
        PirateEntity targetPirate = findAddressedPirate(player, message);
        if (targetPirate != null) {
            String actualMessage = extractMessage(message, targetPirate.getPirateName());
            LOGGER.debug("Player {} addressing pirate {} with message: {}",
                player.getName().getString(), targetPirate.getPirateName(), actualMessage);

            // Route to pirate chat manager
            CitizenChatManager.getInstance().handlePirateChatMessage(player, targetPirate, actualMessage);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player
            player.sendSystemMessage(Component.literal("§7[Du → 🏴‍☠️ " + targetPirate.getPirateName() + "] §f" + actualMessage));
            return;
        }

        // Check if a traveling country seller is being addressed
        CountrySellerEntity targetSeller = findAddressedCountrySeller(player, message);
        if (targetSeller != null) {
            String actualMessage = extractMessage(message, targetSeller.getSellerName());
            LOGGER.debug("Player {} addressing country seller {} with message: {}",
                player.getName().getString(), targetSeller.getSellerName(), actualMessage);

            // Route to country seller chat manager
            CountrySellerChatManager.getInstance().handleChatMessage(player, targetSeller, actualMessage);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player
            player.sendSystemMessage(Component.literal("§7[Du → 💰 " + targetSeller.getSellerName() + "] §f" + actualMessage));
            return;
        }

        // Check if a waiter is being addressed
        WaiterEntity targetWaiter = findAddressedWaiter(player, message);
        if (targetWaiter != null) {
            String actualMessage = extractMessage(message, targetWaiter.getWaiterName());
            LOGGER.debug("Player {} addressing waiter {} with message: {}",
                player.getName().getString(), targetWaiter.getWaiterName(), actualMessage);

            // Start order dialog with this waiter
            targetWaiter.onPlayerChatMessage(player, actualMessage);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player
            player.sendSystemMessage(Component.literal("§7[Du → 🍽 " + targetWaiter.getWaiterName() + "] §f" + actualMessage));
            return;
        }

        // Waiter order continuation: if player has active order with any waiter
        WaiterEntity listeningWaiter = findWaiterListeningToPlayer(player);
        // Waiter continuation is checked only after every named lookup above has failed, so naming
        // another NPC always breaks out of an open order.
        if (listeningWaiter != null) {
            LOGGER.debug("Player {} continuing order with waiter {}",
                player.getName().getString(), listeningWaiter.getWaiterName());

            // Forward the ENTIRE message (no name to strip)
            listeningWaiter.onPlayerChatMessage(player, message);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player
            player.sendSystemMessage(Component.literal("§7[Du → 🍽 " + listeningWaiter.getWaiterName() + "] §f" + message));
            return;
        }

        // Banker conversation continuation: if player has an active banker session
        if (BankerChatHandler.getInstance().hasActiveSession(player.getUUID())) {
            Integer bankerId = BankerChatHandler.getInstance().getActiveBankerId(player.getUUID());
            if (bankerId != null) {
                Entity entity = player.level().getEntity(bankerId);
                // distanceTo is linear, so 16 here means 16 blocks, unlike the squared radii used
                // elsewhere.
                if (entity instanceof BankerEntity banker && banker.distanceTo(player) <= 16) {
                    LOGGER.debug("Player {} continuing conversation with banker {}",
                        player.getName().getString(), banker.getBankerName());

                    // Forward the ENTIRE message (no name to strip)
                    BankerChatHandler.getInstance().processMessage(player, banker, message);
                    event.setCanceled(true); // Cancel so other players don't see it

                    // Echo the message privately for the player
                    player.sendSystemMessage(Component.literal("§7[Du → 🏦 " + banker.getBankerName() + "] §f" + message));
                    return;
                }
            }
        }

        // Check if a banker is being addressed
        BankerEntity targetBanker = findAddressedBanker(player, message);
        if (targetBanker != null) {
            String actualMessage = extractMessage(message, targetBanker.getBankerName());
            LOGGER.debug("Player {} addressing banker {} with message: {}",
                player.getName().getString(), targetBanker.getBankerName(), actualMessage);

            // Start banker conversation
            BankerChatHandler.getInstance().processMessage(player, targetBanker, actualMessage);
            event.setCanceled(true); // Cancel so other players don't see it

            // Echo the message privately for the player
            player.sendSystemMessage(Component.literal("§7[Du → 🏦 " + targetBanker.getBankerName() + "] §f" + actualMessage));
            return;
        }

        // Check if a police officer is being addressed
        PoliceOfficerEntity targetOfficer = findAddressedPoliceOfficer(player, message);
        // This is the last handler. A message that matches nothing is left uncancelled and is
        // broadcast as normal chat.
        if (targetOfficer != null) {
            String actualMessage = extractMessage(message, targetOfficer.getOfficerName());
            LOGGER.debug("Player {} addressing officer {} with message: {}",
                player.getName().getString(), targetOfficer.getOfficerName(), actualMessage);

            // Start a conversation with the officer and keep the message
            // private for this player only.
            ConversationModeManager.getInstance().startConversation(player, new PoliceOfficerPartner(targetOfficer));
            event.setCanceled(true);

            player.sendSystemMessage(Component.literal("§7[Du → 👮 " + targetOfficer.getOfficerName() + "] §f" + actualMessage));
        }
    }

    /**
     * Finds a police officer that the player is addressing by name.
     */
    private static PoliceOfficerEntity findAddressedPoliceOfficer(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        List<PoliceOfficerEntity> nearbyOfficers = new ArrayList<>();
        // Compared against distanceToSqr, which avoids a square root; an 8-block radius gives 64.
        double radiusSq = CHAT_RADIUS * CHAT_RADIUS;

        for (PoliceOfficerEntity officer : WorkerRegistry.getInstance()
                .getWorkersByType(serverLevel, PoliceOfficerEntity.class)) {
            if (officer.distanceToSqr(player) <= radiusSq) {
                nearbyOfficers.add(officer);
            }
        }

        // The registry returns all officers in the level, so the radius filter above keeps the
        // match local.
        return findAddressedEntity(nearbyOfficers, message, player, PoliceOfficerEntity::getOfficerName);
    }

    /**
     * Shared "name + most specific match" resolver used by every
     * chat-addressing finder below. Picks the entity whose name leaves the
     * shortest remaining text (ties → closest to the player).
     */
    private static <T extends Entity> T findAddressedEntity(List<T> entities, String message,
                                                           ServerPlayer player,
                                                           Function<T, String> nameGetter) {
        // This returns null for an empty list or for no name match, so callers fall through to the
        // next handler.
        if (entities.isEmpty()) return null;

        // Collect ALL matches (not just the first) and keep the most specific one
        List<T> matching = new ArrayList<>();
        for (T entity : entities) {
            String name = nameGetter.apply(entity);
            if (CitizenAddressParser.isAddressed(message, name)) {
                matching.add(entity);
            }
        }
        if (matching.isEmpty()) return null;
        if (matching.size() > 1) {
            // Shortest remaining text wins, so "Anna Maria hi" picks "Anna Maria" over "Anna",
            // because fewer characters are left after stripping.
            matching.sort((e1, e2) -> {
                int remaining1 = CitizenAddressParser.stripAddress(message, nameGetter.apply(e1)).length();
                int remaining2 = CitizenAddressParser.stripAddress(message, nameGetter.apply(e2)).length();
                int specificity = Integer.compare(remaining1, remaining2);
                if (specificity != 0) return specificity;
                // Equally specific — the closer entity wins
                return Double.compare(e1.distanceTo(player), e2.distanceTo(player));
            });
        }
        // The first element is the most specific match, or the only one when just one entity
        // matched.
        return matching.get(0);
    }

    /**
     * Finds a citizen that the player is addressing by name.
     */
    private static CitizenEntity findAddressedCitizen(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        List<CitizenEntity> nearbyCitizens = new ArrayList<>();
        double radiusSq = CHAT_RADIUS * CHAT_RADIUS;

        for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(serverLevel, CitizenEntity.class)) {
            if (citizen.distanceToSqr(player) <= radiusSq) {
                nearbyCitizens.add(citizen);
            }
        }

        return findAddressedEntity(nearbyCitizens, message, player, CitizenEntity::getCitizenName);
    }

    /**
     * Finds a rental citizen owned by the player and addressed by name within
     * normal chat radius.
     */
    public static RentalCitizenEntity findAddressedRentalCitizen(ServerPlayer player, String message) {
        // An AABB inflated by 8 is a box, so diagonal matches can be up to about 8√3 blocks away.
        // Unlike the registry finders, this one does not use a spherical radius.
        AABB searchBox = player.getBoundingBox().inflate(CHAT_RADIUS);
        List<RentalCitizenEntity> nearby = player.level().getEntitiesOfClass(
                RentalCitizenEntity.class,
                searchBox,
                rc -> player.getUUID().equals(rc.getOwnerUUID()));
        return findAddressedEntity(nearby, message, player, RentalCitizenEntity::getRentalCitizenName);
    }

    /**
     * Finds the nearest live rental citizen owned by the player. Returns null
     * when the player has none nearby, including when another player owns all
     * nearby rental citizens.
     */
    public static RentalCitizenEntity findNearestOwnedRentalCitizen(ServerPlayer player) {
        // This method is public and takes a player from outside this handler, so null is rejected
        // here rather than assumed.
        if (player == null) {
            return null;
        }
        AABB searchBox = player.getBoundingBox().inflate(CHAT_RADIUS);
        RentalCitizenEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (RentalCitizenEntity candidate : player.level().getEntitiesOfClass(
                RentalCitizenEntity.class,
                searchBox,
                rc -> rc.isAlive() && !rc.isRemoved() && player.getUUID().equals(rc.getOwnerUUID()))) {
            double distance = candidate.distanceToSqr(player);
            // Equal distances are broken by lowest UUID, so repeated calls return the same citizen
            // instead of depending on entity iteration order.
            if (best == null || distance < bestDistance
                    || (distance == bestDistance && candidate.getUUID().compareTo(best.getUUID()) < 0)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Finds a pirate that the player is addressing by name.
     */
    private static PirateEntity findAddressedPirate(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        double radiusSq = CHAT_RADIUS * CHAT_RADIUS;
        List<PirateEntity> nearbyPirates = new ArrayList<>();

        for (PirateEntity pirate : WorkerRegistry.getInstance().getWorkersByType(serverLevel, PirateEntity.class)) {
            if (pirate.distanceToSqr(player) <= radiusSq) {
                nearbyPirates.add(pirate);
            }
        }

        return findAddressedEntity(nearbyPirates, message, player, PirateEntity::getPirateName);
    }

    /**
     * Finds a traveling country seller that the player is addressing by name
     * within chat radius.
     */
    private static CountrySellerEntity findAddressedCountrySeller(ServerPlayer player, String message) {
        List<CountrySellerEntity> nearbySellers = player.level().getEntitiesOfClass(
                CountrySellerEntity.class,
                player.getBoundingBox().inflate(CHAT_RADIUS),
                seller -> seller.distanceTo(player) <= CHAT_RADIUS
        );
        return findAddressedEntity(nearbySellers, message, player, CountrySellerEntity::getSellerName);
    }

    /**
     * Finds a banker that the player is addressing by name.
     */
    private static BankerEntity findAddressedBanker(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        double radiusSq = CHAT_RADIUS * CHAT_RADIUS;
        List<BankerEntity> nearbyBankers = new ArrayList<>();

        for (BankerEntity banker : WorkerRegistry.getInstance().getWorkersByType(serverLevel, BankerEntity.class)) {
            if (banker.distanceToSqr(player) <= radiusSq) {
                nearbyBankers.add(banker);
            }
        }

        return findAddressedEntity(nearbyBankers, message, player, BankerEntity::getBankerName);
    }

    /**
     * Finds a waiter that the player is addressing by name.
     */
    private static WaiterEntity findAddressedWaiter(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        double radiusSq = CHAT_RADIUS * CHAT_RADIUS;
        List<WaiterEntity> nearbyWaiters = new ArrayList<>();

        for (WaiterEntity waiter : WorkerRegistry.getInstance().getWorkersByType(serverLevel, WaiterEntity.class)) {
            if (waiter.distanceToSqr(player) <= radiusSq) {
                nearbyWaiters.add(waiter);
            }
        }

        return findAddressedEntity(nearbyWaiters, message, player, WaiterEntity::getWaiterName);
    }

    /**
     * Finds a waiter that is actively listening to a player (has active order state).
     * This allows continued conversation without repeating the waiter's name.
     */
    private static WaiterEntity findWaiterListeningToPlayer(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return null;

        // 16 blocks squared gives 256, twice the addressing radius, so a player can step away from
        // the table without losing the order.
        double radiusSq = 16 * 16; // Slightly larger radius for waiter conversations

        for (WaiterEntity waiter : WorkerRegistry.getInstance().getWorkersByType(serverLevel, WaiterEntity.class)) {
            if (waiter.distanceToSqr(player) <= radiusSq && waiter.isListeningToPlayer(player)) {
                // The first listening waiter in registry order wins; the method assumes a player
                // has at most one active order.
                return waiter;
            }
        }

        return null;
    }

    /**
     * Extracts the actual message content, removing the name from the beginning.
     */
    private static String extractMessage(String fullMessage, String citizenName) {
        return CitizenAddressParser.stripAddress(fullMessage, citizenName);
    }

    /**
     * Checks if a player is in a cinema counter conversation and routes the message.
     */
    private static boolean routeToCinemaCounter(ServerPlayer player, String message) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Check block entities near the player (cinema counters/food stands)
        BlockPos playerPos = player.blockPosition();
        // The scan covers an 11×5×11 box, which is 605 block-entity lookups on every unclaimed
        // chat message that reaches this step.
        int radius = 5;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = playerPos.offset(dx, dy, dz);
                    BlockEntity be = serverLevel.getBlockEntity(checkPos);

                    // Check if player is in conversation with this counter
                    if (be instanceof CinemaCounterBlockEntity counterBE) {
                        // A counter claims the message only when this player has a conversation
                        // open there.
                        if (counterBE.hasActiveConversation(player.getUUID())) {
                            counterBE.handlePlayerChatMessage(player, message);
                            player.sendSystemMessage(Component.literal("§7[Du → 🎬 " + counterBE.getEmployeeName() + "] §f" + message));
                            return true;
                        }
                    }
                    if (be instanceof CinemaFoodStandBlockEntity foodStandBE) {
                        // A food stand claims the message only when it has an assigned employee
                        // and this player has a conversation open there.
                        if (foodStandBE.getAssignedEmployeeUUID() != null
                                && foodStandBE.hasActiveConversation(player.getUUID())) {
                            foodStandBE.handlePlayerChatMessage(player, message);
                            player.sendSystemMessage(Component.literal("§7[Du → 🍿 " + foodStandBE.getEmployeeName() + "] §f" + message));
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if this message is a response from a player who received Albert's intro.
     * If so, lets Albert handle it and stops further chat routing.
     */
    private static boolean checkAlbertIntroResponse(ServerPlayer player, String message) {
        // Find all Albert NPCs nearby
        AABB searchBox = player.getBoundingBox().inflate(20.0);
        List<AlbertEntity> nearbyAlberts = player.level().getEntitiesOfClass(
                AlbertEntity.class,
                searchBox
        );

        for (AlbertEntity albert : nearbyAlberts) {
            // Check if this player received Albert's intro and this could be their response
            if (albert.onPlayerChatMessage(message)) {
                LOGGER.debug("Player {} responded to Albert with: {}", player.getName().getString(), message);
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves an open wandering-professor recruitment confirmation. An accept
     * word confirms the recruitment, a decline word declines it; any other
     * message is left alone. Returns true when the message was a confirmation
     * answer so it is consumed privately and never broadcast.
     */
    private static boolean checkProfessorRecruitmentResponse(ServerPlayer player, String message) {
        // Only exact single-word answers after trimming count; "ja bitte" falls through to normal
        // routing.
        String lower = message.toLowerCase().trim();
        boolean accept = lower.equals("ja") || lower.equals("yes") || lower.equals("da")
                || lower.equals("j");
        boolean decline = lower.equals("nein") || lower.equals("no") || lower.equals("ne")
                || lower.equals("n");
        if (!accept && !decline) {
            return false;
        }
        WanderingProfessorEntity.PendingRecruit pr =
                WanderingProfessorEntity.getPendingConfirmations().get(player.getUUID());
        if (pr == null) {
            return false;
        }
        Entity entity = player.level().getEntity(pr.professorId);
        if (!(entity instanceof WanderingProfessorEntity prof)) {
            return false;
        }
        // Only consume answers from players actually near the professor
        if (prof.distanceToSqr(player) > 400.0) {
            return false;
        }
        if (accept) {
            // Accept leaves removing the pending entry to confirmRecruitment, while decline
            // removes it here first.
            prof.confirmRecruitment(player);
        } else {
            WanderingProfessorEntity.takePendingConfirmation(player.getUUID());
            prof.declineRecruitment(player);
        }
        return true;
    }
}
