/*
 * Keeps every alliance in memory, each with its members, ranks, bank and law book. It also keeps a
 * player-to-alliance index and the pending invitations, and converts all of this to NBT and back.
 * Create, join, leave and invitation calls go through the manager, which updates the alliance and
 * the index together and then calls DiplomacyManager.markDirty so the change is saved. Ranks
 * granted here are also pushed to an external rank sync when a username resolver is installed. The
 * nested Alliance class holds the per-alliance state along with its own permission, bank and
 * persistence logic.
 */
package com.fenravan.iv.diplomacy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AllianceManager {

    // --- Wix Rank-Sync Hook ---
    /** Liefert zu einer Spieler-UUID den Spielernamen; ohne Resolver wird nichts synchronisiert */
    public static volatile java.util.function.Function<java.util.UUID, String> usernameResolver = null;

    /** Rang an Wix pushen wenn er gesetzt wird */
    private void pushRankToWix(java.util.UUID playerUUID, com.fenravan.iv.diplomacy.AllianceRank rank) {
        // The sync runs only when the service is enabled, a resolver is installed and it returns a
        // non-empty name. Any exception from resolving or syncing is swallowed, so a failed sync
        // never aborts the alliance change that called it.
        if (!com.fenravan.iv.server.WixRankSyncService.isEnabled()) return;
        // Reads the volatile field once, so the null check and the call use the same resolver even
        // if it is swapped concurrently.
        java.util.function.Function<java.util.UUID, String> res = usernameResolver;
        if (res == null) return;
        try {
            String name = res.apply(playerUUID);
            if (name != null && !name.isEmpty()) {
                com.fenravan.iv.server.WixRankSyncService.syncRank(name, rank);
            }
        } catch (Exception ignored) {}
    }
    // --- Ende Wix Rank-Sync Hook ---
    private final Map<UUID, Alliance> alliances = new HashMap<>();
    /**
     * Reverse index from player to alliance id, so a player is in at most one alliance.
     * createAlliance, joinAlliance and leaveAlliance keep it in step with each alliance's member
     * set.
     */
    private final Map<UUID, UUID> playerToAlliance = new HashMap<>(); // Player -> Alliance ID

    public static class Alliance {
        private final UUID id;
        private UUID leader;
        private String name;
        private final Set<UUID> members = new HashSet<>();
        private long creationTime;
        private int allianceColor = 0xFF6666;
        private final Map<UUID, AllianceRank> memberRanks = new HashMap<>();

        // Bank System
        private long bankBalance = 0;
        /**
         * A member with no entry has a budget of 0 and, unless King, cannot withdraw.
         */
        private final Map<UUID, Long> memberBudgets = new HashMap<>(); // Daily budget per member
        /**
         * Amount each member has taken since the last reset; cleared whenever checkBudgetReset
         * sees a new day.
         */
        private final Map<UUID, Long> memberWithdrawnToday = new HashMap<>(); // Tracks withdrawals today
        /**
         * Day number (days since the epoch, in UTC) at the last reset; checkBudgetReset compares
         * it with the current day number.
         */
        private long lastBudgetResetDay = 0; // Last day budgets were reset

        // Law Book System
        private final com.fenravan.iv.court.LawBook lawBook = new com.fenravan.iv.court.LawBook();

        public Alliance(UUID id, UUID leader, String name) {
            this.id = id;
            this.leader = leader;
            this.name = name;
            // Creation time is taken at construction; load overwrites it with the saved value.
            this.creationTime = System.currentTimeMillis();
        }

        public UUID getId() { return id; }
        public UUID getLeader() { return leader; }
        public void setLeader(UUID leader) {
            this.leader = leader;
            DiplomacyManager.markDirty();
        }
        public String getName() { return name; }
        public void setName(String name) {
            this.name = name;
            DiplomacyManager.markDirty();
        }
        /**
         * Returns a copy so callers cannot change membership; the package-private
         * getMembersInternal below hands out the live set.
         */
        public Set<UUID> getMembers() { return new HashSet<>(members); }
        Set<UUID> getMembersInternal() { return members; }
        /**
         * Neither addMember nor removeMember marks the data dirty or touches ranks or the
         * manager's index; the manager's join and leave methods do that.
         */
        public void addMember(UUID playerUUID) { 
            members.add(playerUUID);
        }
        public void removeMember(UUID playerUUID) { 
            members.remove(playerUUID);
        }
        public boolean isMember(UUID playerUUID) { return members.contains(playerUUID); }
        public long getCreationTime() { return creationTime; }

        public void setAllianceColor(int color) {
            // Only the low 24 RGB bits are kept, e.g. 0x80FF6666 becomes 0xFF6666.
            this.allianceColor = color & 0xFFFFFF;
            DiplomacyManager.markDirty();
        }
        public int getAllianceColor() { return allianceColor; }
        /**
         * Gives six zero-padded uppercase hex digits, e.g. 0x00ABCD gives "#00ABCD".
         */
        public String getAllianceColorHex() { return String.format("#%06X", allianceColor); }

        // --- Rank System ---
        public void setMemberRank(UUID player, AllianceRank rank) {
            // A null rank is ignored, leaving any previous rank in place.
            if (rank != null) {
                memberRanks.put(player, rank);
                DiplomacyManager.markDirty();
            }
        }

        public AllianceRank getMemberRank(UUID player) {
            // Players with no stored rank, including non-members, count as MEMBER.
            return memberRanks.getOrDefault(player, AllianceRank.MEMBER);
        }

        public String getRankName(AllianceRank rank) {
            // Labels use Minecraft § formatting codes and end with §r so following chat text is
            // not styled; null and MEMBER give the plain label.
            if (rank == null) return "Mitglied";
            return switch (rank) {
                case KING -> "§6§lKönig§r";
                case LANDSHERR -> "§e§lLandherr§r";
                case JUDGE -> "§d§lRichter§r";
                case PROSECUTOR -> "§6§lStaatsanwalt§r";
                case POLICE -> "§9§lPolizei§r";
                case GENERAL -> "§c§lGeneral§r";
                case MEMBER -> "Mitglied";
                default -> "Mitglied";
            };
        }

        public boolean canManageAlliance(UUID player) {
            AllianceRank rank = getMemberRank(player);
            return rank.canManageAlliance();
        }

        public boolean canChangeColor(UUID player) {
            AllianceRank rank = getMemberRank(player);
            return rank.canChangeColor();
        }

        public boolean canChangeRanks(UUID player) {
            AllianceRank rank = getMemberRank(player);
            return rank.canChangeRanks();
        }

        // --- Bank System ---
        public long getBankBalance() {
            return bankBalance;
        }

        public void deposit(long amount) {
            // Zero and negative amounts are ignored without any signal to the caller.
            if (amount > 0) {
                this.bankBalance += amount;
                DiplomacyManager.markDirty();
            }
        }

        public boolean withdraw(UUID player, long amount) {
            // Fails without changing anything when the amount is not positive or exceeds the
            // balance, so this method never drives the balance negative.
            if (amount <= 0 || amount > bankBalance) return false;

            AllianceRank rank = getMemberRank(player);
            // King can always withdraw
            if (rank == AllianceRank.KING) {
                // The King path ignores budgets and records nothing in memberWithdrawnToday.
                this.bankBalance -= amount;
                DiplomacyManager.markDirty();
                return true;
            }

            // Everyone else needs a daily budget
            long budget = memberBudgets.getOrDefault(player, 0L);
            // This check runs before the daily reset, so a zero budget is rejected without
            // touching the reset state.
            if (budget <= 0) return false;

            // Check daily withdrawal limit
            checkBudgetReset();
            // The reset must come before this read, or yesterday's total would count against
            // today. Example: budget 500 with 300 already taken today leaves 200; a request of 250
            // fails, while 200 succeeds and records 500.
            long withdrawn = memberWithdrawnToday.getOrDefault(player, 0L);
            long remaining = budget - withdrawn;

            if (amount > remaining) return false;

            this.bankBalance -= amount;
            memberWithdrawnToday.put(player, withdrawn + amount);
            DiplomacyManager.markDirty();
            return true;
        }

        public void setMemberBudget(UUID player, long dailyBudget) {
            // Negative budgets are ignored. A budget of 0 still creates an entry, which makes
            // canAccessBank true while withdraw keeps refusing.
            if (dailyBudget >= 0) {
                memberBudgets.put(player, dailyBudget);
                DiplomacyManager.markDirty();
            }
        }

        public long getMemberBudget(UUID player) {
            return memberBudgets.getOrDefault(player, 0L);
        }

        public long getMemberRemainingBudget(UUID player) {
            AllianceRank rank = getMemberRank(player);
            if (rank == AllianceRank.KING) return bankBalance; // King has full access

            // For non-Kings this mirrors withdraw's check and floors at 0. Example: a budget of
            // 100 with 150 already withdrawn reports 0 rather than -50.
            long budget = memberBudgets.getOrDefault(player, 0L);
            checkBudgetReset();
            long withdrawn = memberWithdrawnToday.getOrDefault(player, 0L);
            return Math.max(0, budget - withdrawn);
        }

        private void checkBudgetReset() {
            // Epoch milliseconds divided by 86,400,000 give the day number, so days roll over at
            // midnight UTC; e.g. two days plus 5 ms gives day 2. Only a strictly larger day clears
            // withdrawals, so setting the clock back never clears them.
            long currentDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
            if (currentDay > lastBudgetResetDay) {
                memberWithdrawnToday.clear();
                lastBudgetResetDay = currentDay;
            }
        }

        public boolean canAccessBank(UUID player) {
            AllianceRank rank = getMemberRank(player);
            // KING and LANDSHERR always pass, as does anyone with a budget entry, even a zero one;
            // withdraw applies its own stricter rules.
            return rank == AllianceRank.KING || rank == AllianceRank.LANDSHERR ||
                    memberBudgets.containsKey(player);
        }

        // --- Law Book System ---
        public com.fenravan.iv.court.LawBook getLawBook() {
            return lawBook;
        }

        public boolean canEditLawBook(UUID player) {
            // Only KING may edit, whereas LANDSHERR shares alliance management and bank access.
            return getMemberRank(player) == AllianceRank.KING;
        }

        /**
         * Writes every field under fixed keys that load reads back. Members are saved as a list of
         * compounds; ranks (by enum name) and budgets (as longs) are keyed by the player UUID's
         * string form.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("Leader", leader);
            tag.putString("Name", name);
            tag.putLong("CreationTime", creationTime);
            tag.putInt("Color", allianceColor);

            ListTag membersList = new ListTag();
            for (UUID member : members) {
                CompoundTag memberTag = new CompoundTag();
                memberTag.putUUID("UUID", member);
                membersList.add(memberTag);
            }
            tag.put("Members", membersList);

            // Save member ranks
            CompoundTag ranksTag = new CompoundTag();
            for (Map.Entry<UUID, AllianceRank> entry : memberRanks.entrySet()) {
                ranksTag.putString(entry.getKey().toString(), entry.getValue().toString());
            }
            tag.put("MemberRanks", ranksTag);

            // Save bank data
            tag.putLong("BankBalance", bankBalance);
            tag.putLong("LastBudgetResetDay", lastBudgetResetDay);

            // Save member budgets
            CompoundTag budgetsTag = new CompoundTag();
            for (Map.Entry<UUID, Long> entry : memberBudgets.entrySet()) {
                budgetsTag.putLong(entry.getKey().toString(), entry.getValue());
            }
            tag.put("MemberBudgets", budgetsTag);

            // Save withdrawn today
            CompoundTag withdrawnTag = new CompoundTag();
            for (Map.Entry<UUID, Long> entry : memberWithdrawnToday.entrySet()) {
                withdrawnTag.putLong(entry.getKey().toString(), entry.getValue());
            }
            tag.put("MemberWithdrawnToday", withdrawnTag);

            // Save law book
            tag.put("LawBook", lawBook.save());

            return tag;
        }

        /**
         * Id, Leader and Name are read unconditionally; every other section is optional and falls
         * back to constructor defaults when absent. Rank, budget and withdrawal entries with an
         * unparsable UUID key, or an unknown rank name, are dropped one by one through the caught
         * IllegalArgumentException.
         */
        public static Alliance load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID leader = tag.getUUID("Leader");
            String name = tag.getString("Name");
            Alliance alliance = new Alliance(id, leader, name);
            alliance.creationTime = tag.getLong("CreationTime");

            if (tag.contains("Color")) {
                alliance.allianceColor = tag.getInt("Color");
            }

            if (tag.contains("Members")) {
                // 10 is the NBT type id for compound tags, so the list is read as a list of
                // compounds.
                ListTag membersList = tag.getList("Members", 10);
                for (int i = 0; i < membersList.size(); i++) {
                    CompoundTag memberTag = membersList.getCompound(i);
                    alliance.members.add(memberTag.getUUID("UUID"));
                }
            }

            // Load member ranks
            if (tag.contains("MemberRanks")) {
                CompoundTag ranksTag = tag.getCompound("MemberRanks");
                for (String key : ranksTag.getAllKeys()) {
                    try {
                        AllianceRank rank = AllianceRank.valueOf(ranksTag.getString(key));
                        alliance.memberRanks.put(UUID.fromString(key), rank);
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            // Load bank data
            if (tag.contains("BankBalance")) {
                alliance.bankBalance = tag.getLong("BankBalance");
            }
            if (tag.contains("LastBudgetResetDay")) {
                alliance.lastBudgetResetDay = tag.getLong("LastBudgetResetDay");
            }

            // Load member budgets
            if (tag.contains("MemberBudgets")) {
                CompoundTag budgetsTag = tag.getCompound("MemberBudgets");
                for (String key : budgetsTag.getAllKeys()) {
                    try {
                        alliance.memberBudgets.put(UUID.fromString(key), budgetsTag.getLong(key));
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            // Load withdrawn today
            if (tag.contains("MemberWithdrawnToday")) {
                CompoundTag withdrawnTag = tag.getCompound("MemberWithdrawnToday");
                for (String key : withdrawnTag.getAllKeys()) {
                    try {
                        alliance.memberWithdrawnToday.put(UUID.fromString(key), withdrawnTag.getLong(key));
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            // Load law book
            if (tag.contains("LawBook")) {
                // The lawBook field is final, so the loaded book's enabled flag and paragraphs are
                // copied into the existing instance instead of replacing it.
                com.fenravan.iv.court.LawBook loaded = com.fenravan.iv.court.LawBook.load(tag.getCompound("LawBook"));
                alliance.lawBook.setEnabled(loaded.isEnabled());
                alliance.lawBook.getParagraphs().clear();
                alliance.lawBook.getParagraphs().addAll(loaded.getParagraphs());
            }

            return alliance;
        }
    }

    /**
     * The id is random, the leader becomes the only member with rank KING, and the player index is
     * pointed at the new alliance.
     */
    public UUID createAlliance(UUID leaderUUID, String allianceName) {
        UUID allianceId = UUID.randomUUID();
        Alliance alliance = new Alliance(allianceId, leaderUUID, allianceName);
        alliance.addMember(leaderUUID);
        // Set leader as King
        alliance.setMemberRank(leaderUUID, AllianceRank.KING);
        alliances.put(allianceId, alliance);
        playerToAlliance.put(leaderUUID, allianceId);
        DiplomacyManager.markDirty();
        pushRankToWix(leaderUUID, AllianceRank.KING);
        return allianceId;
    }

    /**
     * Returns false only when the alliance id is unknown; rejoining the current alliance returns
     * true without resetting the player's rank.
     */
    public boolean joinAlliance(UUID playerUUID, UUID allianceId) {
        Alliance alliance = alliances.get(allianceId);
        if (alliance == null) {
            return false;
        }

        // Already a member of this alliance: nothing to change
        if (allianceId.equals(playerToAlliance.get(playerUUID))) {
            return true;
        }

        // Let player leave any existing alliance first
        leaveAlliance(playerUUID);

        // Join new alliance
        alliance.addMember(playerUUID);
        // Set as Member
        alliance.setMemberRank(playerUUID, AllianceRank.MEMBER);
        // Leaving first may delete the old alliance or pass its leadership on before the index is
        // pointed at the new one. Any earlier rank the player had in the new alliance is
        // overwritten with MEMBER.
        playerToAlliance.put(playerUUID, allianceId);
        DiplomacyManager.markDirty();
        pushRankToWix(playerUUID, AllianceRank.MEMBER);
        return true;
    }

    public void leaveAlliance(UUID playerUUID) {
        // Removing from the index returns the old alliance id, so for a player in no alliance this
        // method does nothing.
        UUID allianceId = playerToAlliance.remove(playerUUID);
        if (allianceId != null) {
            Alliance alliance = alliances.get(allianceId);
            if (alliance != null) {
                alliance.removeMember(playerUUID);
                // The rank entry is dropped along with membership, so a later rejoin starts from
                // the default rank; budgets and withdrawal records are kept.
                alliance.memberRanks.remove(playerUUID);

                // If alliance becomes empty, delete it
                if (alliance.getMembers().isEmpty()) {
                    // An alliance left with no members is deleted outright, and its invitations
                    // are withdrawn so they cannot be accepted later.
                    alliances.remove(allianceId);
                    // Also remove any pending invitations for this alliance
                    cleanupInvitationsForAlliance(allianceId);
                } else {
                    // Transfer leadership if necessary
                    if (alliance.getLeader().equals(playerUUID)) {
                        Set<UUID> members = alliance.getMembers();
                        if (!members.isEmpty()) {
                            // The successor is whichever member the HashSet iterates first, which
                            // has no defined order; that player is made KING and the rank is
                            // pushed to the sync.
                            UUID newLeader = members.iterator().next();
                            alliance.setLeader(newLeader);
                            // New leader is King
                            alliance.setMemberRank(newLeader, AllianceRank.KING);
                            pushRankToWix(newLeader, AllianceRank.KING);
                        }
                    }
                }
                DiplomacyManager.markDirty();
            }
        }
    }

    private void cleanupInvitationsForAlliance(UUID deletedAllianceId) {
        // Removes every invitation that points at the deleted alliance, since several players may
        // have been invited to it.
        pendingInvitations.entrySet().removeIf(entry ->
                entry.getValue().equals(deletedAllianceId));
    }

    public Alliance getAlliance(UUID playerUUID) {
        UUID allianceId = playerToAlliance.get(playerUUID);
        // Returns null both for players in no alliance and when the index names an alliance that
        // is not loaded.
        return allianceId != null ? alliances.get(allianceId) : null;
    }

    public Alliance getAllianceById(UUID allianceId) {
        return alliances.get(allianceId);
    }

    public Collection<Alliance> getAllAlliances() {
        // This is the map's live values view, so alliances created or deleted later show up in it.
        return alliances.values();
    }

    public UUID getAllianceId(UUID playerUUID) {
        return playerToAlliance.get(playerUUID);
    }

    public boolean areAllied(UUID player1, UUID player2) {
        UUID alliance1 = playerToAlliance.get(player1);
        UUID alliance2 = playerToAlliance.get(player2);
        // Two players outside any alliance are not allied, since a null id never matches.
        return alliance1 != null && alliance1.equals(alliance2);
    }

    // Invited player -> Alliance ID
    private final Map<UUID, UUID> pendingInvitations = new HashMap<>();

    /**
     * Succeeds only when the inviter is in an alliance and holds a rank that can manage it (KING
     * or LANDSHERR). The invited player must be in no alliance and hold no invitation from any
     * alliance, so a player has at most one pending invitation.
     */
    public boolean invitePlayer(UUID inviterUUID, UUID invitedUUID) {
        UUID allianceId = playerToAlliance.get(inviterUUID);
        if (allianceId == null) return false;

        Alliance alliance = alliances.get(allianceId);
        if (alliance == null) return false;

        // Check ranked permissions
        if (!alliance.canManageAlliance(inviterUUID)) return false;

        // Check if player is already in an alliance
        if (playerToAlliance.containsKey(invitedUUID)) return false;

        // Check if already invited
        if (pendingInvitations.containsKey(invitedUUID)) return false;

        pendingInvitations.put(invitedUUID, allianceId);
        DiplomacyManager.markDirty();
        return true;
    }

    public boolean acceptInvitation(UUID playerUUID) {
        // The invitation is consumed before joining, so if the alliance has since been deleted the
        // call returns false and the invitation is gone either way.
        UUID allianceId = pendingInvitations.remove(playerUUID);
        if (allianceId == null) return false;

        return joinAlliance(playerUUID, allianceId);
    }

    public boolean declineInvitation(UUID playerUUID) {
        boolean removed = pendingInvitations.remove(playerUUID) != null;
        if (removed) {
            DiplomacyManager.markDirty();
        }
        return removed;
    }

    public UUID getPendingInvitation(UUID playerUUID) {
        return pendingInvitations.get(playerUUID);
    }

    public boolean hasPendingInvitation(UUID playerUUID) {
        return pendingInvitations.containsKey(playerUUID);
    }

    public boolean cancelInvitation(UUID invitedUUID, UUID cancellerUUID) {
        // The canceller must belong to the inviting alliance and hold a managing rank; the invited
        // player's own state is not checked.
        UUID allianceId = pendingInvitations.get(invitedUUID);
        if (allianceId == null) return false;

        UUID cancellerAlliance = playerToAlliance.get(cancellerUUID);
        if (!allianceId.equals(cancellerAlliance)) return false;

        Alliance alliance = alliances.get(allianceId);
        if (alliance == null || !alliance.canManageAlliance(cancellerUUID)) return false;

        pendingInvitations.remove(invitedUUID);
        DiplomacyManager.markDirty();
        return true;
    }

    /**
     * Alliances are written as a list. The player index and invitations are compounds keyed by
     * player UUID string, with the alliance id as the value.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        ListTag alliancesList = new ListTag();
        for (Alliance alliance : alliances.values()) {
            alliancesList.add(alliance.save());
        }
        tag.put("Alliances", alliancesList);

        CompoundTag playerMapping = new CompoundTag();
        for (Map.Entry<UUID, UUID> entry : playerToAlliance.entrySet()) {
            playerMapping.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("PlayerMapping", playerMapping);

        CompoundTag invitationsTag = new CompoundTag();
        for (Map.Entry<UUID, UUID> entry : pendingInvitations.entrySet()) {
            invitationsTag.putUUID(entry.getKey().toString(), entry.getValue());
        }
        tag.put("PendingInvitations", invitationsTag);

        return tag;
    }

    public void load(CompoundTag tag) {
        // Clear existing state before loading
        alliances.clear();
        playerToAlliance.clear();
        pendingInvitations.clear();

        // The player index is read from PlayerMapping as saved rather than rebuilt from the
        // alliances' member sets, so the two agree only if they were saved together.
        if (tag.contains("Alliances")) {
            ListTag alliancesList = tag.getList("Alliances", 10);
            for (int i = 0; i < alliancesList.size(); i++) {
                CompoundTag allianceTag = alliancesList.getCompound(i);
                Alliance alliance = Alliance.load(allianceTag);
                alliances.put(alliance.getId(), alliance);
            }
        }

        if (tag.contains("PlayerMapping")) {
            CompoundTag playerMapping = tag.getCompound("PlayerMapping");
            for (String key : playerMapping.getAllKeys()) {
                UUID playerUUID = UUID.fromString(key);
                UUID allianceId = playerMapping.getUUID(key);
                playerToAlliance.put(playerUUID, allianceId);
            }
        }

        if (tag.contains("PendingInvitations")) {
            CompoundTag invitationsTag = tag.getCompound("PendingInvitations");
            for (String key : invitationsTag.getAllKeys()) {
                UUID playerUUID = UUID.fromString(key);
                UUID allianceId = invitationsTag.getUUID(key);
                pendingInvitations.put(playerUUID, allianceId);
            }
        }
    }

    /**
     * Clears memory only and does not mark the data dirty.
     */
    public void reset() {
        alliances.clear();
        playerToAlliance.clear();
        pendingInvitations.clear();
    }

}
