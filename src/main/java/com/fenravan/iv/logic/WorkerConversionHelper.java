/*
 * Replaces a plain citizen entity with a job-specific worker entity and links that worker to the
 * block at its workplace. convertCitizenToWorker records the citizen's data first.
 * spawnWorkerEntity then maps the job string to an entity type, places the new entity on the
 * citizen's block and moves the home bed over to it. Next, the name, inventory and owner are
 * copied, and assignWorkerToWorkplace registers the worker with the matching block entity. The
 * citizen is discarded only after a worker was spawned. Job strings are matched
 * case-insensitively, and an unknown job leaves the citizen as it was.
 */
package com.fenravan.iv.logic;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;
import com.fenravan.iv.world.level.block.entity.CourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to convert CitizenEntity to specialized worker entities when job is assigned
 */
public class WorkerConversionHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerConversionHelper.class);

    /**
     * Convert a citizen to a specialized worker entity when assigned a job
     * 
     * @param level The server level
     * @param citizen The citizen to convert
     * @param jobType The job type (farmer, lumberjack, miner, builder, etc.)
     * @param workplacePos The position of the workplace that assigned the job
     */
    public static void convertCitizenToWorker(ServerLevel level, CitizenEntity citizen, String jobType, BlockPos workplacePos) {
        // Any null argument ends the call before anything is spawned or removed. Level and citizen
        // are logged only as present or absent, while jobType and workplacePos are logged as
        // values.
        if (level == null || citizen == null || jobType == null || workplacePos == null) {
            LOGGER.error("convertCitizenToWorker: null parameter - level={}, citizen={}, jobType={}, workplacePos={}", 
                level != null, citizen != null, jobType, workplacePos);
            return;
        }

        // Store citizen data before conversion
        java.util.UUID citizenUuid = citizen.getUUID();
        // These values are read before the worker exists, because the citizen is discarded at the
        // end of a successful conversion.
        BlockPos citizenPos = citizen.blockPosition();
        BlockPos homePos = citizen.getHome();
        String citizenName = citizen.getCitizenName();
        net.minecraft.world.SimpleContainer citizenInv = citizen.getInventory();
        java.util.UUID ownerUUID = citizen.getOwnerUUID();
        
        LOGGER.info("🔄 Converting citizen {} ({}) to {} at workplace {}", citizenName, citizenUuid, jobType, workplacePos);

        // Spawn the specialized worker entity
        PathfinderMob worker = spawnWorkerEntity(level, jobType, citizenPos, homePos, workplacePos, citizenUuid, citizenName);
        // A null worker means getWorkerEntityType did not know the job or EntityType.create
        // returned null. In both cases the citizen is kept and only an error is logged.
        if (worker != null) {
            LOGGER.info("✅ Spawned {} entity {} at {}", jobType, worker.getUUID(), citizenPos);
            
            // Transfer citizen name to worker
            if (worker instanceof BaseWorkerEntity bwEntity) {
                // A null or empty citizen name is not applied, so the worker keeps whatever name
                // its own type gives it.
                if (citizenName != null && !citizenName.isEmpty()) {
                    bwEntity.setWorkerName(citizenName);
                }
            }
            
            // Set job-specific names
            if (citizenName != null && !citizenName.isEmpty()) {
                // These types also get the name through their own job-specific setter, on top of
                // any setWorkerName call above. The else-if chain applies at most one of these
                // setters.
                if (worker instanceof ChefEntity chef) {
                    chef.setChefName(citizenName);
                } else if (worker instanceof WaiterEntity waiter) {
                    waiter.setWaiterName(citizenName);
                } else if (worker instanceof BankerEntity banker) {
                    banker.setBankerName(citizenName);
                }
            }
            
            // Transfer inventory if both support it
            if (worker instanceof BaseWorkerEntity bwEntity && citizenInv != null) {
                net.minecraft.world.SimpleContainer workerInv = bwEntity.getInventory();
                if (workerInv != null) {
                    // Slots are copied index by index up to the smaller of the two container
                    // sizes. For example, if the citizen has 27 slots and the worker has 9, only
                    // slots 0 to 8 are written here. Empty stacks are skipped, and each stack is
                    // copied so the worker does not hold the same ItemStack objects as the citizen
                    // that is about to be discarded.
                    for (int i = 0; i < citizenInv.getContainerSize() && i < workerInv.getContainerSize(); i++) {
                        net.minecraft.world.item.ItemStack stack = citizenInv.getItem(i);
                        if (!stack.isEmpty()) {
                            workerInv.setItem(i, stack.copy());
                        }
                    }
                }
            }
            
            // Store owner UUID for tracking
            if (ownerUUID != null) {
                // The owner is written to the entity's persistent data under a fixed key for every
                // worker type. BaseWorkerEntity instances also get it through their own setter.
                worker.getPersistentData().putUUID("iv_owner_uuid", ownerUUID);
                if (worker instanceof BaseWorkerEntity bwEntity) bwEntity.setOwnerUUID(ownerUUID);
            }
            
            // Assign to workplace
            assignWorkerToWorkplace(level, worker, jobType, workplacePos);
            
            // Discard the citizen once the worker has been spawned and assigned
            LOGGER.info("🗑️ Discarding citizen {} after successful conversion to {}", citizenUuid, jobType);
            // Cleanup is called before discard, so it runs while the citizen is still a live
            // entity in the level. Both steps run only after assignWorkerToWorkplace has returned.
            citizen.cleanupOnRemoval();
            citizen.discard();
        } else {
            // On this path nothing is discarded or transferred, so the citizen stays in the world
            // unchanged.
            LOGGER.error("❌ Failed to spawn {} entity for citizen {} ({}) - spawnWorkerEntity returned null", 
                jobType, citizenName, citizenUuid);
        }
    }

    /**
     * Spawn the appropriate worker entity based on job type
     */
    private static PathfinderMob spawnWorkerEntity(ServerLevel level, String jobType, BlockPos pos, BlockPos homePos, BlockPos workplacePos, java.util.UUID citizenUuid, String citizenName) {
        // Null here means the job string matched no case, and no entity is created.
        EntityType<? extends PathfinderMob> entityType = getWorkerEntityType(jobType);
        if (entityType == null) return null;

        // If create returns null, nothing is added to the level and the caller receives null.
        PathfinderMob entity = entityType.create(level);
        if (entity != null) {
            // The entity is placed at the centre of the citizen's block (+0.5 on X and Z) with yaw
            // and pitch set to 0.
            entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            
            // Set home if entity supports it
            if (entity instanceof BaseWorkerEntity worker && homePos != null) {
                // The home is stored through the setter and also as a packed long in persistent
                // data. Both are skipped when the citizen had no home or the entity is not a
                // BaseWorkerEntity.
                worker.setHome(homePos);
                worker.getPersistentData().putLong("iv_home_anchor", homePos.asLong());

                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(homePos);
                if (be instanceof com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity home) {
                    // The bed reserved under the citizen's UUID is moved to the worker's UUID,
                    // which the entity already has before it is added to the level. A null result
                    // leaves the worker without an assigned bed.
                    BlockPos bed = home.transferCitizenBedToWorker(citizenUuid, worker.getUUID(), citizenName, jobType);
                    if (bed != null) worker.setAssignedBedPos(bed);
                }
            }
            
            // The entity enters the world only after its position, home and bed are set. The
            // workplace assignment happens later, in the caller.
            level.addFreshEntity(entity);
        }
        
        return entity;
    }

    /**
     * Assign the spawned worker to its workplace
     */
    private static void assignWorkerToWorkplace(ServerLevel level, PathfinderMob worker, String jobType, BlockPos workplacePos) {
        // This block entity may be null or of another type. Each case checks both the worker type
        // and the block entity type, and if either check fails that case does nothing. Only the
        // miner case logs an error when this happens.
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(workplacePos);
        
        // These keys and aliases must match getWorkerEntityType. A job string that only one of the
        // two switches knows would either never spawn a worker or spawn one that is never
        // assigned.
        switch (jobType.toLowerCase()) {
            case "farmer":
                // The farm records the farmer by its numeric entity id, not its UUID. The supply
                // position, chest and assigned farm position are all the workplace block itself.
                if (worker instanceof com.fenravan.iv.world.entity.FarmerEntity farmer && blockEntity instanceof FarmBlockEntity farm) {
                    farm.addAssignedFarmer(farmer.getId());
                    farmer.setSupply(workplacePos);
                    farmer.setFarmChest(workplacePos);
                    farmer.setAssignedFarmPos(workplacePos);

                    BlockPos farm1 = farm.getFarmArea1();
                    BlockPos farm2 = farm.getFarmArea2();
                    boolean activeFurrowPlot = assignThreeFurrowPlot(
                        farmer,
                        workplacePos,
                        farm1,
                        farm2,
                        farm.getFarmRadius()
                    );
                    // The farmer becomes active only if it accepted the field corners built by
                    // assignThreeFurrowPlot.
                    farmer.setActive(activeFurrowPlot);
                    LOGGER.info("Farmer {} assigned to farm at {} with area ({} to {}), active={}", farmer.getUUID(), workplacePos, farm1 != null ? farm1 : "default", farm2 != null ? farm2 : "default", activeFurrowPlot);
                }
                break;
                
            case "miner":
                if (worker instanceof com.fenravan.iv.world.entity.MinerEntity miner && blockEntity instanceof MineBlockEntity mine) {
                    // Unlike the farm, the mine is given the whole entity rather than an id.
                    mine.addAssignedMiner(miner);
                    miner.setAssignedMinePos(workplacePos);
                    miner.setSupply(workplacePos);
                    LOGGER.info("Miner {} assigned to mine at {}", miner.getUUID(), workplacePos);
                } else {
                    LOGGER.error("Failed to assign miner: worker={}, blockEntity={}", 
                        worker != null ? worker.getClass().getSimpleName() : "null",
                        blockEntity != null ? blockEntity.getClass().getSimpleName() : "null");
                }
                break;
                
            case "lumberjack":
                if (worker instanceof com.fenravan.iv.world.entity.LumberjackEntity lumberjack && blockEntity instanceof com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity hut) {
                    // The hut also records the lumberjack by numeric entity id.
                    hut.addAssignedLumberjack(lumberjack.getId());
                    lumberjack.setLumberjackChest(workplacePos);
                    lumberjack.setSupply(workplacePos);
                    lumberjack.setAssignedLumberjackHutPos(workplacePos);
                    BlockPos work1 = hut.getWorkArea1();
                    BlockPos work2 = hut.getWorkArea2();
                    // A work area is used only when both corners exist. If either corner is
                    // missing, or trySetWorkArea rejects the area, the hut position becomes the
                    // work centre instead.
                    if (work1 != null && work2 != null) {
                        if (!lumberjack.trySetWorkArea(work1, work2)) {
                            lumberjack.setWorkCenter(workplacePos);
                            LOGGER.warn("Rejected invalid lumberjack work area {} to {}; using hut fallback", work1, work2);
                        }
                    } else {
                        lumberjack.setWorkCenter(workplacePos);
                    }
                    // The lumberjack is activated in every branch, with or without a valid area.
                    lumberjack.setActive(true);
                    LOGGER.info("Lumberjack {} assigned to hut at {} with area ({} to {}), active=true", lumberjack.getUUID(), workplacePos, work1 != null ? work1 : "default", work2 != null ? work2 : "default");
                }
                break;
                
            case "builder":
                if (worker instanceof com.fenravan.iv.world.entity.BuilderEntity builder && blockEntity instanceof com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity hut) {
                    // The builder is recorded by UUID, and the hut position set next is the
                    // builder's only workplace link here.
                    hut.assignBuilderUUID(builder.getUUID());
                    builder.setHut(workplacePos);
                    builder.setActive(true);
                    LOGGER.info("Builder {} (UUID={}) assigned to hut at {}", builder.getId(), builder.getUUID(), workplacePos);
                }
                break;
                
            case "rancher":
                if (worker instanceof com.fenravan.iv.world.entity.RancherEntity rancher && blockEntity instanceof com.fenravan.iv.world.level.block.entity.RancherBlockEntity ranch) {
                    // The ranch stores the rancher's UUID, name and block position as they are at
                    // assignment time.
                    ranch.addAssignedRancher(rancher.getUUID(), rancher.getWorkerName(), rancher.blockPosition());
                    rancher.setAssignedRancherBlockPos(workplacePos);
                    // The anchor moves to the ranch origin only when one is set. The rancher chest
                    // is cleared in all cases.
                    if (ranch.getRanchOrigin() != null) rancher.setAnchor(ranch.getRanchOrigin());
                    rancher.setRancherChest(null);
                }
                break;
                
            case "soldier_melee":
            case "soldier":
                if (worker instanceof com.fenravan.iv.world.entity.SoldierMeleeEntity soldier && blockEntity instanceof com.fenravan.iv.world.level.block.entity.BarracksBlockEntity barracks) {
                    // A bed is claimed before the soldier is registered. A null bed means no free
                    // one was returned, and the soldier then stays at the citizen's old position.
                    BlockPos bed = barracks.assignFreeBed(soldier.getUUID());
                    barracks.assignSoldier(soldier.getUUID());
                    soldier.setBarracks(workplacePos);
                    // This moveTo runs after the entity was added to the level, so it teleports
                    // the soldier onto the bed block.
                    if (bed != null) soldier.moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 0, 0);
                }
                break;

            case "soldier_archer":
            case "archer":
                if (worker instanceof com.fenravan.iv.world.entity.SoldierArcherEntity soldier && blockEntity instanceof com.fenravan.iv.world.level.block.entity.BarracksBlockEntity barracks) {
                    BlockPos bed = barracks.assignFreeBed(soldier.getUUID());
                    barracks.assignSoldier(soldier.getUUID());
                    soldier.setBarracks(workplacePos);
                    if (bed != null) soldier.moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 0, 0);
                }
                break;

            case "soldier_crossbow":
            case "crossbow":
                if (worker instanceof com.fenravan.iv.world.entity.SoldierCrossbowEntity soldier && blockEntity instanceof com.fenravan.iv.world.level.block.entity.BarracksBlockEntity barracks) {
                    BlockPos bed = barracks.assignFreeBed(soldier.getUUID());
                    barracks.assignSoldier(soldier.getUUID());
                    soldier.setBarracks(workplacePos);
                    if (bed != null) soldier.moveTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5, 0, 0);
                }
                break;
                
            case "transporter":
                if (worker instanceof com.fenravan.iv.world.entity.TransporterEntity transporter && blockEntity instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity warehouse) {
                    // Transporters and sorters both register with the warehouse through the same
                    // addWorker call.
                    transporter.assignWarehouse(workplacePos);
                    warehouse.addWorker(transporter.getUUID());
                    transporter.setActive(true);
                    LOGGER.info("Transporter {} assigned to warehouse at {}", transporter.getUUID(), workplacePos);
                }
                break;
                
            case "autosorter":
            case "sorter":
                if (worker instanceof com.fenravan.iv.world.entity.AutoSorterEntity sorter && blockEntity instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity warehouse) {
                    sorter.setAssignedWarehouse(workplacePos);
                    warehouse.addWorker(sorter.getUUID());
                    sorter.setActive(true);
                    LOGGER.info("AutoSorter {} assigned to warehouse at {}", sorter.getUUID(), workplacePos);
                }
                break;
                
            case "waterpurifier":
                if (worker instanceof com.fenravan.iv.world.entity.WaterPurifierEntity purifier && blockEntity instanceof com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity table) {
                    table.assignWorker(purifier.getUUID());
                    purifier.setWorkplacePos(workplacePos);
                }
                break;
                
            case "tailor":
                if (worker instanceof com.fenravan.iv.world.entity.TailorEntity tailor && blockEntity instanceof com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity table) {
                    // The tailor is set up only if the shop accepts it. If it is rejected, the
                    // worker stays spawned but has no anchor or workshop.
                    if (table.addTailor(tailor)) {
                        tailor.setAnchor(workplacePos);
                        tailor.setWorkshopPos(workplacePos);
                        // The work radius grows by 4 blocks per shop upgrade level. For example,
                        // level 2 gives 20 + 2 × 4 = 28.
                        tailor.setWorkRadius(20 + table.getUpgradeLevel() * 4);
                        tailor.setJustWokeUp();
                        LOGGER.info("Tailor {} assigned to tailor shop at {}", tailor.getUUID(), workplacePos);
                    } else {
                        LOGGER.warn("Tailor shop at {} rejected tailor {} (capacity or duplicate)", workplacePos, tailor.getUUID());
                    }
                }
                break;
                
            case "scholar":
                if (worker instanceof com.fenravan.iv.world.entity.ScholarEntity scholar && blockEntity instanceof ResearchCenterBlockEntity researchCenter) {
                    researchCenter.addScholar(scholar.getUUID());
                    // The researcher count is raised separately from addScholar, so the two stay
                    // in step only through this pairing.
                    researchCenter.setResearcherCount(researchCenter.getResearcherCount() + 1);
                    scholar.setResearchCenterPos(workplacePos);
                }
                break;

            case "police_officer":
                // Police officers, firefighters, nurses and doctors get only a position. No block
                // entity type is checked for them and nothing is registered.
                if (worker instanceof com.fenravan.iv.world.entity.PoliceOfficerEntity officer) officer.setStationPos(workplacePos);
                break;

            case "firefighter":
                if (worker instanceof com.fenravan.iv.world.entity.FirefighterEntity firefighter) firefighter.setStationPos(workplacePos);
                break;

            case "nurse":
                if (worker instanceof com.fenravan.iv.world.entity.medical.NurseEntity nurse) nurse.setHospitalPos(workplacePos);
                break;

            case "doctor":
                if (worker instanceof com.fenravan.iv.world.entity.medical.DoctorEntity doctor) doctor.setHospitalPos(workplacePos);
                break;

            case "pharmacist":
                if (worker instanceof com.fenravan.iv.world.entity.medical.PharmacistEntity pharmacist && blockEntity instanceof PharmacyBlockEntity pharmacy) {
                    // As with tailors, the pharmacy position is set only when the pharmacy accepts
                    // the pharmacist.
                    if (pharmacy.addPharmacist(pharmacist.getUUID())) {
                        pharmacist.setPharmacyPos(workplacePos);
                        pharmacist.setJustWokeUp();
                    } else {
                        LOGGER.warn("Pharmacy at {} rejected pharmacist {} because capacity is full", workplacePos, pharmacist.getUUID());
                    }
                }
                break;
                
            case "chef":
                if (worker instanceof com.fenravan.iv.world.entity.restaurant.ChefEntity chef && blockEntity instanceof RestaurantBlockEntity restaurant) {
                    chef.setRestaurantPos(workplacePos);
                    restaurant.addChef(chef.getUUID());
                    // Chefs and waiters are marked as just woken after they join the restaurant.
                    chef.setJustWokeUp();
                }
                break;
                
            case "waiter":
                if (worker instanceof com.fenravan.iv.world.entity.restaurant.WaiterEntity waiter && blockEntity instanceof RestaurantBlockEntity restaurant) {
                    waiter.setRestaurantPos(workplacePos);
                    restaurant.addWaiter(waiter.getUUID());
                    waiter.setJustWokeUp();
                }
                break;
                
            case "banker":
                if (worker instanceof com.fenravan.iv.world.entity.BankerEntity banker && blockEntity instanceof BankBlockEntity bank) {
                    banker.setBankPos(workplacePos);
                    bank.addBanker(banker.getUUID());
                }
                break;
                
            case "judge":
                if (worker instanceof com.fenravan.iv.world.entity.court.JudgeEntity judge && blockEntity instanceof CourtBlockEntity court) {
                    judge.setCourthousePos(workplacePos);
                    court.addJudge(judge.getUUID());
                    // A city court also takes the judge into its own judge slot, in addition to
                    // the court's general list. Lawyers fill its defense slot and prosecutors its
                    // prosecutor slot in the same way.
                    if (blockEntity instanceof com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity cityCourt) {
                        cityCourt.setJudge(judge.getUUID(), judge.getJudgeName());
                    }
                }
                break;
                
            case "lawyer":
                if (worker instanceof com.fenravan.iv.world.entity.court.LawyerEntity lawyer && blockEntity instanceof CourtBlockEntity court) {
                    lawyer.setCourthousePos(workplacePos);
                    court.addLawyer(lawyer.getUUID());
                    if (blockEntity instanceof com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity cityCourt) {
                        cityCourt.setDefense(lawyer.getUUID(), lawyer.getLawyerName());
                    }
                }
                break;
                
            case "prosecutor":
                if (worker instanceof com.fenravan.iv.world.entity.court.ProsecutorEntity prosecutor && blockEntity instanceof CourtBlockEntity court) {
                    prosecutor.setCourthousePos(workplacePos);
                    court.addProsecutor(prosecutor.getUUID());
                    if (blockEntity instanceof com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity cityCourt) {
                        cityCourt.setProsecutor(prosecutor.getUUID(), prosecutor.getProsecutorName());
                    }
                }
                break;
                
            case "jury":
                if (worker instanceof com.fenravan.iv.world.entity.court.JuryEntity jury && blockEntity instanceof CourtBlockEntity court) {
                    jury.setCourthousePos(workplacePos);
                    court.addJuryMember(jury.getUUID());
                }
                break;
        }
    }

    /**
     * Gives the farmer a field five blocks wide and 3 to 32 blocks long. Configured corners that
     * already have this shape are used as they are, and any other input is reshaped. The result is
     * true when the farmer accepts the corners.
     */
    private static boolean assignThreeFurrowPlot(FarmerEntity farmer,
                                                 BlockPos workplacePos,
                                                 BlockPos farmArea1,
                                                 BlockPos farmArea2,
                                                 int fallbackRadius) {
        // The configured corners are used unchanged only if both exist, they lie on one Y level
        // with a 5-block side and a 3 to 32 block other side, and setFieldCorners accepts them. If
        // that setter returns false, the corners are still reshaped below.
        if (farmArea1 != null && farmArea2 != null
                && isExactThreeFurrowShape(farmArea1, farmArea2)
                && farmer.setFieldCorners(farmArea1, farmArea2)) {
            return true;
        }

        // A missing corner is replaced by the workplace offset by the radius, at least 1, on X and
        // Z. For example, radius 0 gives offsets of -1 and +1. A corner that exists is kept even
        // if the other one is missing.
        BlockPos sourceA = farmArea1 != null ? farmArea1
                : workplacePos.offset(-Math.max(1, fallbackRadius), 0, -Math.max(1, fallbackRadius));
        BlockPos sourceB = farmArea2 != null ? farmArea2
                : workplacePos.offset(Math.max(1, fallbackRadius), 0, Math.max(1, fallbackRadius));

        // The spans are computed in long arithmetic so the difference of two extreme int
        // coordinates cannot overflow.
        long xSpanLong = Math.abs((long) sourceA.getX() - (long) sourceB.getX()) + 1L;
        long zSpanLong = Math.abs((long) sourceA.getZ() - (long) sourceB.getZ()) + 1L;
        // When the two spans are equal, the furrows run along X.
        boolean furrowsAlongX = xSpanLong >= zSpanLong;
        int longestEdgeSpan = (int) Math.min(Integer.MAX_VALUE, furrowsAlongX ? xSpanLong : zSpanLong);
        // The furrow length is the longer span clamped to between 3 and 32. For example, corners
        // (0,64,0) and (9,64,3) give an X span of 10 and a Z span of 4, so the furrows run along X
        // with a length of 10.
        int furrowLength = Math.max(3, Math.min(32, longestEdgeSpan));
        // If the corners are on different Y levels, the field is placed at the workplace's Y.
        int y = sourceA.getY() == sourceB.getY() ? sourceA.getY() : workplacePos.getY();

        int minLongAxis = furrowsAlongX
                ? Math.min(sourceA.getX(), sourceB.getX())
                : Math.min(sourceA.getZ(), sourceB.getZ());
        int centerShortAxis = furrowsAlongX
                ? midpoint(sourceA.getZ(), sourceB.getZ())
                : midpoint(sourceA.getX(), sourceB.getX());
        // The field runs from the smaller long-axis coordinate and spans the midpoint ±2 on the
        // short axis, which is 5 blocks. For the example above, the midpoint of Z 0 and 3 is 1,
        // which gives (0,64,-1) to (9,64,3).
        BlockPos normalizedA = furrowsAlongX
                ? new BlockPos(minLongAxis, y, centerShortAxis - 2)
                : new BlockPos(centerShortAxis - 2, y, minLongAxis);
        BlockPos normalizedB = furrowsAlongX
                ? new BlockPos(minLongAxis + furrowLength - 1, y, centerShortAxis + 2)
                : new BlockPos(centerShortAxis + 2, y, minLongAxis + furrowLength - 1);
        return farmer.setFieldCorners(normalizedA, normalizedB);
    }

    /**
     * Takes half the distance in long arithmetic and adds it to the smaller value, rounding down
     * toward the smaller value. For example, 0 and 3 give 1. It never forms a + b, so it cannot
     * overflow.
     */
    private static int midpoint(int a, int b) {
        return (int) (Math.min(a, b) + Math.abs((long) a - (long) b) / 2L);
    }

    /**
     * The shape is valid when the corners share a Y level and one side is exactly 5 while the
     * other is 3 to 32, with both ends included. For example, (0,0) to (9,4) gives a width of 10
     * and a depth of 5, so it passes. A 5 × 5 square also passes.
     */
    private static boolean isExactThreeFurrowShape(BlockPos a, BlockPos b) {
        if (a.getY() != b.getY()) return false;
        long width = Math.abs((long) a.getX() - (long) b.getX()) + 1L;
        long depth = Math.abs((long) a.getZ() - (long) b.getZ()) + 1L;
        return (depth == 5L && width >= 3L && width <= 32L)
                || (width == 5L && depth >= 3L && depth <= 32L);
    }

    /**
     * Get the appropriate worker entity type for a job
     */
    private static EntityType<? extends PathfinderMob> getWorkerEntityType(String jobType) {
        // Aliases such as "soldier" and "archer" resolve to the same types as their long forms.
        // Any unlisted job returns null, which stops the conversion before anything is spawned.
        return switch (jobType.toLowerCase()) {
            case "farmer" -> ModEntities.FARMER.get();
            case "lumberjack" -> ModEntities.LUMBERJACK.get();
            case "miner" -> ModEntities.MINER.get();
            case "builder" -> ModEntities.BUILDER.get();
            case "rancher" -> ModEntities.RANCHER.get();
            case "soldier_melee", "soldier" -> ModEntities.SOLDIER_MELEE.get();
            case "soldier_archer", "archer" -> ModEntities.SOLDIER_ARCHER.get();
            case "soldier_crossbow", "crossbow" -> ModEntities.SOLDIER_CROSSBOW.get();
            case "transporter" -> ModEntities.TRANSPORTER.get();
            case "autosorter", "sorter" -> ModEntities.AUTOSORTER.get();
            case "waterpurifier" -> ModEntities.WATER_PURIFIER.get();
            case "tailor" -> ModEntities.TAILOR.get();
            case "scholar" -> ModEntities.SCHOLAR.get();
            case "police_officer" -> ModEntities.POLICE_OFFICER.get();
            case "firefighter" -> ModEntities.FIREFIGHTER.get();
            case "nurse" -> ModEntities.NURSE.get();
            case "doctor" -> ModEntities.DOCTOR.get();
            case "pharmacist" -> ModEntities.PHARMACIST.get();
            case "chef" -> ModEntities.CHEF.get();
            case "waiter" -> ModEntities.WAITER.get();
            case "banker" -> ModEntities.BANKER.get();
            case "judge" -> ModEntities.JUDGE.get();
            case "lawyer" -> ModEntities.LAWYER.get();
            case "prosecutor" -> ModEntities.PROSECUTOR.get();
            case "jury" -> ModEntities.JURY.get();
            default -> null;
        };
    }
}
