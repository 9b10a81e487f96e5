/*
 * Picks the nearby conversation partner that a player's voice utterance goes to.
 * captureStartCandidate first asks ConversationModeManager for a target without naming a partner,
 * and only when that is empty falls back to the nearest eligible entity. resolveExplicitName
 * instead looks for a partner whose display name the transcript addresses. Both use findCandidate,
 * which scans living entities around the player, turns each into a partner through partnerFor,
 * filters by that partner's own radius and validity, and ranks what is left.
 */
package com.fenravan.iv.citizen.conversation;

import com.fenravan.iv.citizen.CitizenAddressParser;
import com.fenravan.iv.citizen.conversation.adapter.BankerPartner;
import com.fenravan.iv.citizen.conversation.adapter.CitizenPartner;
import com.fenravan.iv.citizen.conversation.adapter.CountrySellerPartner;
import com.fenravan.iv.citizen.conversation.adapter.PiratePartner;
import com.fenravan.iv.citizen.conversation.adapter.PoliceOfficerPartner;
import com.fenravan.iv.citizen.conversation.adapter.RentalCitizenPartner;
import com.fenravan.iv.citizen.conversation.adapter.WaiterPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.CountrySellerEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class VoiceConversationTargetResolver {
    private VoiceConversationTargetResolver() {
    }

    static Optional<ConversationModeManager.VoiceTargetSnapshot> captureStartCandidate(ServerPlayer player) {
        ConversationModeManager conversations = ConversationModeManager.getInstance();
        Optional<ConversationModeManager.VoiceTargetSnapshot> selected = conversations.captureVoiceTarget(player);
        if (selected.isPresent()) {
            return selected;
        }
        // A null message gives every candidate specificity zero, so the ranking reduces to the
        // smallest squared distance.
        Candidate nearest = findCandidate(player, null);
        return nearest == null ? Optional.empty() : conversations.captureVoiceTarget(player, nearest.partner);
    }

    static Optional<ConversationModeManager.VoiceTargetSnapshot> resolveExplicitName(
            ServerPlayer player, String rawTranscript) {
        // Null or blank input returns empty here; a null passed on to findCandidate would mean no
        // name filter and would pick the nearest partner instead.
        if (rawTranscript == null || rawTranscript.isBlank()) {
            return Optional.empty();
        }
        Candidate named = findCandidate(player, rawTranscript);
        return named == null ? Optional.empty()
                : ConversationModeManager.getInstance().captureVoiceTarget(player, named.partner);
    }

    private static Candidate findCandidate(ServerPlayer player, String addressedMessage) {
        // Returns null when there is no player or the player is not in a server level; the pattern
        // binding supplies the ServerLevel needed for the entity query and isStillValid.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        // The configured chat radius is clamped to at least one block; it only bounds the search
        // box, while each partner's getMaxRadius decides the final distance cut.
        double radius = Math.max(1.0, ModConfig.CONVERSATION.chatRadius.get());
        Candidate best = null;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                nearby -> isSupported(nearby) && nearby != player)) {
            // partnerFor can still refuse a supported entity, such as a citizen owned by another
            // player, so null results are skipped.
            ConversationPartner partner = partnerFor(player, entity);
            if (partner == null) {
                continue;
            }
            // Distances stay squared: with a partner radius of 8, an entity at squared distance 70
            // is dropped because 70 > 64.
            double distanceSq = player.position().distanceToSqr(partner.getPosition());
            double partnerRadius = partner.getMaxRadius();
            if (distanceSq > partnerRadius * partnerRadius || !partner.isStillValid(level)) {
                continue;
            }
            int specificity = 0;
            if (addressedMessage != null) {
                String name = partner.getDisplayName();
                if (!CitizenAddressParser.isAddressed(addressedMessage, name)) {
                    continue;
                }
                // Specificity is the length of what stripAddress leaves of the transcript, so a
                // lower value means the name covers more of what was said.
                specificity = CitizenAddressParser.stripAddress(addressedMessage, name).length();
            }
            // A shorter remainder after stripping the name wins; ties go to the nearer partner.
            Candidate candidate = new Candidate(partner, specificity, distanceSq);
            // Strict comparisons keep the first-found candidate when specificity and distance tie
            // exactly.
            if (best == null || candidate.specificity < best.specificity
                    || (candidate.specificity == best.specificity && candidate.distanceSq < best.distanceSq)) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isSupported(Entity entity) {
        return entity instanceof CitizenEntity
                || entity instanceof BankerEntity
                || entity instanceof PirateEntity
                || entity instanceof WaiterEntity
                || entity instanceof CountrySellerEntity
                || entity instanceof PoliceOfficerEntity
                || entity instanceof RentalCitizenEntity;
    }

    static ConversationPartner partnerFor(ServerPlayer player, Entity entity) {
        // A rental citizen is offered only to the player whose UUID equals its owner UUID; a null
        // owner never matches, so such a rental yields null.
        if (entity instanceof RentalCitizenEntity rental) {
            return player.getUUID().equals(rental.getOwnerUUID()) ? new RentalCitizenPartner(rental) : null;
        }
        // If the citizen has a known owner, only that player can converse with it.
        // No owner = wild citizen = public.
        if (entity instanceof CitizenEntity citizen) {
            return citizen.getOwnerUUID() == null
                    || player.getUUID().equals(citizen.getOwnerUUID())
                    ? new CitizenPartner(citizen) : null;
        }
        if (entity instanceof BankerEntity banker) {
            return new BankerPartner(banker);
        }
        if (entity instanceof PirateEntity pirate) {
            return new PiratePartner(pirate);
        }
        if (entity instanceof WaiterEntity waiter) {
            return new WaiterPartner(waiter);
        }
        if (entity instanceof CountrySellerEntity seller) {
            return new CountrySellerPartner(seller);
        }
        if (entity instanceof PoliceOfficerEntity officer) {
            return new PoliceOfficerPartner(officer);
        }
        return null;
    }

    private record Candidate(ConversationPartner partner, int specificity, double distanceSq) {
    }
}
