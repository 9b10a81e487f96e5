/*
 * Plays the hospital, fire department, pharmacy and police station, with @Order fixing a sequence
 * in which later tests use what earlier ones left. The citizens' home and beds built in test 2
 * supply staff, the ambulance bought at 50 64 -40 in test 4 is still crewed in test 5, and the
 * last test uses the firefighter hired at 20 64 20. Under JUnit's order annotation, the two tests
 * without @Order take the default of Integer.MAX_VALUE / 2, so they run after tests 1 to 5 and
 * before the last. near counts entities by position, and light sets a fire together with the place
 * event the game would post.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.medical.StretcherEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
import com.fenravan.iv.world.level.block.entity.HospitalBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hospital's, pharmacy's and fire department's screens: vehicles bought, staff hired from a home of citizens; a police
 * officer's arrest and a paramedics' rescue.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmergencyServicesJobTest {
    /**
     * Created once for the class, so buildings, staff and vehicles carry across the ordered tests.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * The transcript text it returns is what the assertions search and print.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    /**
     * The box spans x - 16 to x + 17, y 44 to 86 and z - 16 to z + 17, so a vehicle bought beside
     * a block is counted wherever it was set down near it.
     */
    static int near(Class<? extends net.minecraft.world.entity.Entity> type, int x, int z) {
        return game.level().getEntitiesOfClass(type, new AABB(x, 60, z, x + 1, 70, z + 1).inflate(16)).size();
    }

    @Test
    @Order(1) // the player has no money yet
    void ambulanceBoughtAtTheHospitalOnlyWithMoney() {
        // This comes before any /addv, so the purchase must fail and no ambulance may appear.
        String out = play("/setblock 20 64 0 intelligentvillagers:hospital", ".use 20 64 0",
                ".click screen.intelligentvillagers.hospital.vehicles", ".click screen.intelligentvillagers.hospital.buy_ambulance");
        assertTrue(out.contains("HospitalHireScreen"), out);
        assertTrue(out.contains("message.intelligentvillagers.buy.not_enough_money"), out);
        assertEquals(0, near(AmbulanceVehicleEntity.class, 20, 0), out);

        play("/addv @s 100000");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        // The screen is opened again, since the refused purchase left the player on it or closed
        // it; the 5 ticks let the ambulance appear.
        out = play(".use 20 64 0", ".click screen.intelligentvillagers.hospital.vehicles",
                ".click screen.intelligentvillagers.hospital.buy_ambulance", ".tick 5");
        assertTrue(out.contains("message.intelligentvillagers.buy.ambulance"), out);
        assertEquals(1, near(AmbulanceVehicleEntity.class, 20, 0), out);
        assertTrue(OnlineSafeCurrencyV39.getBalance(game.player()) < before, out);
    }

    @Test
    void fireTruckBoughtAtTheFireDepartment() {
        // This test adds its own money, since its place in the order depends only on JUnit's
        // default.
        play("/addv @s 100000");
        String out = play("/setblock -20 64 0 intelligentvillagers:fire_department", ".use -20 64 0",
                ".click screen.intelligentvillagers.firefighter_hire.tab_vehicles",
                ".click screen.intelligentvillagers.firefighter_hire.buy_truck", ".tick 5");
        assertTrue(out.contains("FirefighterHireScreen"), out);
        assertTrue(out.contains("message.intelligentvillagers.buy.firetruck"), out);
        assertEquals(1, near(FireTruckEntity.class, -20, 0), out);
    }

    @Test
    @Order(2) // no home has been built yet
    void staffHiredFromAHomeOfCitizensAndRefusedWithoutOne() throws InterruptedException {
        play("/addv @s 100000");
        // No citizens' home exists yet, so quick hire has to be refused for that reason.
        String out = play("/setblock 0 64 20 intelligentvillagers:hospital", ".use 0 64 20",
                ".click screen.intelligentvillagers.hospital.hire", ".click screen.intelligentvillagers.hospital.quick_hire");
        assertTrue(out.contains("message.intelligentvillagers.worker.no_home"), out);

        // The beds placed on the blocks at y 63 stand at y 64 beside the home at 8 64 8, and the
        // scan registers them.
        play("/setblock -5 64 -5 intelligentvillagers:town_hall", "/setblock 8 64 8 intelligentvillagers:villagers_home",
                "/give @s minecraft:red_bed 3", ".place 2 63 7", ".place 4 63 7", ".place 6 63 7",
                ".use 8 64 8", ".click screen.intelligentvillagers.villagers_home.scan", ".tick 5");
        // One villager is bought per bed, three in all, each after its own one-second wait.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1100); // the home sells one villager a second
            out = play(".click screen.intelligentvillagers.villagers_home.rent_bed", ".tick 5");
            assertTrue(out.contains("Villager gekauft"), out);
        }
        play(".esc");

        out = play(".use 0 64 20", ".click screen.intelligentvillagers.hospital.hire", ".click screen.intelligentvillagers.hospital.quick_hire");
        assertTrue(out.contains("als Krankenschwester eingestellt"), out);
        out = play("/setblock 0 64 -20 intelligentvillagers:pharmacy", ".use 0 64 -20", ".click screen.intelligentvillagers.pharmacy_hire.tab_hire",
                ".click screen.intelligentvillagers.pharmacy_hire.quick_hire");
        // The message names the distance limit behind the refusal; the /tp that follows brings the
        // player within about 3 blocks of the pharmacy.
        assertTrue(!out.contains("eingestellt"), "the pharmacy hires only within 8 blocks: " + out);
        out = play("/tp 2 64 -18", ".use 0 64 -20",
                ".click screen.intelligentvillagers.pharmacy_hire.tab_hire", ".click screen.intelligentvillagers.pharmacy_hire.quick_hire");
        assertTrue(out.contains("als Apotheker eingestellt"), out);
        // The fire department at 20 64 20 and the firefighter hired here are what the last test
        // relies on.
        out = play("/setblock 20 64 20 intelligentvillagers:fire_department", "/tp 18 64 18", ".use 20 64 20",
                ".click screen.intelligentvillagers.firefighter_hire.tab_hire", ".click screen.intelligentvillagers.firefighter_hire.quick_hire");
        assertTrue(out.contains("als Feuerwehrmann eingestellt"), out);
    }

    @Test
    @Order(3) // the player's hand is still empty
    void officerHiredAtTheStationArrestsAWantedCitizenAndTakesItIn() throws InterruptedException {
        // One more bed in the citizens' home, and its new citizen is hired at the police station.
        play("/addv @s 100000", "/time set day", "/tp 8 64 4", "/give @s minecraft:red_bed", ".place 10 63 7", ".use 8 64 8",
                ".click screen.intelligentvillagers.villagers_home.scan", ".tick 5");
        Thread.sleep(1100); // the home sells one villager a second
        String out = play(".click screen.intelligentvillagers.villagers_home.rent_bed", ".esc");
        assertTrue(out.contains("Villager gekauft"), out);
        // The 2400 ticks give the hired citizen time to take up the new post.
        out = play("/tp -15 64 26", "/setblock -15 64 30 intelligentvillagers:police", ".use -15 64 30",
                ".click screen.intelligentvillagers.police.hire", ".click screen.intelligentvillagers.police.quick_hire", ".esc", ".tick 2400");
        assertTrue(out.contains("message.intelligentvillagers.hire.citizen_going_police"), out);

        // A citizen who stole is reported as the theft reports it: marked and wanted.
        play("/summon intelligentvillagers:citizen -5 64 45", ".tick 2");
        // get(0) takes the citizen summoned a moment ago, searching 2 blocks around its spawn
        // point.
        CitizenEntity thief = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(new BlockPos(-5, 64, 45)).inflate(2)).get(0);
        CrimeManager crimes = CrimeManager.get(game.level());
        crimes.markAsCriminal(thief, CrimeManager.CrimeType.THEFT);
        // Marking alone does not raise a call; the report is what makes the thief wanted.
        crimes.reportCrime(game.level(), CrimeManager.CrimeType.THEFT, thief.blockPosition(), thief, null);
        out = "";
        // Up to 30 rounds of 100 ticks (3000 ticks), collecting all chat so the arrest and
        // transport messages before the last one are kept too.
        for (int i = 0; i < 30 && !out.contains("has been processed at the station"); i++) out += play(".tick 100");
        assertTrue(out.contains("§7has been arrested!"), out);
        assertTrue(out.contains("§7to the station."), out);
        assertTrue(out.contains("§7has been processed at the station"), out);
        // Within 8 blocks of the station block at -15 64 30.
        assertTrue(thief.blockPosition().closerThan(new BlockPos(-15, 64, 30), 8), "brought to the station: " + thief.blockPosition());
    }

    @Test
    @Order(4) // the player's hand is still empty
    void paramedicsAtTheHospitalTakeTheAmbulanceToASickCitizenAndBringItIn() {
        // With the hand empty, the given eggs land in the selected slot, so the two uses spawn two
        // paramedics beside the hospital.
        play("/addv @s 100000", "/tp 46 64 -36", "/setblock 50 64 -40 intelligentvillagers:hospital",
                "/give @s intelligentvillagers:paramedic_spawn_egg 2", ".use 45 63 -35", ".use 47 63 -35");
        String out = play(".use 50 64 -40", ".click screen.intelligentvillagers.hospital.vehicles",
                ".click screen.intelligentvillagers.hospital.buy_ambulance", ".esc");
        assertTrue(out.contains("message.intelligentvillagers.buy.ambulance"), out);
        HospitalBlockEntity hospital = (HospitalBlockEntity) game.level().getBlockEntity(new BlockPos(50, 64, -40));
        // Both paramedics have to be counted by the hospital once the ambulance exists.
        assertEquals(2, hospital.getParamedicCount(), "the paramedics standing by crew the ambulance");

        play("/summon intelligentvillagers:citizen 30 64 -20", ".tick 2");
        CitizenEntity patient = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(new BlockPos(30, 64, -20)).inflate(2)).get(0);
        // Pneumonia is chosen because, as the comment says, a nurse does not treat it on the way,
        // so the patient must be driven in.
        DiseaseManager.infectEntity(patient.getUUID(), Disease.PNEUMONIA); // falls ill, with nothing a nurse treats on the way
        out = "";
        int carried = 0; // ticks the stretcher is carried with its bearers apart
        // Single ticks, up to 3000, so the stretcher's facing can be checked on every tick of the
        // carry.
        for (int i = 0; i < 3000 && !hospital.isPatientAdmitted(patient.getUUID()); i++) {
            out += play(".tick");
            for (StretcherEntity stretcher : game.level().getEntitiesOfClass(StretcherEntity.class, new AABB(-200, 0, -200, 200, 200, 200))) {
                // Bearers are looked up only while the stretcher is carried; otherwise both stay
                // null and the direction vector is zero.
                Entity front = stretcher.isBeingCarried() ? game.level().getEntity(stretcher.getFrontCarrierUUID()) : null;
                Entity back = stretcher.isBeingCarried() ? game.level().getEntity(stretcher.getBackCarrierUUID()) : null;
                Vec3 along = front == null || back == null ? Vec3.ZERO : front.position().subtract(back.position());
                // Only ticks with the bearers more than 0.5 blocks apart are checked, which also
                // keeps normalize away from a zero vector.
                if (along.horizontalDistance() > 0.5) {
                    carried++;
                    // A dot product above 0.99 means the stretcher faces within about 8 degrees
                    // (acos 0.99) of the line from the back bearer to the front one.
                    assertTrue(stretcher.getLookAngle().dot(along.normalize()) > 0.99, "the stretcher and its patient face the front bearer: " + stretcher.getYRot() + " along " + along);
                }
            }
        }
        assertTrue(carried > 0, "the patient is carried on the stretcher");
        assertTrue(out.contains("rückt mit dem Krankenwagen aus!"), out);
        assertTrue(out.contains("Patient in Krankenwagen geladen. Fahrt zum Krankenhaus!"), out);
        assertTrue(out.contains("Patient zur Behandlung übergeben!"), out);
        assertTrue(hospital.isPatientAdmitted(patient.getUUID()), out);
        // Within 4 blocks of the hospital block.
        assertTrue(patient.blockPosition().closerThan(new BlockPos(50, 64, -40), 4), "in the hospital: " + patient.blockPosition());
    }

    @Test
    @Order(5) // the player's hand is still empty; the ambulance bought at 50 64 -40 is crewed
    void paramedicsPlacedAfterTheAmbulanceWasBoughtCrewItAndBringASickCitizenIn() {
        // This time the ambulance is bought before any paramedic exists, and the 100 ticks let the
        // two placed afterwards join it.
        play("/addv @s 100000", "/tp -36 64 -26", "/setblock -40 64 -30 intelligentvillagers:hospital", ".use -40 64 -30",
                ".click screen.intelligentvillagers.hospital.vehicles", ".click screen.intelligentvillagers.hospital.buy_ambulance", ".esc",
                "/give @s intelligentvillagers:paramedic_spawn_egg 3", ".use -38 63 -27", ".use -43 63 -25", ".tick 100");
        HospitalBlockEntity hospital = (HospitalBlockEntity) game.level().getBlockEntity(new BlockPos(-40, 64, -30));
        assertEquals(2, hospital.getParamedicCount(), "the paramedics placed later crew the ambulance");
        // The third paramedic is placed once both seats are taken.
        play(".use -40 63 -24", ".tick 200");
        // The box reaches 16 blocks around this hospital, so the crew at 50 64 -40 is out of
        // range, and exactly one paramedic must remain unassigned.
        assertEquals(1, game.level().getEntitiesOfClass(ParamedicEntity.class, new AABB(new BlockPos(-40, 64, -30)).inflate(16),
                p -> p.getAssignedAmbulanceUUID() == null).size(), "the third finds no free seat");

        // A citizen falls ill by each hospital, so each ambulance has its own call; a nurse cannot treat pneumonia on the way.
        play("/tp 4 64 -30", "/summon intelligentvillagers:citizen -24 64 -36", "/summon intelligentvillagers:citizen 44 64 -26", ".tick 2");
        CitizenEntity patient = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(new BlockPos(-24, 64, -36)).inflate(2)).get(0);
        DiseaseManager.infectEntity(patient.getUUID(), Disease.PNEUMONIA);
        // Every citizen found at the second spot is infected, so the ambulance at 50 64 -40 is
        // busy with its own call.
        game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(new BlockPos(44, 64, -26)).inflate(2))
                .forEach(c -> DiseaseManager.infectEntity(c.getUUID(), Disease.PNEUMONIA));
        String out = "";
        // Up to 30 rounds of 100 ticks, stopping once this hospital has admitted its patient.
        for (int i = 0; i < 30 && !hospital.isPatientAdmitted(patient.getUUID()); i++) out += play(".tick 100");
        assertTrue(out.contains("Patient in Krankenwagen geladen"), out);
        assertTrue(out.contains("Krankenwagen am Krankenhaus angekommen"), out);
        assertTrue(hospital.isPatientAdmitted(patient.getUUID()), out);
    }

    @Test
    void fireInFrontPutOutWithTheExtinguisher() {
        play("/tp 40 64 40", "/setblock 40 64 43 minecraft:fire", "/give @s intelligentvillagers:portable_fire_extinguisher");
        var inventory = game.player().getInventory();
        // Only hotbar slots 0 to 8 are searched; if several held an extinguisher, the last one
        // would be selected.
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i).is(com.fenravan.iv.registry.ModItems.PORTABLE_FIRE_EXTINGUISHER.get())) inventory.selected = i; // its hotbar key
        }
        play(".look 40 64 43", ".tick 10");
        // The fire must still burn after 10 ticks, so that its going out below comes from the
        // extinguisher.
        assertTrue(game.level().getBlockState(new net.minecraft.core.BlockPos(40, 64, 43)).is(net.minecraft.world.level.block.Blocks.FIRE), "it burns on its own");
        play(".use", ".tick 10");
        assertTrue(game.level().getBlockState(new net.minecraft.core.BlockPos(40, 64, 43)).isAir(), "the fire is out");
    }

    /** Lights a fire in the city: the launcher has no flint and steel, so the fire is set and the game's place event for it posted. */
    static net.minecraft.core.BlockPos light(int x, int z) {
        net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, 64, z);
        play("/setblock " + x + " 64 " + z + " minecraft:fire");
        // BlockSnapshot is created with flag 3, the fire's block as the placed block, the block
        // below it as the one placed against, and the player as the placer.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(
                net.neoforged.neoforge.common.util.BlockSnapshot.create(game.level().dimension(), game.level(), at, 3),
                game.level().getBlockState(at.below()), game.player()));
        return at;
    }

    static com.fenravan.iv.world.entity.FirefighterEntity firefighter() {
        // Returns the first firefighter within 64 blocks of the fire department's box, or null
        // while none has appeared, which the wait loop below allows for.
        return game.level().getEntitiesOfClass(com.fenravan.iv.world.entity.FirefighterEntity.class, new AABB(20, 60, 20, 21, 70, 21).inflate(64))
                .stream().findFirst().orElse(null);
    }

    @Test
    @Order(Integer.MAX_VALUE) // the firefighter hired at the fire department at 20 64 20 is at work
    void fireInTheCityFoundOnPatrolPutOutByTheFirefighterWithTheTrucksHose() {
        // Day 4 sends the patrol to the sector west of the town hall, more than 48 blocks from the fire below.
        play("/addv @s 100000", "/time set 97000", "/tp 18 64 18", ".use 20 64 20", ".click screen.intelligentvillagers.firefighter_hire.tab_vehicles",
                ".click screen.intelligentvillagers.firefighter_hire.buy_truck", ".tick 5", ".esc", "/tp 0 64 40");
        // get(0) takes the truck just bought beside the fire department.
        FireTruckEntity truck = game.level().getEntitiesOfClass(FireTruckEntity.class, new AABB(20, 60, 20, 21, 70, 21).inflate(8)).get(0);
        net.minecraft.core.BlockPos fire = new net.minecraft.core.BlockPos(40, 64, 0);
        // Up to 40 rounds of 100 ticks until a firefighter exists, is assigned this truck and
        // stands more than 48 blocks from the fire (a squared distance above 2304).
        for (int i = 0; i < 40 && (firefighter() == null || !truck.getUUID().equals(firefighter().getAssignedFireTruckUUID())
                || firefighter().blockPosition().distSqr(fire) <= 48 * 48); i++) play(".tick 100");
        // The count before the fire, so exactly one more extinguished fire can be checked at the
        // end.
        int before = firefighter().getFiresExtinguished();

        // Beyond the firefighter's own 48 blocks, only his truck patrol's search finds it.
        light(fire.getX(), fire.getZ());
        // The patrol reaches the fire's sector in its own time: within a few hundred ticks or after several thousand.
        for (int i = 0; i < 80 && !game.level().getBlockState(fire).isAir(); i++) play(".tick 100");
        assertTrue(game.level().getBlockState(fire).isAir(), "the fire is out");
        // A squared distance under 100 means the truck stands within 10 blocks of the fire's
        // centre.
        assertTrue(truck.distanceToSqr(fire.getCenter()) < 100, "the truck drove to the fire: " + truck.blockPosition());
        assertTrue(truck.getWaterLevel() < truck.getMaxWaterCapacity(), "its hose sprayed");
        // The 20 ticks give the hose time to switch off after the fire is out.
        play(".tick 20");
        assertTrue(!truck.isHoseActive(), "and is off again");
        assertEquals(before + 1, firefighter().getFiresExtinguished());
    }
}
