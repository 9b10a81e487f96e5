/*
 * Client screen on which a player composes a sentence for one court case and sends it to the
 * server. The sentence can be any mix of prison days, a fine and an execution. The constructor
 * normalises the allowed prison and fine ranges and records the revision of the current hearing.
 * init() rebuilds every widget from the selection fields each time a toggle or radio button
 * changes, keeping the text already typed. renderContent draws labels and a live preview from
 * those same fields. issueSentence parses and clamps the typed values, checks that the hearing is
 * still the same one and still open to a decision, then sends IssueSentenceC2S and closes.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.court.CourtHearingClient;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.net.c2s.court.IssueSentenceC2S;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * SentencingScreen
 * Interface de prononcé de peine
 * Permet de choisir peine de prison, amende et/ou exécution
 * Contraint la peine aux limites du paragraphe applicable
 */
public class SentencingScreen extends UniversalServiceScreen {
    /**
     * Case this sentence belongs to; issueSentence compares it against the live hearing before
     * anything is sent.
     */
    private final UUID caseId;
    /**
     * Hearing revision seen when the screen opened, or -1 if no hearing for this case was current
     * then. A send only happens while the live hearing still reports this same revision, so a
     * hearing that changed meanwhile blocks the sentence.
     */
    private final long hearingRevision;
    private final String defendantName;
    private final UUID defendantId;
    private final UUID plaintiffId;
    private final String plaintiffName;
    private final String caseType;
    /**
     * Chooses the alliance prison label over the city one, and is sent with the sentence.
     */
    private final boolean isAllianceCase;

    // Paragraph constraints
    private final boolean paragraphAllowsPrison;
    /**
     * Prison range after constructor normalisation: min is at least 0 and max is at least min.
     */
    private final int minPrisonDays;
    private final int maxPrisonDays;
    private final boolean paragraphAllowsFine;
    /**
     * Fine range, normalised the same way as the prison range.
     */
    private final long minFine;
    private final long maxFine;
    private final boolean paragraphAllowsDeath;

    // Sentence components selection
    private boolean selectedPrison = false;
    /**
     * Selection flags drive both which option rows init() builds and which parts are sent; init()
     * forces a flag back to false when the paragraph forbids that penalty.
     */
    private boolean selectedFine = false;
    private boolean selectedDeath = false;

    /**
     * Last stepped or clamped day count; the preview reads this, not the raw text in
     * prisonDaysField.
     */
    private int prisonDays;
    private long fineAmount;
    /**
     * Defaults to the plaintiff; changed only by the two recipient radio buttons.
     */
    private Sentence.FineRecipient fineRecipient = Sentence.FineRecipient.PLAINTIFF;
    private boolean isPublicExecution = true;
    private Sentence.ExecutionMethod executionMethod = Sentence.ExecutionMethod.HACKBLOCK;

    /**
     * Kept across init() calls even after clearWidgets(), so their text can be copied into the
     * rebuilt boxes.
     */
    private EditBox prisonDaysField;
    private EditBox fineAmountField;
    private EditBox reasonField;

    /**
     * Colours, flag and symbol passed to the parent screen for this screen's look.
     */
    private static final ScreenTheme SENTENCING_THEME = new ScreenTheme(
        0xF0100810,
        0xF0181020,
        0xFF4444,
        0xCC0000,
        0xFFAAAA,
        0xAAAAAA,
        true,
        "☠",
        "",
        ""
    );

    public SentencingScreen(BlockPos villagerPos, UUID caseId, String defendantName, UUID defendantId,
                            UUID plaintiffId, String plaintiffName, String caseType, boolean isAllianceCase) {
        // Convenience form with default limits: prison 1–365 days, fine 0–1,000,000, no death
        // penalty.
        this(villagerPos, caseId, defendantName, defendantId, plaintiffId, plaintiffName, caseType, isAllianceCase,
             true, 1, 365, true, 0, 1_000_000, false);
    }

    public SentencingScreen(BlockPos villagerPos, UUID caseId, String defendantName, UUID defendantId,
                            UUID plaintiffId, String plaintiffName, String caseType, boolean isAllianceCase,
                            boolean allowsPrison, int minDays, int maxDays,
                            boolean allowsFine, long minFine, long maxFine,
                            boolean allowsDeath) {
        super(Component.translatable("screen.intelligentvillagers.sentencing.title"), villagerPos, SENTENCING_THEME);
        this.caseId = caseId;
        var hearing = CourtHearingClient.current();
        // Only a hearing for this very case counts; a hearing for another case gives -1.
        this.hearingRevision = hearing != null && caseId.equals(hearing.caseId()) ? hearing.revision() : -1L;
        this.defendantName = defendantName;
        this.defendantId = defendantId;
        this.plaintiffId = plaintiffId;
        this.plaintiffName = plaintiffName;
        this.caseType = caseType;
        this.isAllianceCase = isAllianceCase;

        this.paragraphAllowsPrison = allowsPrison;
        this.minPrisonDays = Math.max(0, minDays);
        // Example: minDays -5, maxDays 3 gives min 0 and max 3; minDays 10, maxDays 4 gives min 10
        // and max 10.
        this.maxPrisonDays = Math.max(this.minPrisonDays, maxDays);
        this.paragraphAllowsFine = allowsFine;
        this.minFine = Math.max(0, minFine);
        this.maxFine = Math.max(this.minFine, maxFine);
        this.paragraphAllowsDeath = allowsDeath;

        // Starting values never go below 1 day or 10 of currency, even when the minimum is 0; with
        // minDays 0 the box starts at 1.
        this.prisonDays = Math.max(1, this.minPrisonDays);
        this.fineAmount = Math.max(10, this.minFine);
    }

    @Override
    protected void init() {
        // init() is re-run by every toggle button, and clearWidgets() drops the old reason box, so
        // its text is saved here first and restored below. Prison days and fine amount keep their
        // typed text too, carried over from the old fields when those fields are rebuilt.
        String draftReason = reasonField == null ? "" : reasonField.getValue();
        super.init();
        // Called after super.init() so the widgets added below are the only ones left.
        this.clearWidgets();

        int centerX = this.width / 2;
        // Layout cursor: the toggle row sits at 80, and each option block advances y by its own
        // height.
        int y = 80;

        if (paragraphAllowsPrison) {
            // Each toggle flips its flag and calls init() again, so the matching option rows
            // appear or vanish straight away.
            addRenderableWidget(Button.builder(
                Component.translatable(selectedPrison ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                    .append(Component.translatable("screen.intelligentvillagers.sentencing.prison_sentence")),
                b -> { selectedPrison = !selectedPrison; init(); }
            ).bounds(centerX - 180, y, 120, 20).build());
        } else {
            selectedPrison = false;
        }

        if (paragraphAllowsFine) {
            addRenderableWidget(Button.builder(
                Component.translatable(selectedFine ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                    .append(Component.translatable("screen.intelligentvillagers.sentencing.fine")),
                b -> { selectedFine = !selectedFine; init(); }
            ).bounds(centerX - 55, y, 110, 20).build());
        } else {
            selectedFine = false;
        }

        if (paragraphAllowsDeath) {
            addRenderableWidget(Button.builder(
                Component.translatable(selectedDeath ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                    .append(Component.translatable("screen.intelligentvillagers.sentencing.death_penalty")),
                b -> { selectedDeath = !selectedDeath; init(); }
            ).bounds(centerX + 60, y, 120, 20).build());
        } else {
            selectedDeath = false;
        }

        y += 30;

        if (selectedPrison) {
            // Order prison, fine, death fixes the vertical order of the option blocks; each helper
            // returns the y for the next block.
            y = initPrisonOptions(centerX, y);
        }

        if (selectedFine) {
            y = initFineOptions(centerX, y);
        }

        if (selectedDeath) {
            y = initDeathOptions(centerX, y);
        }

        y += 10;

        reasonField = new EditBox(font, centerX - 150, y + 15, 300, 18,
            Component.translatable("screen.intelligentvillagers.sentencing.reason"));
        reasonField.setMaxLength(300);
        // Restores the reason saved before clearWidgets(), so toggling a penalty does not erase
        // it.
        reasonField.setValue(draftReason);
        reasonField.setHint(Component.translatable("screen.intelligentvillagers.sentencing.reason_hint"));
        addRenderableWidget(reasonField);

        y += 50;

        // Issue does nothing visible if its checks fail; the screen then stays open.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.sentencing.issue_sentence"),
            b -> issueSentence()
        ).bounds(centerX - 130, y, 120, 25).build());

        addRenderableWidget(Button.builder(Component.translatable("button.iv.cancel"), b -> onClose())
            .bounds(centerX + 10, y, 120, 25).build());
    }

    private int initPrisonOptions(int centerX, int y) {
        // On first build the box shows the stored day count; on later rebuilds it keeps whatever
        // text the old box held, even if that text is not yet a valid number.
        String draftDays = prisonDaysField == null ? String.valueOf(prisonDays) : prisonDaysField.getValue();
        prisonDaysField = new EditBox(font, centerX - 40, y, 60, 18,
            Component.translatable("screen.intelligentvillagers.sentencing.days"));
        prisonDaysField.setValue(draftDays);
        // Three characters cap typed input at 999; issueSentence still clamps the value to the
        // range.
        prisonDaysField.setMaxLength(3);
        addRenderableWidget(prisonDaysField);

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.prison.minus"),
            b -> {
                // Steps from the stored prisonDays, not from unparsed text in the box, then writes
                // the result back into the box. The floor is at least 1: with min 0 and 1 day
                // stored, the result stays 1.
                prisonDays = Math.max(Math.max(1, minPrisonDays), prisonDays - 1);
                if (prisonDaysField != null) prisonDaysField.setValue(String.valueOf(prisonDays));
            }
        ).bounds(centerX - 65, y, 20, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.prison.plus"),
            b -> {
                // Example: max 365 with 365 stored stays 365.
                prisonDays = Math.min(maxPrisonDays, prisonDays + 1);
                if (prisonDaysField != null) prisonDaysField.setValue(String.valueOf(prisonDays));
            }
        ).bounds(centerX + 25, y, 20, 18).build());

        // Alliance cases get an extra non-interactive row naming the prison, which also moves the
        // next block down by 25.
        if (isAllianceCase) {
            y += 25;
            // Disabled label-style button showing the prison type
            Button prisonTypeButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.sentencing.alliance_prison"),
                b -> {}
            ).bounds(centerX - 80, y, 160, 18).build();
            // Inactive so clicking it does nothing and it renders greyed as a label.
            prisonTypeButton.active = false;
            addRenderableWidget(prisonTypeButton);
        }

        return y + 25;
    }

    private int initFineOptions(int centerX, int y) {
        // Same carry-over of typed text as the prison box.
        String draftFine = fineAmountField == null ? String.valueOf(fineAmount) : fineAmountField.getValue();
        fineAmountField = new EditBox(font, centerX - 50, y, 80, 18,
            Component.translatable("screen.intelligentvillagers.sentencing.amount"));
        fineAmountField.setValue(draftFine);
        fineAmountField.setMaxLength(10);
        addRenderableWidget(fineAmountField);

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.prison.minus_100"),
            b -> {
                // Steps by 100 and clamps: 150 with min 100 gives 100, not 50.
                fineAmount = Math.max(minFine, fineAmount - 100);
                if (fineAmountField != null) fineAmountField.setValue(String.valueOf(fineAmount));
            }
        ).bounds(centerX - 100, y, 45, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.prison.plus_100"),
            b -> {
                // Example: 999,950 with max 1,000,000 gives 1,000,000.
                fineAmount = Math.min(maxFine, fineAmount + 100);
                if (fineAmountField != null) fineAmountField.setValue(String.valueOf(fineAmount));
            }
        ).bounds(centerX + 35, y, 45, 18).build());

        y += 25;

        // The two recipient buttons act as a radio pair: each sets the enum and rebuilds so the
        // checkmarks update.
        addRenderableWidget(Button.builder(
            Component.translatable(fineRecipient == Sentence.FineRecipient.PLAINTIFF ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                .append(Component.translatable("screen.intelligentvillagers.sentencing.to_plaintiff")),
            b -> { fineRecipient = Sentence.FineRecipient.PLAINTIFF; init(); }
        ).bounds(centerX - 110, y, 100, 18).build());

        addRenderableWidget(Button.builder(
            Component.translatable(fineRecipient == Sentence.FineRecipient.COURT ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                .append(Component.translatable("screen.intelligentvillagers.sentencing.to_court")),
            b -> { fineRecipient = Sentence.FineRecipient.COURT; init(); }
        ).bounds(centerX + 10, y, 100, 18).build());

        return y + 25;
    }

    private int initDeathOptions(int centerX, int y) {
        // One button toggles between public and private; its label shows the current choice.
        addRenderableWidget(Button.builder(
            Component.translatable(isPublicExecution ? "screen.intelligentvillagers.prison.checkbox_checked" : "screen.intelligentvillagers.prison.checkbox_unchecked")
                .append(Component.translatable(isPublicExecution ? "screen.intelligentvillagers.sentencing.public_execution" : "screen.intelligentvillagers.sentencing.private_execution")),
            b -> { isPublicExecution = !isPublicExecution; init(); }
        ).bounds(centerX - 100, y, 200, 18).build());

        y += 25;

        // Three radio buttons, one per execution method, placed 100 pixels apart.
        addExecutionMethodButton(centerX - 145, y, Sentence.ExecutionMethod.HACKBLOCK);
        addExecutionMethodButton(centerX - 45, y, Sentence.ExecutionMethod.GALLOWS);
        addExecutionMethodButton(centerX + 55, y, Sentence.ExecutionMethod.GUILLOTINE);

        return y + 25;
    }

    private void addExecutionMethodButton(int x, int y, Sentence.ExecutionMethod method) {
        addRenderableWidget(Button.builder(
            Component.literal((executionMethod == method ? "[x] " : "[ ] ") + method.getDisplayName()),
            b -> { executionMethod = method; init(); }
        ).bounds(x, y, 90, 18).build());
    }

    private void issueSentence() {
        // With no penalty selected, nothing is parsed or sent.
        if (!selectedPrison && !selectedFine && !selectedDeath) return;

        if (selectedPrison && prisonDaysField != null) {
            try { prisonDays = Integer.parseInt(prisonDaysField.getValue()); }
            catch (NumberFormatException e) { prisonDays = minPrisonDays; }
            // Final clamp into [max(1,min), max]: "999" with range 1–365 gives 365.
            prisonDays = Math.max(Math.max(1, minPrisonDays), Math.min(maxPrisonDays, prisonDays));
            // Writes the clamped value back so the box shows what was actually used if the send is
            // refused below.
            if (prisonDaysField != null) prisonDaysField.setValue(String.valueOf(prisonDays));
        }

        if (selectedFine && fineAmountField != null) {
            try { fineAmount = Long.parseLong(fineAmountField.getValue()); }
            catch (NumberFormatException e) { fineAmount = minFine; }
            // Unlike days, the fine has no floor of 1; it may be 0 when the minimum is 0.
            fineAmount = Math.max(minFine, Math.min(maxFine, fineAmount));
            if (fineAmountField != null) fineAmountField.setValue(String.valueOf(fineAmount));
        }

        String reason = reasonField != null ? reasonField.getValue() : "";
        var hearing = CourtHearingClient.current();
        // All of these must hold for a send: non-blank reason, a live hearing for this case,
        // decision rights, and an unchanged revision. Otherwise the method returns with the screen
        // still open.
        if (reason.isBlank() || hearing == null || !caseId.equals(hearing.caseId()) || !hearing.mayDecide()
                || hearing.revision() != hearingRevision) return;

        // Recipient and execution method travel as enum ordinals, so reordering those enum
        // constants changes the numbers sent. The plaintiff id is sent only for a plaintiff-bound
        // fine and is null otherwise. Values for unselected penalties are still sent with their
        // flags set to false.
        PacketDistributor.sendToServer(new IssueSentenceC2S(
            blockPos, caseId, defendantId,
            selectedPrison, prisonDays, isAllianceCase,
            selectedFine, fineAmount, fineRecipient.ordinal(),
            fineRecipient == Sentence.FineRecipient.PLAINTIFF ? plaintiffId : null,
            selectedDeath, isPublicExecution, executionMethod.ordinal(),
            reason, hearingRevision));

        // Closes only after a successful send.
        onClose();
    }

    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        int centerX = this.width / 2;
        // Header text sits just above the toggle row built at y 80.
        int y = 65;

        guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.sentencing.case_info", plaintiffName, defendantName).getString(), centerX, y, 0xFFFFFF);
        y += 12;
        guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.sentencing.charge_label", formatCaseType(caseType)).getString(), centerX, y, 0xAAAAAA);

        if (selectedPrison) {
            // Label positions here are fixed numbers, not derived from init()'s y cursor, so
            // changing a block's height in init() needs the matching offset changed here.
            int prisonY = 110;
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.days_label").getString(), centerX - 100, prisonY + 3, 0xFFAAAA, false);
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.mc_days").getString(), centerX + 50, prisonY + 3, 0x888888, false);
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.range_prison", minPrisonDays, maxPrisonDays).getString(), centerX - 100, prisonY + 15, 0xC9A227, false);
        }

        if (selectedFine) {
            // The fine block starts 25 lower when the prison block is shown above it.
            int fineY = selectedPrison ? 135 : 110;
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.amount_label").getString(), centerX - 150, fineY + 3, 0xFFAAAA, false);
            guiGraphics.drawString(font, "V", centerX + 85, fineY + 3, 0xFFD700, false);
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.range_fine", minFine, maxFine).getString(), centerX - 150, fineY + 15, 0xC9A227, false);
        }

        int reasonY = 110;
        // Each selected penalty moves the reason label down 50.
        if (selectedPrison) reasonY += 50;
        if (selectedFine) reasonY += 50;
        if (selectedDeath) reasonY += 50;

        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.reason_label").getString(), centerX - 150, reasonY + 3, 0xFFAAAA, false);
        // The preview is drawn from the stored fields, so typed but unclamped numbers appear only
        // after a step button or an issue attempt.
        renderSentencePreview(guiGraphics, centerX);

        if (selectedDeath) {
            guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.sentencing.warning").getString(),
                centerX, this.height - 75, 0xFF0000);
        }
    }

    private void renderSentencePreview(GuiGraphics guiGraphics, int centerX) {
        // Anchored to the bottom of the screen, independent of how many option rows are shown.
        int y = this.height - 110;
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.sentencing.preview").getString(), centerX - 180, y, 0xC9A227, false); y += 12;

        StringBuilder preview = new StringBuilder();
        if (selectedPrison) {
            preview.append(prisonDays).append(" ").append(Component.translatable("screen.intelligentvillagers.sentencing.days").getString()).append(" ");
            preview.append(Component.translatable(isAllianceCase ? "screen.intelligentvillagers.sentencing.alliance_prison" : "screen.intelligentvillagers.sentencing.city_prison").getString());
        }
        if (selectedFine) {
            // Parts are joined with " + " only between parts, never before the first.
            if (preview.length() > 0) preview.append(" + ");
            preview.append(fineAmount).append("V");
            if (fineRecipient == Sentence.FineRecipient.PLAINTIFF) preview.append(" ").append(Component.translatable("screen.intelligentvillagers.sentencing.to_recipient", plaintiffName).getString());
            else preview.append(" ").append(Component.translatable("screen.intelligentvillagers.sentencing.to_court").getString());
        }
        if (selectedDeath) {
            if (preview.length() > 0) preview.append(" + ");
            preview.append(Component.translatable(isPublicExecution ? "screen.intelligentvillagers.sentencing.public_execution" : "screen.intelligentvillagers.sentencing.execution").getString());
            preview.append(" (").append(executionMethod.getDisplayName()).append(")");
        }
        // Shown only when no penalty is selected.
        if (preview.length() == 0) preview.append(Component.translatable("screen.intelligentvillagers.sentencing.no_penalty").getString());

        guiGraphics.drawString(font, preview.toString(), centerX - 180, y, 0xFFFFFF, false);
    }

    private String formatCaseType(String caseType) {
        // Matching is case-insensitive; an unlisted type is shown exactly as received.
        return switch (caseType.toUpperCase()) {
            case "FRAUD" -> Component.translatable("screen.intelligentvillagers.sentencing.case_fraud").getString();
            case "CONTRACT_BREACH" -> Component.translatable("screen.intelligentvillagers.sentencing.case_breach").getString();
            case "THEFT" -> Component.translatable("screen.intelligentvillagers.sentencing.case_theft").getString();
            case "PROPERTY_DAMAGE" -> Component.translatable("screen.intelligentvillagers.sentencing.case_property_damage").getString();
            case "JOB_DISPUTE" -> Component.translatable("screen.intelligentvillagers.sentencing.case_job_dispute").getString();
            default -> caseType;
        };
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused text box gets the key first; the screen's own handling runs only if the box
        // does not consume it. Boxes are checked in the order days, fine, reason.
        if (prisonDaysField != null && prisonDaysField.isFocused()) {
            return prisonDaysField.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (fineAmountField != null && fineAmountField.isFocused()) {
            return fineAmountField.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (reasonField != null && reasonField.isFocused()) {
            return reasonField.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A typed character goes only to the focused box, and that box's result is returned
        // without falling back to the screen.
        if (prisonDaysField != null && prisonDaysField.isFocused()) return prisonDaysField.charTyped(codePoint, modifiers);
        if (fineAmountField != null && fineAmountField.isFocused()) return fineAmountField.charTyped(codePoint, modifiers);
        if (reasonField != null && reasonField.isFocused()) return reasonField.charTyped(codePoint, modifiers);
        // Reached only when none of the three boxes has focus.
        return super.charTyped(codePoint, modifiers);
    }
}
