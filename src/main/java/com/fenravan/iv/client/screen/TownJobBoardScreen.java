/*
 * Shows a job board overlay with three filtered job lists, a detail panel and, for owners, a
 * create form, and sends job actions to the server as JobBoardActionC2S packets. The constructor
 * copies the server's job rows. init computes the layout fields for the current screen size, then
 * rebuildWidgets builds either the tab view or the form according to viewMode. The whole widget
 * set is rebuilt on every tab, type or option change, so the form's choices live in fields rather
 * than in widgets. Rendering, clicking and scrolling each recompute the filtered list and share
 * scrollOffset, selectedJobIndex and the same row geometry.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.job.Job;
import com.fenravan.iv.net.c2s.job.JobBoardActionC2S;
import com.fenravan.iv.net.s2c.job.OpenJobBoardScreenS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Job board screen with scrollable list, tab navigation, and detail panel.
 * Layout is computed relative to the screen size.
 */
public class TownJobBoardScreen extends Screen {

    /**
     * Included in every packet this screen sends, to name the board block the action applies to.
     */
    private final BlockPos blockPos;
    /**
     * Only owners get the create button. The footer is 28 px tall for them and 6 px otherwise,
     * which moves contentBottom and so the bottom of both panels.
     */
    private final boolean isOwner;
    /**
     * Selects the header and create-button texts. When true and ownerName is non-empty, the name
     * is joined into the centered header instead of being drawn at the left.
     */
    private final boolean isAllianceBoard;
    private final UUID allianceId;
    /**
     * Must be non-null, because render calls isEmpty on it every frame.
     */
    private final String ownerName;
    /**
     * Private list of the server's rows. Tabs never index it directly: they go through
     * getFilteredJobs, so selectedJobIndex and scrollOffset are positions in the filtered list,
     * not in this one.
     */
    private List<OpenJobBoardScreenS2C.JobData> jobs;

    // Layout — recalculated on resize
    private int uiW, uiH, sx, sy;
    /**
     * listW and detailW split the inner width between the list and detail panels; the three
     * heights are fixed values set in recalcLayout.
     */
    private int listW, detailW, headerH, tabH, footerH;
    /**
     * Vertical bounds shared by both panels, the action buttons, mouseClicked and mouseScrolled,
     * so all of them agree on where rows sit.
     */
    private int contentTop, contentBottom;

    // Main view state
    private enum ViewMode { AVAILABLE, MY_POSTED, MY_ACTIVE, CREATE }
    /**
     * Chooses which widgets rebuildWidgets creates and which branch render draws; CREATE is
     * entered only through the owner's create button.
     */
    private ViewMode viewMode = ViewMode.AVAILABLE;
    /**
     * Index of the first filtered row drawn. Full rebuilds reset it to 0, and mouseScrolled keeps
     * it at or below the filtered size minus the visible row count.
     */
    private int scrollOffset = 0;
    /**
     * -1 means no selection. mouseClicked sets it to a filtered-list index; rebuildWidgets resets
     * it, so switching tabs or resizing drops the selection.
     */
    private int selectedJobIndex = -1;

    // Selected job type for creation (index into Job.JobType.values())
    private int selectedJobType = 0;

    // Create form fields
    private EditBox titleInput;
    private EditBox descriptionInput;
    private EditBox paymentInput;
    /**
     * Index into Job.PaymentType.values(), sent unchanged in the create packet and kept across
     * rebuilds.
     */
    private int selectedPaymentType = 0;
    /**
     * Index into Job.JobVisibility.values(), sent unchanged in the create packet and kept across
     * rebuilds.
     */
    private int selectedVisibility = 0;

    // Required items for TASK/DELIVERY
    private final List<String[]> createRequiredItems = new ArrayList<>();
    /**
     * The id and count boxes exist only for TASK and DELIVERY. The + button copies their text into
     * createRequiredItems as {id, count} pairs, and those pairs survive rebuilds while the boxes
     * do not.
     */
    private EditBox itemIdInput;
    private EditBox itemCountInput;

    // Chest for TASK/DELIVERY
    private boolean createHasChest = false;
    /**
     * Only meaningful while createHasChest is true; createJob sends zero coordinates otherwise.
     */
    private BlockPos createChestPos = BlockPos.ZERO;

    // For ATTACK type
    private EditBox targetCityInput;

    // For ASSASSINATION type
    private EditBox targetPlayerInput;
    // Kill count for ATTACK type
    private EditBox killCountInput;

    // Colors
    private static final int BG = 0xE0101020;
    private static final int PANEL = 0xFF1A1A2E;
    private static final int PANEL_LIGHT = 0xFF252540;
    private static final int HEADER = 0xFF16213E;
    private static final int ACCENT = 0xFFE94560;
    private static final int GOLD = 0xFFFFD700;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    private static final int ORANGE = 0xFFFFAA00;
    private static final int BLUE = 0xFF5555FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int DARK_GRAY = 0xFF666666;
    private static final int BORDER = 0xFF333344;

    /**
     * Gap in pixels around and between the panels; listW is computed from the width left after
     * three of these gaps.
     */
    private static final int PAD = 6;

    // ===== Constructor =====

    public TownJobBoardScreen(BlockPos blockPos, boolean isOwner, boolean isAllianceBoard,
                               UUID allianceId, String ownerName,
                               List<OpenJobBoardScreenS2C.JobData> jobs) {
        super(Component.translatable("screen.intelligentvillagers.town_job_board.title"));
        this.blockPos = blockPos;
        this.isOwner = isOwner;
        this.isAllianceBoard = isAllianceBoard;
        this.allianceId = allianceId;
        this.ownerName = ownerName;
        // Copies the list into a new ArrayList, so the caller's list is not held by the screen;
        // jobs must not be null.
        this.jobs = new ArrayList<>(jobs);
    }

    // ===== Layout =====

    @Override
    protected void init() {
        super.init();
        // Layout has to be computed first, because the widget builders read uiW, sy, contentTop
        // and itemH. init runs again on resize, so the layout follows the new size, but the
        // rebuild also clears the selection and scroll.
        recalcLayout();
        rebuildWidgets();
    }

    /**
     * Takes 85% of the width and 88% of the height, keeps a margin from the screen edge and never
     * goes below 240 by 180. For a 400x300 screen with an owner: uiW = max(240, min(380, 340)) =
     * 340, uiH = max(180, min(290, 264)) = 264, sx = 30, sy = 18, contentTop = 18 + 20 + 20 + 4 =
     * 62, contentBottom = 18 + 264 - 28 = 254.
     */
    private void recalcLayout() {
        // Responsive: use 85% of screen, clamp to reasonable min
        uiW = Math.max(240, Math.min(width - 20, (int) (width * 0.85)));
        uiH = Math.max(180, Math.min(height - 10, (int) (height * 0.88)));
        sx = (width - uiW) / 2;
        sy = (height - uiH) / 2;

        headerH = 20;
        tabH = 20;

        // Footer: conditional based on isOwner
        footerH = isOwner ? 28 : 6;

        contentTop = sy + headerH + tabH + 4;
        contentBottom = sy + uiH - footerH;

        // List gets 58%, detail gets the rest
        int contentInnerW = uiW - PAD * 3;
        // Three PAD gaps (left edge, between the panels, right edge) are taken off first. For uiW
        // 340: inner width 322, listW = (int) 186.76 = 186, detailW = 136.
        listW = (int) (contentInnerW * 0.58);
        detailW = contentInnerW - listW;

        // Item height scales with font
        itemH = Math.max(36, font.lineHeight * 4 + 8);
    }

    /**
     * Row height of the job list, set in recalcLayout: room for three text lines plus spacing, and
     * at least 36. With a line height of 9 it is 9 * 4 + 8 = 44. render, mouseClicked and
     * mouseScrolled all divide by it to find the visible rows.
     */
    private int itemH;

    @Override
    protected void rebuildWidgets() {
        // Every tab switch, form option and chest change comes through here. The whole widget set
        // is discarded and rebuilt from viewMode and the form's index, item and chest fields.
        clearWidgets();
        // Clears the selection and scroll on every full rebuild; mouseClicked calls clearWidgets
        // and initMainView directly so it can keep them.
        selectedJobIndex = -1;
        scrollOffset = 0;

        if (viewMode == ViewMode.CREATE) {
            initCreateForm();
        } else {
            initMainView();
        }
    }

    // ===== Main View (Tabs + List + Detail) =====

    private void initMainView() {
        // Tab buttons — anchored at top
        int tabY = sy + headerH + 1;
        int numTabs = 3;
        int tabGap = 3;
        // Three equal tabs across the panel width less PAD on each side and two 3 px gaps, capped
        // at 120. For uiW 340: (340 - 12 - 6) / 3 = 107. renderMainView repeats this math to place
        // the accent bar under the active tab.
        int tabW = Math.min(120, (uiW - PAD * 2 - tabGap * (numTabs - 1)) / numTabs);

        addTab(Component.translatable("screen.intelligentvillagers.town_job_board.tab_available").getString(), sx + PAD, tabY, tabW, ViewMode.AVAILABLE);
        addTab(Component.translatable("screen.intelligentvillagers.town_job_board.tab_my_posted").getString(), sx + PAD + tabW + tabGap, tabY, tabW, ViewMode.MY_POSTED);
        addTab(Component.translatable("screen.intelligentvillagers.town_job_board.tab_my_active").getString(), sx + PAD + (tabW + tabGap) * 2, tabY, tabW, ViewMode.MY_ACTIVE);

        // Create button (owners only) — anchored at bottom of footer
        if (isOwner) {
            // Label is the bold, green alliance or town create text; clicking switches to CREATE
            // and rebuilds into the form.
            String label = "§a§l" + Component.translatable(isAllianceBoard ? "screen.intelligentvillagers.town_job_board.create_alliance_job" : "screen.intelligentvillagers.town_job_board.create_job").getString();
            addRenderableWidget(Button.builder(Component.literal(label), btn -> {
                viewMode = ViewMode.CREATE;
                rebuildWidgets();
            }).bounds(sx + PAD, sy + uiH - footerH + 2, uiW - PAD * 2, footerH - 4).build());
        }

        // Close button
        addRenderableWidget(Button.builder(Component.literal("X"), btn -> onClose())
                .bounds(sx + uiW - PAD - 14, sy + 3, 14, 14).build());

        // Action buttons depend on selectedJobIndex, so they appear only after mouseClicked
        // rebuilds this view with a row selected.
        buildActionButtons();
    }

    private void addTab(String label, int x, int y, int w, ViewMode mode) {
        // The active tab gets an underline prefix, and renderMainView draws an accent bar beneath
        // it. Clicking a tab goes through rebuildWidgets, which clears selection and scroll for
        // the new list.
        boolean active = viewMode == mode;
        Component text = Component.literal((active ? "§n" : "") + label);
        addRenderableWidget(Button.builder(text, btn -> {
            viewMode = mode;
            rebuildWidgets();
        }).bounds(x, y, w, tabH - 2).build());
    }

    private void buildActionButtons() {
        // Returns without adding buttons when nothing is selected, when the index is past the end
        // of the filtered list, or when there is no client player whose UUID the job can be
        // compared with.
        if (selectedJobIndex < 0) return;
        List<OpenJobBoardScreenS2C.JobData> filtered = getFilteredJobs();
        if (selectedJobIndex >= filtered.size()) return;
        OpenJobBoardScreenS2C.JobData job = filtered.get(selectedJobIndex);

        Minecraft mc = Minecraft.getInstance();
        UUID playerId = mc.player != null ? mc.player.getUUID() : null;
        if (playerId == null) return;

        // Position buttons in detail panel area
        int detLeft = sx + PAD + listW + PAD;
        // Buttons go in the detail panel at most 110 px wide, 24 px above contentBottom;
        // renderJobDetails stops its text 30 px above the bottom, so the text stays clear of this
        // row.
        int btnW = Math.min(detailW - 8, 110);
        int btnX = detLeft + 4;
        int btnY = contentBottom - 24;

        // Accept is offered on open jobs the player did not post. Posters of open jobs get Cancel
        // instead (below), so at most one of the two appears.
        if (job.getStatusEnum() == Job.JobStatus.OPEN && !job.getPosterUUID().equals(playerId)) {
            addRenderableWidget(Button.builder(
                    Component.literal("§a").append(Component.translatable("screen.intelligentvillagers.town_job_board.accept")),
                    btn -> PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.ACCEPT, blockPos, job.jobId()))
            ).bounds(btnX, btnY, btnW, 20).build());
        }

        // Only the assigned worker of a job in progress may mark it done. For ATTACK and
        // ASSASSINATION the button is added only once currentKills reaches requiredKills, for
        // example 10 of 10.
        if (job.getStatusEnum() == Job.JobStatus.IN_PROGRESS && job.getWorkerUUID() != null && job.getWorkerUUID().equals(playerId)) {
            boolean canComplete = true;
            String btnLabel = "§a" + Component.translatable("screen.intelligentvillagers.town_job_board.mark_done").getString();

            if (job.getJobTypeEnum() == Job.JobType.ATTACK || job.getJobTypeEnum() == Job.JobType.ASSASSINATION) {
                canComplete = job.currentKills() >= job.requiredKills();
                if (!canComplete) {
                    btnLabel = "§c" + job.currentKills() + "/" + job.requiredKills() + " Kills";
                }
            }

            // A job with a chest and required items must pass VERIFY_CHEST first. Until the
            // server's row reports itemsVerified, only the verify button, one row higher, is
            // shown, and the done button is withheld.
            if (job.hasChestPos() && !job.requiredItemsData().isEmpty() && !job.itemsVerified()) {
                addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.town_job_board.verify_chest"),
                        btn -> PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.VERIFY_CHEST, blockPos, job.jobId()))
                ).bounds(btnX, btnY - 24, btnW, 20).build());
                canComplete = false;
            }

            if (canComplete) {
                addRenderableWidget(Button.builder(Component.literal(btnLabel),
                        btn -> PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.COMPLETE, blockPos, job.jobId()))
                ).bounds(btnX, btnY, btnW, 20).build());
            }
        }

        // After the worker reports completion, the poster sees two half-width buttons: confirm
        // sends CONFIRM_PAYMENT, and reject sends a dispute carrying a fixed translated reason.
        // halfW is at least 50; for detailW 136 it is (136 - 12) / 2 = 62.
        if (job.getStatusEnum() == Job.JobStatus.PAYMENT_PENDING && job.getPosterUUID().equals(playerId)) {
            int halfW = Math.max(50, (detailW - PAD * 2) / 2);
            addRenderableWidget(Button.builder(
                    Component.literal("§a").append(Component.translatable("screen.intelligentvillagers.town_job_board.confirm_payment")),
                    btn -> PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.CONFIRM_PAYMENT, blockPos, job.jobId()))
            ).bounds(btnX, btnY, halfW, 20).build());

            addRenderableWidget(Button.builder(
                    Component.literal("§c").append(Component.translatable("screen.intelligentvillagers.town_job_board.reject")),
                    btn -> PacketDistributor.sendToServer(JobBoardActionC2S.dispute(blockPos, job.jobId(), Component.translatable("screen.intelligentvillagers.town_job_board.poster_not_satisfied").getString()))
            ).bounds(btnX + halfW + 4, btnY, halfW, 20).build());
        }

        // Cancel sits to the right of the slot Accept would use, with its width capped at 70 and
        // at the room left in the detail panel.
        if (job.getStatusEnum() == Job.JobStatus.OPEN && job.getPosterUUID().equals(playerId)) {
            addRenderableWidget(Button.builder(
                    Component.literal("§c").append(Component.translatable("screen.intelligentvillagers.town_job_board.cancel")),
                    btn -> PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.CANCEL, blockPos, job.jobId()))
            ).bounds(btnX + btnW + 4, btnY, Math.min(70, detailW - btnW - PAD * 2), 20).build());
        }
    }

    /**
     * Builds a new list on each call. AVAILABLE keeps every OPEN job, the player's own included.
     * MY_POSTED keeps the player's posts in any status. MY_ACTIVE keeps jobs the player works that
     * are in progress or awaiting payment. Both personal tabs are empty without a client player,
     * and CREATE gets the unfiltered list.
     */
    private List<OpenJobBoardScreenS2C.JobData> getFilteredJobs() {
        Minecraft mc = Minecraft.getInstance();
        UUID playerId = mc.player != null ? mc.player.getUUID() : null;

        return switch (viewMode) {
            case AVAILABLE -> jobs.stream()
                    .filter(j -> j.getStatusEnum() == Job.JobStatus.OPEN)
                    .toList();
            case MY_POSTED -> jobs.stream()
                    .filter(j -> playerId != null && j.getPosterUUID().equals(playerId))
                    .toList();
            case MY_ACTIVE -> jobs.stream()
                    .filter(j -> playerId != null && j.getWorkerUUID() != null
                            && j.getWorkerUUID().equals(playerId))
                    .filter(j -> j.getStatusEnum() == Job.JobStatus.IN_PROGRESS
                            || j.getStatusEnum() == Job.JobStatus.PAYMENT_PENDING)
                    .toList();
            default -> jobs;
        };
    }

    // ===== Create Form View =====

    private void initCreateForm() {
        // Lays the form out top to bottom with a running fY. renderCreateForm walks the same steps
        // of labelH, btnH and fieldH to place its labels, so a row height changed here must change
        // there too.
        int margin = 10;
        int innerW = uiW - margin * 2;
        int fX = sx + margin;
        int rowH = font.lineHeight + 8;
        int fieldH = Math.max(14, font.lineHeight + 4);
        int btnH = Math.max(14, font.lineHeight + 2);
        int labelH = font.lineHeight + 2;

        // Start from contentTop
        int fY = contentTop + labelH + 4;

        // Back button — top right
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.town_job_board.back"), btn -> {
            // Leaving the form clears the item list but keeps the type, payment type, visibility
            // and chest choices for the next visit.
            viewMode = ViewMode.AVAILABLE;
            createRequiredItems.clear();
            rebuildWidgets();
        }).bounds(sx + uiW - margin - 70, sy + 3, 70, 14).build());

        // Job type selector
        fY += labelH; // skip label row
        int numTypes = Job.JobType.values().length;
        // Type buttons share the inner width less 3 px gaps, capped at 120. getTypeBadge's
        // exhaustive switch shows there are four types, so for innerW 320 each is (320 - 9) / 4 =
        // 77 px.
        int typeBtnW = Math.min(120, (innerW - (numTypes - 1) * 3) / numTypes);
        for (int i = 0; i < numTypes; i++) {
            final int idx = i;
            Job.JobType type = Job.JobType.values()[i];
            boolean sel = selectedJobType == i;
            String prefix = sel ? "§n§a" : "§7";
            addRenderableWidget(Button.builder(Component.literal(prefix + type.getDisplayName()), btn -> {
                // Choosing a type rebuilds the form, which recreates every edit box with its
                // starting text; only the index fields, the item list and the chest survive.
                selectedJobType = idx;
                rebuildWidgets();
            }).bounds(fX + i * (typeBtnW + 3), fY, typeBtnW, btnH).build());
        }
        fY += btnH + 4;

        // Title field
        fY += labelH;
        int titleW = Math.min(innerW, 280);
        titleInput = new EditBox(font, fX, fY, titleW, fieldH, Component.translatable("screen.intelligentvillagers.town_job_board.step_title"));
        titleInput.setMaxLength(50);
        titleInput.setHint(Component.translatable("screen.intelligentvillagers.town_job_board.title_hint"));
        addRenderableWidget(titleInput);
        fY += fieldH + 2;

        // Description field
        fY += labelH;
        int descW = Math.min(innerW, 500);
        descriptionInput = new EditBox(font, fX, fY, descW, fieldH, Component.translatable("screen.intelligentvillagers.town_job_board.description_label"));
        descriptionInput.setMaxLength(200);
        descriptionInput.setHint(Component.translatable("screen.intelligentvillagers.town_job_board.desc_hint"));
        addRenderableWidget(descriptionInput);
        fY += fieldH + 2;

        // Payment row
        fY += labelH;
        paymentInput = new EditBox(font, fX, fY, 70, fieldH, Component.translatable("screen.intelligentvillagers.town_job_board.step_payment"));
        paymentInput.setMaxLength(15);
        // Reset to 100 on every rebuild. The filter accepts only digits or an empty box, and 15
        // digits stay below Long.MAX_VALUE, so parsing in createJob fails only on an empty box.
        paymentInput.setValue("100");
        paymentInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        addRenderableWidget(paymentInput);

        // Payment type buttons start 84 px right of the form edge, past the 70 px amount box and
        // the V that renderCreateForm draws at 72.
        int payTypeBtnW = Math.min(85, (innerW - 90 - Job.PaymentType.values().length * 3) / Job.PaymentType.values().length);
        for (int i = 0; i < Job.PaymentType.values().length; i++) {
            final int idx = i;
            boolean sel = selectedPaymentType == i;
            String pref = sel ? "§a" : "§7";
            addRenderableWidget(Button.builder(Component.literal(pref + Job.PaymentType.values()[i].getDisplayName()), btn -> {
                selectedPaymentType = idx;
                rebuildWidgets();
            }).bounds(fX + 84 + i * (payTypeBtnW + 3), fY, payTypeBtnW, btnH).build());
        }
        fY += fieldH + 2;

        // Visibility row
        fY += labelH;
        // Visibility buttons split the inner width the same way as the type buttons, capped at 110
        // each.
        int visBtnW = Math.min(110, (innerW - Job.JobVisibility.values().length * 3) / Job.JobVisibility.values().length);
        for (int i = 0; i < Job.JobVisibility.values().length; i++) {
            final int idx = i;
            boolean sel = selectedVisibility == i;
            String pref = sel ? "§a" : "§7";
            addRenderableWidget(Button.builder(Component.literal(pref + Job.JobVisibility.values()[i].getDisplayName()), btn -> {
                selectedVisibility = idx;
                rebuildWidgets();
            }).bounds(fX + i * (visBtnW + 3), fY, visBtnW, btnH).build());
        }
        fY += btnH + 4;

        // Type-specific fields
        fY += labelH;
        // selectedJobType indexes JobType.values(); only the chosen type's extra inputs are
        // created in this rebuild.
        Job.JobType currentType = Job.JobType.values()[selectedJobType];

        if (currentType == Job.JobType.TASK || currentType == Job.JobType.DELIVERY) {
            initItemRequirements(fX, fY, innerW, fieldH, btnH);
        } else if (currentType == Job.JobType.ATTACK) {
            initAttackConditions(fX, fY, fieldH);
        } else if (currentType == Job.JobType.ASSASSINATION) {
            initAssassinationConditions(fX, fY, fieldH);
        }

        // Submit button at very bottom
        int submitW = Math.min(200, innerW);
        // Pinned 30 px above the panel bottom regardless of how far fY has advanced.
        addRenderableWidget(Button.builder(
                Component.literal("§a§l").append(Component.translatable("screen.intelligentvillagers.town_job_board.submit_job")),
                btn -> createJob()
        ).bounds(sx + (uiW - submitW) / 2, sy + uiH - 30, submitW, 22).build());
    }

    private void initItemRequirements(int fX, int fY, int innerW, int fieldH, int btnH) {
        int itemW = Math.min(160, innerW / 2);
        // Box up to 160 px wide, or half the inner width if that is smaller; the count box, + and
        // - buttons follow at fixed offsets to its right.
        itemIdInput = new EditBox(font, fX, fY, itemW, fieldH, Component.translatable("iv.ui.town_job_board.item"));
        itemIdInput.setMaxLength(60);
        itemIdInput.setHint(Component.translatable("screen.intelligentvillagers.town_job_board.item_hint"));
        addRenderableWidget(itemIdInput);

        itemCountInput = new EditBox(font, fX + itemW + 4, fY, 36, fieldH, Component.literal("#"));
        itemCountInput.setMaxLength(5);
        itemCountInput.setValue("1");
        // Digits only and at most 5 of them, so the count stays a plain non-negative number when
        // it is stored as text.
        itemCountInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        addRenderableWidget(itemCountInput);

        // Add item row
        addRenderableWidget(Button.builder(Component.literal("+"), btn -> {
            // A pair is added only when both boxes are non-empty after trimming. Duplicates are
            // kept, so the same id added twice is listed and sent twice. The rebuild then moves
            // the chest button down one line.
            String itemId = itemIdInput.getValue().trim();
            String countStr = itemCountInput.getValue().trim();
            if (!itemId.isEmpty() && !countStr.isEmpty()) {
                createRequiredItems.add(new String[]{itemId, countStr});
                itemIdInput.setValue("");
                itemCountInput.setValue("1");
                rebuildWidgets();
            }
        }).bounds(fX + itemW + 44, fY, 18, btnH).build());

        // Remove last item button
        if (!createRequiredItems.isEmpty()) {
            // The - button exists only while the list has entries, and removes the most recently
            // added pair.
            addRenderableWidget(Button.builder(Component.literal("-"), btn -> {
                if (!createRequiredItems.isEmpty()) {
                    createRequiredItems.remove(createRequiredItems.size() - 1);
                    rebuildWidgets();
                }
            }).bounds(fX + itemW + 66, fY, 18, btnH).build());
        }

        // Chest position
        int chestY = fY + (font.lineHeight + 6) * (1 + createRequiredItems.size()) + 4;
        // Keep chest widget within content area
        chestY = Math.min(chestY, sy + uiH - 58);
        // The chest row starts one line per listed item below the inputs. With a line height of 9
        // and two items it sits at fY + 15 * 3 + 4 = fY + 49. It is then clamped to sy + uiH - 58,
        // so it stays above the submit button.
        addRenderableWidget(Button.builder(
                createHasChest
                        ? Component.literal("§a").append(Component.translatable("screen.intelligentvillagers.town_job_board.chest_set", createChestPos.toShortString()))
                        : Component.translatable("screen.intelligentvillagers.town_job_board.chest_set_look"),
                btn -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Reads the client's current crosshair hit. When that hit is a BlockHitResult,
                    // its position becomes the chest; otherwise the click changes nothing.
                    if (mc.player != null && mc.hitResult instanceof BlockHitResult blockHit) {
                        createChestPos = blockHit.getBlockPos();
                        createHasChest = true;
                        rebuildWidgets();
                    }
                }
        ).bounds(fX, chestY, Math.min(220, innerW), btnH).build());

        if (createHasChest) {
            // X only clears the flag; createChestPos keeps its old value but is not sent while the
            // flag is false.
            addRenderableWidget(Button.builder(Component.literal("§cX"), btn -> {
                createHasChest = false;
                rebuildWidgets();
            }).bounds(fX + Math.min(224, innerW), chestY, 18, btnH).build());
        }
    }

    private void initAttackConditions(int fX, int fY, int fieldH) {
        // The label uses an empty argument because the same translation key takes the city name
        // when renderJobDetails shows it.
        targetCityInput = new EditBox(font, fX, fY, Math.min(180, uiW / 3), fieldH, Component.translatable("screen.intelligentvillagers.town_job_board.target_city", ""));
        targetCityInput.setMaxLength(50);
        targetCityInput.setHint(Component.translatable("screen.intelligentvillagers.town_job_board.city_hint"));
        addRenderableWidget(targetCityInput);

        killCountInput = new EditBox(font, fX + targetCityInput.getWidth() + 6, fY, 50, fieldH, Component.translatable("iv.ui.town_job_board.kills"));
        killCountInput.setMaxLength(5);
        // Defaults to 10 kills on each rebuild; the digit filter and 5-character limit keep
        // Integer.parseInt in createJob within range.
        killCountInput.setValue("10");
        killCountInput.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
        addRenderableWidget(killCountInput);
    }

    private void initAssassinationConditions(int fX, int fY, int fieldH) {
        targetPlayerInput = new EditBox(font, fX, fY, Math.min(180, uiW / 3), fieldH, Component.translatable("screen.intelligentvillagers.town_job_board.target_player", ""));
        // Limited to 16 characters for the target player name.
        targetPlayerInput.setMaxLength(16);
        targetPlayerInput.setHint(Component.translatable("screen.intelligentvillagers.town_job_board.player_hint"));
        addRenderableWidget(targetPlayerInput);
    }

    // ===== Render =====

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws from back to front: a full-screen dim, the panel, the header, then the view body, and
     * finally super.render so the widgets land on top of the panels.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent dark overlay
        g.fill(0, 0, width, height, 0xC0101010);

        // ===== Main panel =====
        g.fill(sx, sy, sx + uiW, sy + uiH, BG);
        drawBorder(g, sx, sy, sx + uiW, sy + uiH, BORDER);

        // ===== Header =====
        g.fill(sx, sy, sx + uiW, sy + headerH, HEADER);
        drawBorder(g, sx, sy, sx + uiW, sy + headerH, BORDER);

        String headerText = Component.translatable(isAllianceBoard ? "screen.intelligentvillagers.town_job_board.alliance_header" : "screen.intelligentvillagers.town_job_board.town_header").getString();
        // Alliance boards put the owner name in the centered header; otherwise the name, if any,
        // is drawn at the left of the header.
        if (isAllianceBoard && !ownerName.isEmpty()) {
            g.drawCenteredString(font, headerText + " - " + ownerName, sx + uiW / 2, sy + (headerH - font.lineHeight) / 2, GOLD);
        } else {
            g.drawCenteredString(font, headerText, sx + uiW / 2, sy + (headerH - font.lineHeight) / 2, GOLD);
            if (!ownerName.isEmpty()) {
                g.drawString(font, ownerName, sx + PAD, sy + (headerH - font.lineHeight) / 2, GRAY, false);
            }
        }

        if (viewMode == ViewMode.CREATE) {
            renderCreateForm(g, mouseX, mouseY);
        } else {
            renderMainView(g, mouseX, mouseY);
        }

        super.render(g, mouseX, mouseY, partialTick);
    }

    private void renderMainView(GuiGraphics g, int mouseX, int mouseY) {
        // Recomputed each frame, so the counts, rows and detail panel follow the current tab.
        List<OpenJobBoardScreenS2C.JobData> filteredJobs = getFilteredJobs();

        // Tab geometry
        int tabY = sy + headerH + 1;
        int numTabs = 3;
        int tabGap = 3;
        int tabW = Math.min(120, (uiW - PAD * 2 - tabGap * (numTabs - 1)) / numTabs);

        // Active tab indicator
        int activeIdx = switch (viewMode) {
            case AVAILABLE -> 0;
            case MY_POSTED -> 1;
            case MY_ACTIVE -> 2;
            default -> -1;
        };
        // No bar is drawn in CREATE, the only mode that maps to -1.
        if (activeIdx >= 0) {
            int tx = sx + PAD + activeIdx * (tabW + tabGap);
            g.fill(tx, tabY + tabH - 2, tx + tabW, tabY + tabH, ACCENT);
        }

        // ===== Job list panel =====
        int lx = sx + PAD;
        int ly = contentTop;
        int lx2 = lx + listW;
        int ly2 = contentBottom;

        g.fill(lx, ly, lx2, ly2, PANEL);
        drawBorder(g, lx, ly, lx2, ly2, BORDER);

        // List header — count
        String countLabel = switch (viewMode) {
            case AVAILABLE -> Component.translatable("screen.intelligentvillagers.town_job_board.available_count", filteredJobs.size()).getString();
            case MY_POSTED -> Component.translatable("screen.intelligentvillagers.town_job_board.posted_count", filteredJobs.size()).getString();
            case MY_ACTIVE -> Component.translatable("screen.intelligentvillagers.town_job_board.active_count", filteredJobs.size()).getString();
            default -> Component.translatable("screen.intelligentvillagers.town_job_board.jobs").getString();
        };
        g.drawString(font, countLabel, lx + 4, ly + 3, GRAY, false);

        int itemsTop = ly + font.lineHeight + 6;
        // Whole rows that fit below the count label, at least 1. With contentTop 62, contentBottom
        // 254 and itemH 44: itemsTop = 77, and (254 - 77 - 2) / 44 = 3 rows.
        int visibleCount = Math.max(1, (ly2 - itemsTop - 2) / itemH);

        if (filteredJobs.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.town_job_board.no_jobs").getString(),
                    (lx + lx2) / 2, ly + (ly2 - ly) / 2, DARK_GRAY);
        } else {
            // Draw job entries
            int scrollBarW = 4;
            // Rows are narrowed by the scrollbar width plus 2 px only when the list overflows the
            // visible rows.
            int entryRight = lx2 - PAD / 2 - (filteredJobs.size() > visibleCount ? scrollBarW + 2 : 0);
            int y = itemsTop;
            // Draws at most visibleCount rows starting at scrollOffset, each itemH tall with a 2
            // px gap below it.
            for (int i = scrollOffset; i < filteredJobs.size() && i < scrollOffset + visibleCount; i++) {
                OpenJobBoardScreenS2C.JobData job = filteredJobs.get(i);
                boolean isSel = (i == selectedJobIndex);
                boolean isHov = mouseX >= lx + PAD / 2 && mouseX <= entryRight
                        && mouseY >= y && mouseY <= y + itemH - 2;

                // Row background
                int bg = isSel ? 0xFF003300 : (isHov ? 0xFF252550 : PANEL_LIGHT);
                g.fill(lx + PAD / 2, y, entryRight, y + itemH - 2, bg);

                // Left color bar for selected
                if (isSel) {
                    g.fill(lx + PAD / 2, y, lx + PAD / 2 + 2, y + itemH - 2, ACCENT);
                }

                // Type badge + title
                int tx = lx + PAD + 2;
                int lineY = y + 2;
                String badge = getTypeBadge(job.getJobTypeEnum());
                g.drawString(font, badge, tx, lineY, getTypeColor(job.getJobTypeEnum()), false);

                // Title
                String title = job.title();
                // Room for the title is the row width less the badge, the status text and 8 px of
                // spacing.
                int maxTitleW = entryRight - tx - font.width(badge) - 8 - font.width(job.getStatusEnum().getDisplayName());
                if (font.width(title) > maxTitleW) {
                    // Drops one character at a time until the text plus an ellipsis fits, stopping
                    // at three characters. For example, a 40-character title in a row with room
                    // for 25 keeps shrinking until title plus "..." measures within the limit.
                    while (title.length() > 3 && font.width(title + "...") > maxTitleW)
                        title = title.substring(0, title.length() - 1);
                    title = title + "...";
                }
                g.drawString(font, title, tx + font.width(badge) + 4, lineY, WHITE, false);

                // Status on right
                g.drawString(font, job.getStatusEnum().getDisplayName(),
                        entryRight - 4 - font.width(job.getStatusEnum().getDisplayName()), lineY, getStatusColor(job.getStatusEnum()), false);

                // Second line: payment + poster
                lineY += font.lineHeight + 1;
                g.drawString(font, "§a" + formatAmount(job.payment()) + "V " + job.getPaymentTypeEnum().getDisplayName(),
                        tx, lineY, GREEN, false);

                if (!job.posterName().isEmpty()) {
                    String from = Component.translatable("screen.intelligentvillagers.town_job_board.from", job.posterName()).getString();
                    // Right-aligned, but kept at least 90 px from the row's text start so it
                    // begins after the payment text.
                    int fromX = Math.max(tx + 90, entryRight - 4 - font.width(from));
                    g.drawString(font, from, fromX, lineY, GRAY, false);
                }

                // Third line: special info
                lineY += font.lineHeight + 1;
                // In-progress jobs with a progress string show that in orange; every other row
                // shows the description, trimmed the same way as the title.
                if (job.getStatusEnum() == Job.JobStatus.IN_PROGRESS && !job.progressString().isEmpty()) {
                    g.drawString(font, job.progressString(), tx, lineY, ORANGE, false);
                } else {
                    String desc = job.description();
                    int maxDescW = entryRight - tx - 4;
                    if (font.width(desc) > maxDescW) {
                        while (desc.length() > 3 && font.width(desc + "...") > maxDescW)
                            desc = desc.substring(0, desc.length() - 1);
                        desc = desc + "...";
                    }
                    g.drawString(font, desc, tx, lineY, DARK_GRAY, false);
                }

                y += itemH;
            }

            // Scroll indicator
            if (filteredJobs.size() > visibleCount) {
                int trackX = lx2 - PAD / 2 - scrollBarW;
                int trackTop = itemsTop;
                int trackH = ly2 - 2 - trackTop;
                g.fill(trackX, trackTop, trackX + scrollBarW, trackTop + trackH, 0xFF222233);
                // The thumb is proportional to the visible share, at least 8 px. With trackH 175,
                // 3 visible rows and 10 jobs: thumbH = 52, maxSc = 7, and at scrollOffset 7 thumbY
                // = trackTop + 123, so the thumb ends at the track's end.
                int thumbH = Math.max(8, trackH * visibleCount / filteredJobs.size());
                int maxSc = Math.max(1, filteredJobs.size() - visibleCount);
                int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxSc;
                g.fill(trackX, thumbY, trackX + scrollBarW, thumbY + thumbH, ACCENT);
            }
        }

        // ===== Detail panel =====
        int dx = lx2 + PAD;
        int dy = contentTop;
        int dx2 = sx + uiW - PAD;
        int dy2 = contentBottom;

        g.fill(dx, dy, dx2, dy2, PANEL);
        drawBorder(g, dx, dy, dx2, dy2, BORDER);

        if (selectedJobIndex >= 0 && selectedJobIndex < filteredJobs.size()) {
            OpenJobBoardScreenS2C.JobData job = filteredJobs.get(selectedJobIndex);
            // The height passed is the panel height less 30, which keeps the text above the strip
            // where buildActionButtons places its row.
            renderJobDetails(g, job, dx + PAD, dy + 4, dx2 - dx - PAD * 2, dy2 - dy - 30);
        } else {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.town_job_board.select_job").getString(),
                    (dx + dx2) / 2, dy + (dy2 - dy) / 3, DARK_GRAY);
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.town_job_board.select_job_details").getString(),
                    (dx + dx2) / 2, dy + (dy2 - dy) / 3 + font.lineHeight + 2, DARK_GRAY);
        }
    }

    /**
     * Writes lines downward from y. Before each optional block it compares y - startY with maxH,
     * so text stops above the button strip. The description needs room for three more lines, the
     * item list two, and the chest, combat and payment notices one.
     */
    private void renderJobDetails(GuiGraphics g, OpenJobBoardScreenS2C.JobData job, int x, int y, int maxW, int maxH) {
        int startY = y;
        int lh = font.lineHeight + 2;

        // Title - gold bold
        g.drawString(font, "§l" + job.title(), x, y, GOLD, false);
        y += lh + 2;

        // Type and status
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.type_label", job.getJobTypeEnum().getDisplayName()).getString(), x, y, getTypeColor(job.getJobTypeEnum()), false);
        y += lh;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.status_label", job.getStatusEnum().getDisplayName()).getString(), x, y, getStatusColor(job.getStatusEnum()), false);
        y += lh;

        // Payment
        String payStr = Component.translatable("screen.intelligentvillagers.town_job_board.payment_label", formatAmount(job.payment())).getString();
        g.drawString(font, payStr + " (" + job.getPaymentTypeEnum().getDisplayName() + ")", x, y, GREEN, false);
        y += lh;

        // Participants
        if (!job.posterName().isEmpty()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.poster_label", job.posterName()).getString(), x, y, WHITE, false);
            y += lh;
        }
        if (!job.workerName().isEmpty()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.worker_label", job.workerName()).getString(), x, y, WHITE, false);
            y += lh;
        }
        y += 3;

        // Description
        if (y - startY < maxH - lh * 3) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.description_label").getString(), x, y, GRAY, false);
            y += lh;
            // wrapText returns at most five lines, and the loop also stops once only two lines of
            // room remain.
            List<String> lines = wrapText(job.description(), maxW);
            for (String line : lines) {
                if (y - startY >= maxH - lh * 2) break;
                g.drawString(font, line, x, y, WHITE, false);
                y += lh - 1;
            }
            y += 2;
        }

        // Required items
        List<String[]> items = job.getRequiredItemsList();
        if (!items.isEmpty() && y - startY < maxH - lh * 2) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.required_items").getString(), x, y, ORANGE, false);
            y += lh;
            for (String[] item : items) {
                if (y - startY >= maxH - lh) break;
                // Shows the part of the id after the first colon with underscores as spaces, so
                // minecraft:oak_log is shown as oak log; ids without a colon are shown as given.
                String name = item[0].contains(":") ? item[0].split(":", -1)[1].replace("_", " ") : item[0];
                g.drawString(font, "  \u2022 " + item[1] + "x " + name, x, y, WHITE, false);
                y += lh - 1;
            }
        }

        // Chest info
        if (job.hasChestPos() && y - startY < maxH - lh) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.chest_label", job.chestX(), job.chestY(), job.chestZ()).getString(), x, y, GRAY, false);
            y += lh;
            g.drawString(font, job.itemsVerified() ? "§a" + Component.translatable("screen.intelligentvillagers.town_job_board.items_verified").getString() : "§c" + Component.translatable("screen.intelligentvillagers.town_job_board.items_pending").getString(), x, y, WHITE, false);
            y += lh;
        }

        // Combat conditions
        if (job.getJobTypeEnum() == Job.JobType.ATTACK && y - startY < maxH - lh) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.target_city", job.targetCityName()).getString(), x, y, RED, false);
            y += lh;
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.kills_progress", job.currentKills(), job.requiredKills()).getString(), x, y, job.currentKills() >= job.requiredKills() ? GREEN : ORANGE, false);
        } else if (job.getJobTypeEnum() == Job.JobType.ASSASSINATION && y - startY < maxH - lh) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.target_player", job.targetPlayerName()).getString(), x, y, RED, false);
            y += lh;
            // A bounty counts as done at one kill, unlike ATTACK, which compares against
            // requiredKills.
            g.drawString(font, job.currentKills() >= 1 ? "§a" + Component.translatable("screen.intelligentvillagers.town_job_board.target_eliminated").getString() : "§c" + Component.translatable("screen.intelligentvillagers.town_job_board.target_alive").getString(),
                    x, y, WHITE, false);
        }

        // Payment pending notice
        if (job.getStatusEnum() == Job.JobStatus.PAYMENT_PENDING && y - startY < maxH - lh) {
            y += 3;
            g.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.town_job_board.awaiting_confirm").getString(), x, y, ORANGE, false);
        }
    }

    /**
     * Draws only the labels for the widgets initCreateForm built, stepping fY by the same row
     * heights so each label sits just above its widget.
     */
    private void renderCreateForm(GuiGraphics g, int mouseX, int mouseY) {
        int fX = sx + PAD + 4;
        int labelH = font.lineHeight + 2;
        int fieldH = Math.max(14, font.lineHeight + 4);
        int btnH = Math.max(14, font.lineHeight + 2);
        int fY = contentTop;

        // Section title
        g.drawString(font, "§l§e" + Component.translatable("screen.intelligentvillagers.town_job_board.create_header").getString(), fX, fY, GOLD, false);
        fY += labelH + 4;

        // Type
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.step_type").getString(), fX, fY, GRAY, false);
        fY += labelH;
        fY += btnH + 4;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.step_title").getString(), fX, fY, GRAY, false);
        fY += labelH;
        fY += fieldH + 2;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.description_label").getString(), fX, fY, GRAY, false);
        fY += labelH;
        fY += fieldH + 2;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.step_payment").getString(), fX, fY, GRAY, false);
        g.drawString(font, "§aV", fX + 72, fY, GREEN, false);
        fY += labelH;
        fY += fieldH + 2;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.visibility").getString(), fX, fY, GRAY, false);
        fY += labelH;
        fY += btnH + 4;

        Job.JobType currentType = Job.JobType.values()[selectedJobType];
        g.drawString(font, Component.translatable("screen.intelligentvillagers.town_job_board.step_conditions", currentType.getDisplayName()).getString(), fX, fY, GRAY, false);
        fY += labelH;
        // The chosen type's description goes in the right half, on the same row as the
        // type-specific inputs.
        g.drawString(font, "§8" + currentType.getDescription(), sx + uiW / 2, fY, DARK_GRAY, false);

        // Item list preview
        if ((currentType == Job.JobType.TASK || currentType == Job.JobType.DELIVERY) && !createRequiredItems.isEmpty()) {
            // The preview lists the pending items in the right column and stops 36 px above the
            // panel bottom, so it ends before the submit button at sy + uiH - 30.
            int rightCol = sx + uiW / 2 + 20;
            int itemY = fY;
            for (int i = 0; i < createRequiredItems.size(); i++) {
                if (itemY + font.lineHeight > sy + uiH - 36) break;
                String[] item = createRequiredItems.get(i);
                String name = item[0].contains(":") ? item[0].split(":", -1)[1].replace("_", " ") : item[0];
                g.drawString(font, "  \u2022 " + item[1] + "x " + name, rightCol, itemY, WHITE, false);
                itemY += font.lineHeight + 1;
            }
        }
    }

    // ===== Actions =====

    private void createJob() {
        // Reads the form and returns without sending when the title is blank or the amount is
        // empty or zero. Otherwise it sends one CREATE packet and goes back to the Available tab.
        String title = titleInput != null ? titleInput.getValue().trim() : "";
        String desc = descriptionInput != null ? descriptionInput.getValue().trim() : "";
        long payment;
        try { payment = Long.parseLong(paymentInput != null ? paymentInput.getValue().trim() : "0"); }
        catch (NumberFormatException e) { return; }
        if (title.isEmpty() || payment <= 0) return;

        // Pairs are joined as id:count separated by semicolons, for example minecraft:oak_log with
        // count 3 and minecraft:stone with 2 become minecraft:oak_log:3;minecraft:stone:2.
        StringBuilder itemsData = new StringBuilder();
        for (String[] item : createRequiredItems) {
            if (itemsData.length() > 0) itemsData.append(";");
            itemsData.append(item[0]).append(":").append(item[1]);
        }
        String targetCity = targetCityInput != null ? targetCityInput.getValue().trim() : "";
        String targetPlayer = targetPlayerInput != null ? targetPlayerInput.getValue().trim() : "";
        // Kills default to 0 when the box was never created or is empty.
        int kills = 0;
        if (killCountInput != null && !killCountInput.getValue().isEmpty()) {
            try { kills = Integer.parseInt(killCountInput.getValue().trim()); } catch (NumberFormatException ignored) {}
        }

        // A new job is sent with an empty job id and an empty reason, and with zero chest
        // coordinates when no chest is set.
        PacketDistributor.sendToServer(new JobBoardActionC2S(
                JobBoardActionC2S.Action.CREATE, blockPos, "", title, desc,
                payment, selectedPaymentType, selectedVisibility, "",
                selectedJobType, itemsData.toString(),
                createHasChest, createHasChest ? createChestPos.getX() : 0,
                createHasChest ? createChestPos.getY() : 0, createHasChest ? createChestPos.getZ() : 0,
                targetCity, targetPlayer, kills
        ));

        // The form state is reset right after sending, without waiting for a server reply.
        createRequiredItems.clear();
        createHasChest = false;
        viewMode = ViewMode.AVAILABLE;
        rebuildWidgets();
    }

    // ===== Helpers =====

    private void drawBorder(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Four one-pixel fills along the inner edges, so the border stays inside the x1..x2 by
        // y1..y2 rectangle rather than around it.
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * A switch expression without a default, so it covers every JobType constant, and adding a
     * type requires a case here and in getTypeColor.
     */
    private String getTypeBadge(Job.JobType type) {
        return switch (type) {
            case TASK -> Component.translatable("screen.intelligentvillagers.town_job_board.badge_task").getString();
            case DELIVERY -> Component.translatable("screen.intelligentvillagers.town_job_board.badge_delivery").getString();
            case ATTACK -> Component.translatable("screen.intelligentvillagers.town_job_board.badge_attack").getString();
            case ASSASSINATION -> Component.translatable("screen.intelligentvillagers.town_job_board.badge_bounty").getString();
        };
    }

    private int getTypeColor(Job.JobType type) {
        return switch (type) {
            case TASK -> 0xFF55AAFF;
            case DELIVERY -> GREEN;
            case ATTACK -> RED;
            case ASSASSINATION -> 0xFFFF55FF;
        };
    }

    /**
     * Covers every JobStatus constant; each status is drawn in the list and detail panel in the
     * color returned here.
     */
    private int getStatusColor(Job.JobStatus status) {
        return switch (status) {
            case OPEN -> GREEN;
            case IN_PROGRESS -> ORANGE;
            case COMPLETED -> BLUE;
            case PAYMENT_PENDING -> 0xFFAAAA00;
            case DISPUTED -> RED;
            case CANCELLED -> DARK_GRAY;
        };
    }

    /**
     * Uses one decimal in the default locale: 999 stays 999, 1500 becomes 1.5K, and 2500000
     * becomes 2.5M.
     */
    private String formatAmount(long amount) {
        if (amount >= 1_000_000) return String.format("%.1fM", amount / 1_000_000.0);
        if (amount >= 1000) return String.format("%.1fK", amount / 1000.0);
        return String.valueOf(amount);
    }

    /**
     * Greedy word wrap on single spaces: each word joins the current line unless the line would
     * exceed maxWidth. Null or empty text gives an empty list.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            // The first word of a line is always taken, so a single word wider than maxWidth gets
            // its own line unbroken.
            if (font.width(current + " " + word) > maxWidth && current.length() > 0) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                if (current.length() > 0) current.append(" ");
                current.append(word);
            }
        }
        if (current.length() > 0) lines.add(current.toString());
        // Keeps only the first five lines, which is the most renderJobDetails can receive.
        if (lines.size() > 5) lines = lines.subList(0, 5);
        return lines;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks outside the create form are tested against the rows, using the same
        // itemsTop, visibleCount and itemH as renderMainView.
        if (button == 0 && viewMode != ViewMode.CREATE) {
            List<OpenJobBoardScreenS2C.JobData> filtered = getFilteredJobs();
            int lx = sx + PAD;
            int lx2 = lx + listW;
            int itemsTop = contentTop + font.lineHeight + 6;
            int visibleCount = Math.max(1, (contentBottom - itemsTop - 2) / itemH);
            int y = itemsTop;
            for (int i = scrollOffset; i < filtered.size() && i < scrollOffset + visibleCount; i++) {
                // The hit area spans the full list width less PAD / 2 on each side and excludes
                // the 2 px gap under each row.
                if (mouseX >= lx + PAD / 2 && mouseX <= lx2 - PAD / 2 && mouseY >= y && mouseY <= y + itemH - 2) {
                    selectedJobIndex = i;
                    // Rebuild only the widgets so the selection and scroll position survive
                    clearWidgets();
                    initMainView();
                    return true;
                }
                y += itemH;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves one row per notch. Scrolling down stops once the last job is visible, so a list
        // shorter than visibleCount does not scroll. Always reports the event as handled.
        List<OpenJobBoardScreenS2C.JobData> filtered = getFilteredJobs();
        int itemsTop = contentTop + font.lineHeight + 6;
        int visibleCount = Math.max(1, (contentBottom - itemsTop - 2) / itemH);
        if (scrollY > 0 && scrollOffset > 0) scrollOffset--;
        else if (scrollY < 0 && scrollOffset < filtered.size() - visibleCount) scrollOffset++;
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the board is open.
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an edit box has focus, every key is consumed here, so screen-level key handling in
        // super.keyPressed is not reached.
        EditBox focused = getFocusedEditBox();
        if (focused != null) {
            // Key code 256 only drops the box's focus, after which keys reach super.keyPressed
            // again.
            if (keyCode == 256) { focused.setFocused(false); return true; }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = getFocusedEditBox();
        if (focused != null) {
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Checks the fields in a fixed order and returns the first focused one; the fields keep the
     * boxes from the most recent form build.
     */
    private EditBox getFocusedEditBox() {
        if (titleInput != null && titleInput.isFocused()) return titleInput;
        if (descriptionInput != null && descriptionInput.isFocused()) return descriptionInput;
        if (paymentInput != null && paymentInput.isFocused()) return paymentInput;
        if (itemIdInput != null && itemIdInput.isFocused()) return itemIdInput;
        if (itemCountInput != null && itemCountInput.isFocused()) return itemCountInput;
        if (targetCityInput != null && targetCityInput.isFocused()) return targetCityInput;
        if (targetPlayerInput != null && targetPlayerInput.isFocused()) return targetPlayerInput;
        if (killCountInput != null && killCountInput.isFocused()) return killCountInput;
        return null;
    }
}
