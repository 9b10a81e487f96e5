/*
 * Tracks a hospital's staff rosters, ambulance fleet, admitted patients, bed assignments and a
 * medical supply store of up to 36 slots, with each staff, ambulance and patient limit derived
 * from the hospital level (1 to 5). The server tick periodically calls validateOccupants and crews
 * known ambulances with nearby unassigned paramedics, and scans once for beds when none are
 * registered. Admission and discharge tie patients to beds: admitPatient requests a bed, and
 * dischargePatient releases it and counts the treatment. Supplies come in through addMedicalSupply
 * and go out through getMedicineFor plus consumeItem. Mutations call setChanged so saveCustomData
 * writes the state and loadCustomData rebuilds it.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public class HospitalBlockEntity extends AbstractHousingBlockEntity {

    /**
     * Rosters store UUIDs, not entity references; ambulances are resolved through
     * ServerLevel.getEntity on each crew pass, so one that is not currently loaded is skipped.
     */
    private final Set<UUID> nurses      = new HashSet<>();
    private final Set<UUID> doctors     = new HashSet<>();
    private final Set<UUID> paramedics  = new HashSet<>();
    private final Set<UUID> ambulances  = new HashSet<>();

    private int     hospitalLevel       = 1;
    private int     totalPatientsTreated = 0;
    private UUID    ownerUUID           = null;
    /**
     * Not saved, so it restarts at 0 after every load; this lets the one-time bed scan at tick 20
     * run again when no beds were saved.
     */
    private int     tickCounter         = 0;

    /**
     * The 36 is only initial capacity: the list starts empty and grows through addMedicalSupply,
     * which keeps it to at most 36 slots. Emptied slots stay as EMPTY placeholders until reused.
     */
    private final List<ItemStack> medicalSupplies   = new ArrayList<>(36);
    private final Set<UUID>       patientsInTreatment = new HashSet<>();
    /**
     * Bed foot positions in registration order, which is the order in which assignBed hands them
     * out.
     */
    private final List<BlockPos>  registeredBeds    = new ArrayList<>();
    /**
     * Keyed by bed foot position; assignBed returns a patient's existing bed before taking a new
     * one, so a patient appears at most once as a value.
     */
    private final Map<BlockPos, UUID> bedAssignments = new HashMap<>();

    public HospitalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HOSPITAL.get(), pos, state);
    }

    /**
     * The early return keeps roster checks, crewing and bed scanning off the client.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HospitalBlockEntity be) {
        if (level.isClientSide) return;
        be.tickCounter++;
        // Staff checks and ambulance crewing run every 100 ticks; the pattern match also supplies
        // the ServerLevel that entity lookups need.
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel serverLevel) {
            be.validateOccupants(level);
            // Sanitäter, die erst nach dem Kauf ans Krankenhaus kommen, besetzen freie Plätze seiner Krankenwagen
            for (UUID id : be.ambulances) {
                if (serverLevel.getEntity(id) instanceof AmbulanceVehicleEntity ambulance) be.crewAmbulance(serverLevel, ambulance);
            }
        }

        // Testing for equality with 20 makes this fire once per load, and only when no bed came
        // from save data.
        if (be.tickCounter == 20 && be.registeredBeds.isEmpty()) {
            be.discoverNearbyBeds(level, pos);
        }
    }

    /**
     * Scans a box 41 by 41 blocks wide and 8 high around the hospital, 13,448 positions. It
     * registers only each bed's foot half, so a two-block bed counts once, and registerBed drops
     * positions already known.
     */
    private void discoverNearbyBeds(Level level, BlockPos center) {
        int scanRadius = 20;
        for (int dx = -scanRadius; dx <= scanRadius; dx++) {
            for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                for (int dy = -2; dy <= 5; dy++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof BedBlock &&
                        state.hasProperty(BlockStateProperties.BED_PART) &&
                        state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT) {
                        registerBed(checkPos);
                    }
                }
            }
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("nurses", nurses);
        sets.put("doctors", doctors);
        sets.put("paramedics", paramedics);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Nurse limit checked by addNurse: level 1 gives 2, level 5 gives 10.
        return 2 + (hospitalLevel - 1) * 2;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.hospital");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null;
    }

    public int     getHospitalLevel()      { return hospitalLevel; }
    /**
     * Clamps into 1..5, so setHospitalLevel(9) stores 5 and setHospitalLevel(0) stores 1.
     */
    public void    setHospitalLevel(int level) { hospitalLevel = Math.max(1, Math.min(5, level)); setChanged(); }
    public void    upgrade()               { if (hospitalLevel < 5) { hospitalLevel++; setChanged(); } }
    /**
     * Cost of reaching the next level, doubling each step from 6000; level 5 falls to the default
     * and reports 0, and upgrade() does nothing at that level.
     */
    public int getUpgradeCost() {
        return (switch (hospitalLevel) {
            case 1 -> 6000;
            case 2 -> 12000;
            case 3 -> 24000;
            case 4 -> 48000;
            default -> 0;
        });
    }
    public UUID    getOwnerUUID()          { return ownerUUID; }
    public void    setOwnerUUID(UUID uuid) { ownerUUID = uuid; setChanged(); }

    public Set<UUID> getNurseIds()       { return Collections.unmodifiableSet(nurses); }
    public int       getNurseCount()     { return nurses.size(); }
    /**
     * Rejects when the roster is full or the UUID is already present; setChanged runs only on a
     * real insert, as in the other add and remove methods.
     */
    public boolean   addNurse(UUID id) {
        if (nurses.size() >= getCapacity()) return false;
        if (nurses.add(id)) { setChanged(); return true; } return false;
    }
    public boolean   removeNurse(UUID id) { if (nurses.remove(id)) { setChanged(); return true; } return false; }

    public Set<UUID> getDoctorIds()      { return Collections.unmodifiableSet(doctors); }
    public int       getDoctorCount()    { return doctors.size(); }
    /**
     * Equal to the hospital level: one doctor at level 1, five at level 5.
     */
    public int       getMaxDoctors()     { return 1 + (hospitalLevel - 1); }
    public boolean   addDoctor(UUID id) {
        if (doctors.size() >= getMaxDoctors()) return false;
        if (doctors.add(id)) { setChanged(); return true; } return false;
    }
    public boolean   removeDoctor(UUID id) { if (doctors.remove(id)) { setChanged(); return true; } return false; }

    public Set<UUID> getParamedicIds()      { return Collections.unmodifiableSet(paramedics); }
    public int       getParamedicCount()    { return paramedics.size(); }
    /**
     * Two paramedics per allowed ambulance, so level 3 allows 3 ambulances and 6 paramedics.
     */
    public int       getMaxParamedics()     { return getMaxAmbulances() * 2; }
    public boolean   addParamedic(UUID id) {
        if (paramedics.size() >= getMaxParamedics()) return false;
        if (paramedics.add(id)) { setChanged(); return true; } return false;
    }
    public boolean   removeParamedic(UUID id) { if (paramedics.remove(id)) { setChanged(); return true; } return false; }

    public Set<UUID> getAmbulanceIds()      { return Collections.unmodifiableSet(ambulances); }
    public int       getAmbulanceCount()    { return ambulances.size(); }
    public int       getMaxAmbulances()     { return hospitalLevel; }
    public boolean   addAmbulance(UUID id) {
        if (ambulances.size() >= getMaxAmbulances()) return false;
        if (ambulances.add(id)) { setChanged(); return true; } return false;
    }
    public boolean   removeAmbulance(UUID id) { if (ambulances.remove(id)) { setChanged(); return true; } return false; }

    /**
     * Sanitäter am Krankenhaus ohne Krankenwagen bilden das Team des Krankenwagens (Fahrer, dann Begleiter).
     */
    public void crewAmbulance(ServerLevel level, AmbulanceVehicleEntity ambulance) {
        // Candidates are paramedics within 16 blocks of the hospital block that have no ambulance
        // yet.
        for (ParamedicEntity paramedic : level.getEntitiesOfClass(ParamedicEntity.class,
                new AABB(worldPosition).inflate(16), p -> p.getAssignedAmbulanceUUID() == null)) {
            UUID paramedicId = paramedic.getUUID();
            boolean known = paramedics.contains(paramedicId);
            // Short-circuit order matters: the ambulance is asked to take the paramedic only when
            // they are already on this roster or the roster has room. A full roster therefore
            // never leaves a seated paramedic unlisted here.
            if ((known || paramedics.size() < getMaxParamedics()) && ambulance.assignParamedic(paramedicId)) {
                // After a successful seat, a newcomer joins the roster, and the paramedic is
                // linked back to both the ambulance and this hospital.
                if (!known) addParamedic(paramedicId);
                paramedic.setAssignedAmbulanceUUID(ambulance.getUUID());
                paramedic.setHospitalPos(worldPosition);
            }
        }
    }

    public boolean   canBuyAmbulance() { return ambulances.size() < getMaxAmbulances(); }
    public int       getAmbulanceCost() { return 15000; }

    /**
     * Merges into matching stacks first, then places the remainder in the first empty or unused
     * slot among 36. The argument is shrunk as it goes: EMPTY comes back when everything fit,
     * otherwise the same stack with its leftover count. Example: a slot holds 60 bandages with a
     * max stack of 64 and 10 arrive; 4 top it up and the other 6 go into the next free slot.
     */
    public ItemStack addMedicalSupply(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        for (int i = 0; i < medicalSupplies.size(); i++) {
            ItemStack existing = medicalSupplies.get(i);
            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                int canAdd = existing.getMaxStackSize() - existing.getCount();
                if (canAdd > 0) {
                    int toAdd = Math.min(canAdd, stack.getCount());
                    existing.grow(toAdd);
                    stack.shrink(toAdd);
                    if (stack.isEmpty()) { setChanged(); return ItemStack.EMPTY; }
                }
            }
        }
        // Indexes past the list's current size count as free, so the list is appended to until it
        // reaches 36 entries.
        for (int i = 0; i < 36; i++) {
            if (i >= medicalSupplies.size()) { medicalSupplies.add(stack.copy()); stack.setCount(0); setChanged(); return ItemStack.EMPTY; }
            if (medicalSupplies.get(i).isEmpty()) { medicalSupplies.set(i, stack.copy()); stack.setCount(0); setChanged(); return ItemStack.EMPTY; }
        }
        // No free slot was left; setChanged still runs because the first loop may already have
        // merged part of the stack.
        setChanged();
        return stack;
    }

    public boolean hasMedicineFor(Disease.Severity severity) {
        return getMedicineFor(severity) != null;
    }

    public Item getMedicineFor(Disease.Severity severity) {
        // Each severity has a fixed preference order and the first item in stock wins. Null means
        // nothing for that severity is on hand. Nothing is removed here; consumeItem takes the
        // dose.
        return switch (severity) {
            case MILD     -> hasItem(ModItems.BANDAGE.get())   ? ModItems.BANDAGE.get()
                           : hasItem(ModItems.ANTISEPTIC.get()) ? ModItems.ANTISEPTIC.get()
                           : hasItem(ModItems.PAIN_KILLER.get())? ModItems.PAIN_KILLER.get() : null;
            case MODERATE -> hasItem(ModItems.ANTIBIOTIC.get())  ? ModItems.ANTIBIOTIC.get()
                           : hasItem(ModItems.FEVER_MEDICINE.get())? ModItems.FEVER_MEDICINE.get()
                           : hasItem(ModItems.COUGH_SYRUP.get()) ? ModItems.COUGH_SYRUP.get()
                           : hasItem(ModItems.VITAMIN_SUPPLEMENT.get()) ? ModItems.VITAMIN_SUPPLEMENT.get() : null;
            case SEVERE   -> hasItem(ModItems.ANTIVIRAL.get())   ? ModItems.ANTIVIRAL.get()
                           : hasItem(ModItems.SURGICAL_KIT.get())? ModItems.SURGICAL_KIT.get()
                           : hasItem(ModItems.BLOOD_TRANSFUSION.get()) ? ModItems.BLOOD_TRANSFUSION.get() : null;
            case FATAL    -> hasItem(ModItems.EMERGENCY_INJECTION.get()) ? ModItems.EMERGENCY_INJECTION.get()
                           : hasItem(ModItems.EXPERIMENTAL_CURE.get()) ? ModItems.EXPERIMENTAL_CURE.get() : null;
            default -> throw new MatchException(null, null);
        };
    }

    public boolean hasItem(Item item) {
        for (ItemStack stack : medicalSupplies) {
            if (!stack.isEmpty() && stack.is(item)) return true;
        }
        return false;
    }

    /**
     * Takes one unit from the first matching slot in list order and reports whether any was found.
     */
    public boolean consumeItem(Item item) {
        for (int i = 0; i < medicalSupplies.size(); i++) {
            ItemStack stack = medicalSupplies.get(i);
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                // Puts EMPTY back in the slot so the placement loop in addMedicalSupply sees it as
                // free.
                if (stack.isEmpty()) medicalSupplies.set(i, ItemStack.EMPTY);
                setChanged();
                return true;
            }
        }
        return false;
    }

    public List<ItemStack> getMedicalSupplies() {
        return Collections.unmodifiableList(medicalSupplies);
    }

    public void registerBed(BlockPos bedFootPos) {
        if (!registeredBeds.contains(bedFootPos)) { registeredBeds.add(bedFootPos); setChanged(); }
    }

    /**
     * A patient who already holds a bed gets that same bed back. Otherwise the first unassigned
     * bed in registration order is taken, and null is returned when every registered bed is
     * occupied.
     */
    public BlockPos assignBed(UUID patientId) {
        for (Map.Entry<BlockPos, UUID> entry : bedAssignments.entrySet()) {
            if (patientId.equals(entry.getValue())) return entry.getKey();
        }
        for (BlockPos bed : registeredBeds) {
            if (!bedAssignments.containsKey(bed)) {
                bedAssignments.put(bed, patientId);
                setChanged();
                return bed;
            }
        }
        return null;
    }

    /**
     * Finds the patient's bed first and removes it after the scan; a patient with no bed leaves
     * the map untouched.
     */
    public void releaseBed(UUID patientId) {
        BlockPos bedToRelease = null;
        for (Map.Entry<BlockPos, UUID> entry : bedAssignments.entrySet()) {
            if (patientId.equals(entry.getValue())) { bedToRelease = entry.getKey(); break; }
        }
        if (bedToRelease != null) { bedAssignments.remove(bedToRelease); setChanged(); }
    }

    public BlockPos getBedForPatient(UUID patientId) {
        for (Map.Entry<BlockPos, UUID> entry : bedAssignments.entrySet()) {
            if (patientId.equals(entry.getValue())) return entry.getKey();
        }
        return null;
    }

    /**
     * Assignments are only ever made to registered beds, both in assignBed and when loading, so
     * this never goes below zero.
     */
    public int getAvailableBedCount() { return registeredBeds.size() - bedAssignments.size(); }
    public int getTotalBedCount() { return registeredBeds.size(); }
    public List<BlockPos> getRegisteredBeds() { return Collections.unmodifiableList(registeredBeds); }

    /**
     * Returns true for a patient who is already admitted, without reassigning anything, and false
     * when the ward is at getMaxPatients.
     */
    public boolean admitPatient(UUID patientId) {
        if (patientsInTreatment.contains(patientId)) return true;
        if (patientsInTreatment.size() >= getMaxPatients()) return false;
        // A bed is requested but not required: when assignBed finds none it returns null and the
        // patient is still admitted.
        if (patientsInTreatment.add(patientId)) {
            assignBed(patientId);
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Only a patient actually in treatment is counted, so discharging the same patient twice adds
     * one to totalPatientsTreated, not two.
     */
    public boolean dischargePatient(UUID patientId) {
        if (patientsInTreatment.remove(patientId)) {
            releaseBed(patientId);
            totalPatientsTreated++;
            setChanged();
            return true;
        }
        return false;
    }

    public boolean isPatientAdmitted(UUID patientId) { return patientsInTreatment.contains(patientId); }
    public int getCurrentPatientCount() { return patientsInTreatment.size(); }
    /**
     * Patient limit, separate from the nurse capacity: level 1 gives 4, level 5 gives 12.
     */
    public int getMaxPatients() { return 2 + hospitalLevel * 2; }
    public boolean canAdmitPatient() { return patientsInTreatment.size() < getMaxPatients(); }

    public int     getTotalPatientsTreated() { return totalPatientsTreated; }
    public void    incrementPatientsTreated() { totalPatientsTreated++; setChanged(); }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("hospitalLevel", hospitalLevel);
        tag.putInt("totalPatientsTreated", totalPatientsTreated);
        if (ownerUUID != null) tag.putUUID("owner", ownerUUID);
        // Each roster is written as a list of compounds holding one id key, the layout
        // loadCustomData reads back.
        ListTag doctorList = new ListTag();
        for (UUID id : doctors) { CompoundTag docTag = new CompoundTag(); docTag.putUUID("id", id); doctorList.add(docTag); }
        tag.put("doctors", doctorList);
        ListTag paramedicList = new ListTag();
        for (UUID id : paramedics) { CompoundTag paramTag = new CompoundTag(); paramTag.putUUID("id", id); paramedicList.add(paramTag); }
        tag.put("paramedics", paramedicList);
        ListTag ambulanceList = new ListTag();
        for (UUID id : ambulances) { CompoundTag ambTag = new CompoundTag(); ambTag.putUUID("id", id); ambulanceList.add(ambTag); }
        tag.put("ambulances", ambulanceList);
        ListTag patientList = new ListTag();
        for (UUID id : patientsInTreatment) { CompoundTag patTag = new CompoundTag(); patTag.putUUID("id", id); patientList.add(patTag); }
        tag.put("patients", patientList);
        // Beds keep their coordinates and, when occupied, the patient UUID, so assignments and bed
        // order survive a reload together.
        ListTag bedList = new ListTag();
        for (BlockPos bed : registeredBeds) {
            CompoundTag bedTag = new CompoundTag();
            bedTag.putInt("x", bed.getX()); bedTag.putInt("y", bed.getY()); bedTag.putInt("z", bed.getZ());
            if (bedAssignments.containsKey(bed)) bedTag.putUUID("patient", bedAssignments.get(bed));
            bedList.add(bedTag);
        }
        tag.put("beds", bedList);
        ListTag supplyList = new ListTag();
        // Empty placeholder slots are skipped, so the slot layout is compacted on the next load.
        for (ItemStack stack : medicalSupplies) { if (!stack.isEmpty()) supplyList.add(stack.save(provider)); }
        tag.put("medicalSupplies", supplyList);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing key reads as 0, which the next line lifts to level 1.
        hospitalLevel = tag.getInt("hospitalLevel");
        if (hospitalLevel < 1) hospitalLevel = 1;
        totalPatientsTreated = tag.getInt("totalPatientsTreated");
        if (tag.hasUUID("owner")) ownerUUID = tag.getUUID("owner");
        // Each set is cleared before refilling, so a load replaces state rather than merging it;
        // entries without an id key are skipped.
        doctors.clear();
        if (tag.contains("doctors", Tag.TAG_LIST)) {
            ListTag doctorList = tag.getList("doctors", Tag.TAG_COMPOUND);
            for (int i = 0; i < doctorList.size(); i++) { CompoundTag docTag = doctorList.getCompound(i); if (docTag.hasUUID("id")) doctors.add(docTag.getUUID("id")); }
        }
        paramedics.clear();
        if (tag.contains("paramedics", Tag.TAG_LIST)) {
            ListTag paramedicList = tag.getList("paramedics", Tag.TAG_COMPOUND);
            for (int i = 0; i < paramedicList.size(); i++) { CompoundTag paramTag = paramedicList.getCompound(i); if (paramTag.hasUUID("id")) paramedics.add(paramTag.getUUID("id")); }
        }
        ambulances.clear();
        if (tag.contains("ambulances", Tag.TAG_LIST)) {
            ListTag ambulanceList = tag.getList("ambulances", Tag.TAG_COMPOUND);
            for (int i = 0; i < ambulanceList.size(); i++) { CompoundTag ambTag = ambulanceList.getCompound(i); if (ambTag.hasUUID("id")) ambulances.add(ambTag.getUUID("id")); }
        }
        patientsInTreatment.clear();
        if (tag.contains("patients", Tag.TAG_LIST)) {
            ListTag patientList = tag.getList("patients", Tag.TAG_COMPOUND);
            for (int i = 0; i < patientList.size(); i++) { CompoundTag patTag = patientList.getCompound(i); if (patTag.hasUUID("id")) patientsInTreatment.add(patTag.getUUID("id")); }
        }
        // Both bed structures are rebuilt from the same entries, so every loaded assignment points
        // to a registered bed.
        registeredBeds.clear();
        bedAssignments.clear();
        if (tag.contains("beds", Tag.TAG_LIST)) {
            ListTag bedList = tag.getList("beds", Tag.TAG_COMPOUND);
            for (int i = 0; i < bedList.size(); i++) {
                CompoundTag bedTag = bedList.getCompound(i);
                BlockPos bed = new BlockPos(bedTag.getInt("x"), bedTag.getInt("y"), bedTag.getInt("z"));
                registeredBeds.add(bed);
                if (bedTag.hasUUID("patient")) bedAssignments.put(bed, bedTag.getUUID("patient"));
            }
        }
        medicalSupplies.clear();
        if (tag.contains("medicalSupplies", Tag.TAG_LIST)) {
            ListTag supplyList = tag.getList("medicalSupplies", Tag.TAG_COMPOUND);
            for (int i = 0; i < supplyList.size(); i++) {
                // An entry that fails to parse becomes EMPTY and is dropped instead of failing the
                // load.
                ItemStack stack = ItemStack.parse(provider, supplyList.getCompound(i)).orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) medicalSupplies.add(stack);
            }
        }
    }
}
