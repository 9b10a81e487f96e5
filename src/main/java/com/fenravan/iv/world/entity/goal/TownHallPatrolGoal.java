package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Goal qui fait patrouiller les citoyens dans la zone du Town Hall
 * de la ville m\u00E8re entre leur maison et le town hall
 *
 * <p>Les citoyens sans emploi (Citizen) se promènent dans la zone de la ville
 * Les patrouilles sont limit\u00E9es \u00E0 la zone entre la maison du citoyen et le Town Hall
 */
public class TownHallPatrolGoal extends Goal {
    /**
     * Patrol goal for jobless citizens: on each pick the citizen walks to a random point around
     * the midpoint between its home and the nearest town hall.
     */
    private final CitizenEntity citizen;
    private BlockPos targetPos;
    private BlockPos cachedTownHallPos;
    private int cachedTownHallRadius;
    private long townHallCacheTime = 0;
    private int stuckTimer = 0;

    private static final int MAX_STUCK_TIME = 300; // 15 secondes avant abandon si bloqu\u00E9
    private static final double ARRIVAL_DISTANCE = 1.5; // Distance pour consid\u00E9rer arriv\u00E9
    private static final int PATROL_INTERVAL = 200; // 10 secondes entre les changements de destination
    private static final int TOWNHALL_CACHE_INTERVAL = 600; // Recalculer le TownHall toutes les 30 secondes
    private static final int MAX_SEARCH_DISTANCE = 512; // Distance de Manhattan maximale en blocs
    private int pathUpdateCounter = 0;

    public TownHallPatrolGoal(CitizenEntity citizen) {
        this.citizen = citizen;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Ne patrouille que les citoyens sans emploi (Citizen)
        if (!citizen.getCitizenJob().equals("Citizen")) {
            return false;
        }

        // Les citoyens assignes a un workplace ne doivent pas patrouiller
        if (citizen.getPersistentData().contains("iv_workplace_pos")) {
            return false;
        }

        // Ne pas patrouiller la nuit
        if (com.fenravan.iv.util.DayNightDetector.isNight(serverLevel)) {
            return false;
        }

        if (citizen.isSleeping()) {
            return false;
        }

        // Vérifier qu'il y a une maison
        if (citizen.getHome() == null) {
            return false;
        }

        // Vérifier qu'il y a un Town Hall à proximité
        BlockPos townHall = getTownHallPosition(serverLevel);
        return townHall != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // S'arreter la nuit
        if (com.fenravan.iv.util.DayNightDetector.isNight(serverLevel)) {
            return false;
        }

        // S\u00E9curit\u00E9 multiple
        if (!citizen.getCitizenJob().equals("Citizen")) {
            return false;
        }

        // Si le citoyen obtient un emploi, arreter de patrouiller
        if (citizen.getPersistentData().contains("iv_workplace_pos")) {
            return false;
        }

        // Ne jamais patrouiller quand on dort
        if (citizen.isSleeping()) {
            return false;
        }

        // V\u00E9rifier si le citoyen est bloqu\u00E9
        if (citizen.getNavigation().isInProgress() == false) {
            stuckTimer++;
            if (stuckTimer > MAX_STUCK_TIME) {
                stuckTimer = 0;
                return false; // Abandonner si bloqu\u00E9 trop longtemps
            }
        } else {
            stuckTimer = 0;
        }

        return true;
    }

    @Override
    public void start() {
        stuckTimer = 0;
        pathUpdateCounter = 0;
        // Setting the cache time to 0 makes the cached town hall stale for any game time of 600 or
        // more, so the first point selection searches again.
        townHallCacheTime = 0; // Force un recalcul du TownHall
        selectRandomPatrolPoint();
        String citizenName = citizen.getCitizenName();
        if (citizenName == null || citizenName.isEmpty()) citizenName = "Citizen-" + citizen.getId();
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(citizen.getId(), citizenName, "CitizenEntity", "TownHallPatrolGoal", citizen.level() != null ? citizen.level().getGameTime() : 0L);
    }

    @Override
    public void tick() {
        // V\u00E9rifier si on doit changer de point de patrouille
        pathUpdateCounter++;
        // A new destination is picked every 200 ticks, whether or not the previous one was
        // reached.
        if (pathUpdateCounter >= PATROL_INTERVAL) {
            pathUpdateCounter = 0;
            selectRandomPatrolPoint();
        }

        // V\u00E9rifier si on est arriv\u00E9
        if (targetPos != null && !citizen.getNavigation().isInProgress()) {
            NavigationCommandRouter.moveToExact(citizen, targetPos, 1.0);
        }
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(citizen);
        targetPos = null;
        stuckTimer = 0;

        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(citizen.getId(), "TownHallPatrolGoal", citizen.level() != null ? citizen.level().getGameTime() : 0L);
    }

    /**
     * S\u00E9lectionne un point de patrouille al\u00E9atoire dans la zone du Town Hall
     * La zone est limit\u00E9e \u00E0 la distance entre la maison du citoyen et le Town Hall
     */
    private void selectRandomPatrolPoint() {
        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos home = citizen.getHome();
        if (home == null) {
            return;
        }

        BlockPos townHall = getTownHallPosition(serverLevel);
        if (townHall == null) {
            return;
        }

        // Calculer la zone de patrouille \u00E0 partir du rayon du TownHall
        int chunkRadius = cachedTownHallRadius;
        // The radius is the town hall chunk radius times 16, capped at 48. For example, a radius
        // of 2 chunks gives 32 blocks, and 4 chunks is capped at 48. A radius of 0 keeps the point
        // at the centre.
        int blockRadius = Math.min(chunkRadius * 16, 48); // \u00C0 max 48 blocs de rayon

        // Appliquer le rayon dans une zone autour de la position moyenne (home et town hall)
        int centerX = (townHall.getX() + home.getX()) / 2;
        int centerZ = (townHall.getZ() + home.getZ()) / 2;

        // nextInt(2r+1) - r gives an offset from -r to r inclusive. It needs r >= 0, or nextInt
        // throws.
        int randomX = centerX + serverLevel.random.nextInt(2 * blockRadius + 1) - blockRadius;
        int randomZ = centerZ + serverLevel.random.nextInt(2 * blockRadius + 1) - blockRadius;

        // Obtenir la hauteur
        int randomY = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING, randomX, randomZ);

        // S\u00E9curit\u00E9 pour les limites
        if (randomY <= 0 || randomY > 320) {
            randomY = (int)citizen.getY();
        }

        targetPos = new BlockPos(randomX, randomY, randomZ);
        NavigationCommandRouter.moveToExact(citizen, targetPos, 1.0);
    }

    /**
     * Obtient la position du Town Hall le plus proche
     * Utilise un syst\u00E8me de cache pour \u00E9viter les recalculs co\u00FBteux chaque tick
     */
    private BlockPos getTownHallPosition(ServerLevel serverLevel) {
        long gameTime = serverLevel.getGameTime();

        // Si le cache est valide, le retourner
        if (cachedTownHallPos != null && (gameTime - townHallCacheTime) < TOWNHALL_CACHE_INTERVAL) {
            return cachedTownHallPos;
        }

        // Recalculer le TownHall le plus proche
        BlockPos citizenPos = citizen.blockPosition();
        BlockPos closestTownHall = null;
        int closestDistance = Integer.MAX_VALUE;

        com.fenravan.iv.economy.TownHallRegistry registry =
            com.fenravan.iv.economy.TownHallRegistry.get(serverLevel);

        java.util.Set<BlockPos> allTownHalls = registry.getAllTownHalls();

        for (BlockPos pos : allTownHalls) {
            // Distance is Manhattan, so the 512 limit spans X, Y and Z combined.
            int dist = citizenPos.distManhattan(pos);

            // Comparer avec la distance actuelle et dans les 512 blocs autoris\u00E9s
            if (dist < closestDistance && dist <= MAX_SEARCH_DISTANCE) {
                // V\u00E9rifier que c'est vraiment un Town Hall valide
                net.minecraft.world.level.block.entity.BlockEntity be = serverLevel.getBlockEntity(pos);
                // Registry entries whose block entity is no longer a town hall are ignored. The
                // radius is taken from the town hall that is kept.
                if (be instanceof com.fenravan.iv.world.level.block.entity.TownHallBlockEntity townHall) {
                    closestDistance = dist;
                    closestTownHall = pos;
                    cachedTownHallRadius = townHall.getChunkRadius();
                }
            }
        }

        // Mettre \u00E0 jour le cache
        if (closestTownHall != null) {
            cachedTownHallPos = closestTownHall;
            townHallCacheTime = gameTime;
        } else {
            cachedTownHallPos = null;
        }

        return closestTownHall;
    }
}
