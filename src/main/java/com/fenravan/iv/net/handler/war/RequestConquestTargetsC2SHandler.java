package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.war.RequestConquestTargetsC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for {@link RequestConquestTargetsC2S} — builds a list with one entry
 * per known player other than the viewer and the viewer's alliance members,
 * then sends a single {@link ConquestTargetsS2C} response.
 *
 * Uses {@link DiplomacyManager#getPlayerName(UUID)} so offline players are
 * included as well.
 */
public class RequestConquestTargetsC2SHandler extends PacketHandlerBase<RequestConquestTargetsC2S> {

    public static void handlePacket(RequestConquestTargetsC2S msg, IPayloadContext ctx) {
        new RequestConquestTargetsC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() { return "RequestConquestTargetsC2S"; }

    @Override
    protected boolean validate(RequestConquestTargetsC2S msg) {
        return player != null;
    }

    @Override
    protected void execute(RequestConquestTargetsC2S msg) throws Exception {
        sendTo(player);
    }

    /**
     * Build and send the conquest target list to a specific player, bypassing
     * this handler's payload path.
     */
    public static void sendTo(ServerPlayer viewer) {
        // A null viewer gets nothing sent and nothing is logged.
        if (viewer == null) return;

        UUID viewerUUID = viewer.getUUID();
        ServerLevel level = viewer.serverLevel();
        CityDataManager cityManager = CityDataManager.getInstance(level);
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance myAlliance = (allianceManager != null)
                ? allianceManager.getAlliance(viewerUUID) : null;

        // Candidate set: online players, owners in the city registry, and any
        // UUID DiplomacyManager knows about. Names are resolved via DiplomacyManager.
        Set<UUID> candidates = new HashSet<>();
        // Kept apart from the candidate set because that set also holds offline players; the
        // online flag of each entry comes only from here.
        Set<UUID> onlineUuids = new HashSet<>();

        for (ServerPlayer online : level.getServer().getPlayerList().getPlayers()) {
            candidates.add(online.getUUID());
            onlineUuids.add(online.getUUID());
        }
        for (City city : cityManager.getAllCities()) {
            if (city.getOwnerId() != null) candidates.add(city.getOwnerId());
        }
        // All three sources merge into sets, so a player who is online, owns cities and is known
        // to DiplomacyManager still yields one entry.
        candidates.addAll(DiplomacyManager.getKnownPlayerUUIDs());

        // Remove self and alliance members
        candidates.remove(viewerUUID);
        // Removal runs after every source is merged, so neither the viewer nor an ally can come
        // back in through a later source.
        if (myAlliance != null) {
            for (UUID m : myAlliance.getMembers()) candidates.remove(m);
        }

        // Deduplicate cities by owner — show only the strongest (most soldiers) city per player.
        // Keyed on UUID (not name) so two players sharing a display name never collapse into a
        // single entry.
        Map<UUID, ConquestTargetsS2C.CityTargetData> byUuid = new HashMap<>();

        for (UUID uuid : candidates) {
            String ownerName = DiplomacyManager.getPlayerName(uuid);
            // Players without a resolvable name are left out, even when they own cities.
            if (ownerName == null || ownerName.isEmpty()) continue;

            boolean online = onlineUuids.contains(uuid);
            boolean atWar  = DiplomacyManager.isAtWar(viewerUUID, uuid);

            List<City> ownerCities = cityManager.getCitiesByOwner(uuid);
            // A player with no cities is still listed, with empty city id and name, zero
            // coordinates and zero soldiers.
            if (ownerCities == null || ownerCities.isEmpty()) {
                byUuid.put(uuid, new ConquestTargetsS2C.CityTargetData(
                        "", uuid.toString(), "", ownerName, 0, 0, 0, 0, false, online, atWar));
                continue;
            }

            // Pick the city with the most soldiers
            City best = ownerCities.get(0);
            // The strict comparison keeps the earlier city on a tie: soldiers 5, 8, 8 select the
            // first city with 8.
            for (City c : ownerCities) {
                if (c.getMilitarySoldiers() > best.getMilitarySoldiers()) best = c;
            }

            byUuid.put(uuid, new ConquestTargetsS2C.CityTargetData(
                    best.getCityId().toString(),
                    uuid.toString(),
                    best.getCityName(),
                    ownerName,
                    best.getTownHallPos().getX(),
                    best.getTownHallPos().getY(),
                    best.getTownHallPos().getZ(),
                    best.getMilitarySoldiers(),
                    best.isConquered(),
                    online,
                    atWar
            ));
        }

        // Built from a HashMap, so the order of the list is unspecified.
        List<ConquestTargetsS2C.CityTargetData> targets = new ArrayList<>(byUuid.values());

        PacketDistributor.sendToPlayer(viewer, new ConquestTargetsS2C(targets));
    }
}
