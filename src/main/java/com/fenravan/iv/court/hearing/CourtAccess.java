/*
 * Static checks that decide who may see, speak at or rule on a hearing held at a court block. A
 * venue is keyed by the dimension id and the packed block position. realCourt confirms that a
 * loaded court block stands there, and nearby and audience limit players by distance. cityOwner,
 * cityManager, involved and authority combine block-entity ownership, city jurisdiction, operator
 * level and alliance rank. role maps a player to a hearing role, checking defendant, then
 * plaintiff, then judge.
 */
package com.fenravan.iv.court.hearing;

import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;
import com.fenravan.iv.world.level.block.CourtBlock;
import com.fenravan.iv.world.level.block.entity.CourtBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class CourtAccess {
    private CourtAccess() {}

    public static CourtVenue venue(ServerLevel level, BlockPos pos) {
        return new CourtVenue(level.dimension().location().toString(), pos.asLong());
    }

    /**
     * An unloaded position reports false before the block state is read, so the block type is only
     * checked where the chunk is loaded.
     */
    public static boolean realCourt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        Block block = level.getBlockState(pos).getBlock();
        return block instanceof CourtBlock || block instanceof AllianceCourtBlock;
    }

    /**
     * Distance is measured from the block centre against a squared radius of 8, which avoids a
     * square root; a player 6 blocks east and 6 north gives 72, which is above 64, so that player
     * is refused.
     */
    public static boolean nearby(ServerPlayer player, BlockPos pos) {
        return player.isAlive() && realCourt(player.serverLevel(), pos)
                && player.distanceToSqr(pos.getX()+.5,pos.getY()+.5,pos.getZ()+.5) <= 8.0*8.0;
    }

    /**
     * Offsets are taken from the block centre and passed to HearingRules.inAudience, which also
     * compares the two dimension ids.
     */
    public static boolean audience(ServerPlayer player, CourtVenue venue) {
        BlockPos pos = BlockPos.of(venue.position());
        return player.isAlive() && HearingRules.inAudience(venue.dimension(),
                player.serverLevel().dimension().location().toString(),
                player.getX()-pos.getX()-.5, player.getY()-pos.getY()-.5, player.getZ()-pos.getZ()-.5);
    }

    /**
     * An owner set on the court block entity wins; otherwise overworld positions fall back to the
     * city jurisdiction lookup, and other dimensions return null.
     */
    public static UUID cityOwner(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CourtBlockEntity court && court.getOwnerUUID() != null)
            return court.getOwnerUUID();
        return level.dimension().equals(Level.OVERWORLD) ? CityJurisdiction.resolveCityOwnerAt(pos) : null;
    }

    public static boolean cityManager(ServerPlayer player, BlockPos pos) {
        UUID owner = cityOwner(player.serverLevel(), pos);
        // Permission level 2 grants management regardless of owner; with a null owner the equals
        // check fails, so only operators qualify.
        return player.hasPermissions(2) || player.getUUID().equals(owner);
    }

    public static boolean involved(ServerPlayer player, CourtCase courtCase) {
        return player.getUUID().equals(courtCase.getPlaintiffId())
                || player.getUUID().equals(courtCase.getDefendantId());
    }

    /**
     * A party can never rule on its own case, even as an operator. Alliance cases need the same
     * alliance, an alliance court block at the position and JUDGE or KING rank; city-style cases
     * need a court block entity and city management.
     */
    public static boolean authority(ServerPlayer player, CourtCase courtCase, BlockPos pos) {
        if (involved(player, courtCase)) return false;
        if (courtCase.isAllianceCase()) {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
            if (alliance != null && alliance.getId().equals(courtCase.getAllianceId())
                    && player.serverLevel().getBlockState(pos).getBlock() instanceof AllianceCourtBlock) {
                AllianceRank rank = alliance.getMemberRank(player.getUUID());
                return rank == AllianceRank.JUDGE || rank == AllianceRank.KING;
            }
            return false;
        }
        return player.serverLevel().getBlockEntity(pos) instanceof CourtBlockEntity && cityManager(player, pos);
    }

    public static boolean belongs(ServerLevel level, BlockPos pos, CourtCase courtCase) {
        return courtCase.getVenue() != null && courtCase.getVenue().equals(venue(level, pos));
    }

    /**
     * Party roles are checked before the judge, so a judge who is also a party is treated as that
     * party; a null case skips straight to the judge check.
     */
    public static HearingRules.Role role(ServerPlayer player, CourtHearing hearing, CourtCase courtCase) {
        if (courtCase != null && player.getUUID().equals(courtCase.getDefendantId())) return HearingRules.Role.DEFENDANT;
        if (courtCase != null && player.getUUID().equals(courtCase.getPlaintiffId())) return HearingRules.Role.PLAINTIFF;
        if (player.getUUID().equals(hearing.judge)) return HearingRules.Role.JUDGE;
        return HearingRules.Role.SPECTATOR;
    }

}
