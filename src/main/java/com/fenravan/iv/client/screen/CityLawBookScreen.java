/*
 * Builds the city law book editor screen: a scrollable list on the left shows the paragraphs whose
 * scope matches the active tab, and a form on the right is shown only to users who may edit. Each
 * change of tab, selection or scroll position rebuilds every widget through init(), and the edit
 * boxes are refilled from the selected paragraph or from defaults. The values of the cycling
 * buttons live in the form* fields, which survive these rebuilds and change only in loadForm or in
 * the button handlers. Saving, deleting, seeding defaults and toggling the book each send one
 * packet to the server.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityLawScope;
import com.fenravan.iv.citycourt.CityPenalty;
import com.fenravan.iv.citycourt.ProcedureMode;
import com.fenravan.iv.net.c2s.court.DeleteCityLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SaveCityLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SeedDefaultCityLawsC2S;
import com.fenravan.iv.net.c2s.court.ToggleCityLawBookEnabledC2S;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI редактора статей городского законника.
 *
 * Две вкладки — статьи для NPC и статьи, применимые к игроку. Кнопка
 * «Включить/Выключить кодекс» отправляет ToggleCityLawBookEnabledC2S.
 */
public class CityLawBookScreen extends UniversalServiceScreen {
    /**
     * Text colours are plain 0xRRGGBB values passed to drawString and drawCenteredString.
     */
    private static final int COL_GOLD        = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_DIM         = 0x777777;
    private static final int COL_OK          = 0x44DD44;
    private static final int COL_WARN        = 0xFFAA00;
    private static final int COL_TAB_ACTIVE  = 0xFFD700;

    /**
     * Number of paragraph buttons shown at once. At 18 px per row, the list is 144 px tall.
     */
    private static final int LIST_ROWS = 8;

    /**
     * Used only in the constructor, where it fills in the translated window title.
     */
    private final String cityName;
    /**
     * When false, no editor form and no toggle, seed or new-paragraph buttons are built, so the
     * screen is read-only.
     */
    private final boolean canEdit;
    /**
     * Flipped locally when the toggle button is pressed and sent to the server. The button label
     * and the status chip read it again on the next rebuild or frame.
     */
    private boolean enabled;

    /**
     * A private copy of the list the constructor received. visible() filters it per tab, and
     * nextFreeNumberStr() scans all of it.
     */
    private final List<OpenCityLawBookScreenS2C.CityLawData> paragraphs;

    /** Вкладка: false = NPC, true = Игрок. */
    private boolean playerTab = false;
    /**
     * Index of the first visible row in the list. init() clamps it to the range 0..(visible count
     * − LIST_ROWS).
     */
    private int listScroll = 0;
    /**
     * Index into visible(), not into paragraphs, so it only has meaning for the current tab. A
     * value of -1 means the form is creating a new paragraph.
     */
    private int selectedIndex = -1;

    // ── форм-стейт редактора (пересоздаётся select-ом; поля читаются при save) ─
    private CityLawScope formScope = CityLawScope.NPC_ONLY;
    /**
     * Procedure chosen with the cycling button. Like the other form* fields, it is kept across
     * rebuilds and written into the payload on save.
     */
    private ProcedureMode formProcedure = ProcedureMode.TRIAL_REQUIRED;
    /**
     * null means no NPC crime type is mapped. On save it becomes an empty string.
     */
    private CityCourtCase.CrimeType formNpcCrime = null;
    private CityPenalty.PenaltyMode formMode = CityPenalty.PenaltyMode.RANGE;
    private boolean formOverride = false; // BOTH на вкладке игрока: базовая ↔ playerPenalty

    /**
     * Edit boxes are recreated on every rebuild when canEdit is true. They stay null while the
     * editor has never been built, which is why saveCurrent and renderFieldLabels check them for
     * null.
     */
    private EditBox numberField;
    private EditBox titleField;
    private EditBox descriptionField;
    private EditBox severityField;
    private EditBox aiDiscretionField;
    private EditBox convictionField;
    private EditBox minPrisonField, maxPrisonField, minFineField, maxFineField;
    private Checkbox allowsPrisonBox, allowsFineBox, allowsDeathBox, ownerConfirmsBox;

    /**
     * The list passed in is copied, so later changes to the caller's list do not affect this
     * screen.
     */
    public CityLawBookScreen(String cityName, boolean canEdit, boolean enabled,
                               List<OpenCityLawBookScreenS2C.CityLawData> paragraphs) {
        super(Component.translatable("screen.intelligentvillagers.citylawbook.title", cityName),
                null, UniversalServiceScreen.ScreenTheme.COURT);
        this.cityName = cityName;
        this.canEdit = canEdit;
        this.enabled = enabled;
        this.paragraphs = new ArrayList<>(paragraphs);
    }

    /** Статьи видимой вкладки (фильтр по scope). */
    private List<OpenCityLawBookScreenS2C.CityLawData> visible() {
        List<OpenCityLawBookScreenS2C.CityLawData> out = new ArrayList<>();
        for (OpenCityLawBookScreenS2C.CityLawData p : paragraphs) {
            CityLawScope scope = CityLawScope.byOrdinal(p.scopeOrdinal());
            if (playerTab ? scope.appliesToPlayer() : scope.appliesToNpc()) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Returns null when nothing is selected or when selectedIndex falls outside the current tab's
     * list.
     */
    private OpenCityLawBookScreenS2C.CityLawData selected() {
        List<OpenCityLawBookScreenS2C.CityLawData> vis = visible();
        return (selectedIndex >= 0 && selectedIndex < vis.size()) ? vis.get(selectedIndex) : null;
    }

    @Override
    protected void init() {
        // Widgets are cleared after the superclass init, so any the superclass added are removed
        // too. Without the clear, each direct this.init() call would stack a second copy of every
        // button and field.
        super.init();
        clearWidgets();

        int cx = width / 2;
        // Tab buttons and the top-row actions sit on this line, 6 px below the content area. The
        // list and the form start 44 px below the content start.
        int topY = contentStartY + 6;

        // Вкладки NPC / Игрок
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.citylawbook.tab_npc"),
                b -> switchTab(false))
                .bounds(getPanelLeft() + 10, topY, 90, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.citylawbook.tab_player"),
                b -> switchTab(true))
                .bounds(getPanelLeft() + 104, topY, 90, 18).build());

        // The toggle label is picked from enabled when the button is built. Pressing it flips the
        // state and sends the new value, but the label changes only after the next rebuild.
        if (canEdit) {
            addRenderableWidget(Button.builder(Component.translatable(enabled
                            ? "screen.intelligentvillagers.citylawbook.toggle_disable"
                            : "screen.intelligentvillagers.citylawbook.toggle_enable"),
                    b -> {
                        enabled = !enabled;
                        PacketDistributor.sendToServer(new ToggleCityLawBookEnabledC2S(enabled));
                    })
                    .bounds(getPanelLeft() + 200, topY, 110, 18).build());
            // The seed button is offered only while the book has no paragraphs at all on either
            // tab.
            if (paragraphs.isEmpty()) {
                addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.citylawbook.seed_defaults"),
                        b -> PacketDistributor.sendToServer(new SeedDefaultCityLawsC2S()))
                        .bounds(getPanelLeft() + 10, topY + 20, 180, 18).build());
            }
            // New-paragraph clears the selection and resets the form state to the current tab's
            // defaults before rebuilding. As a result, the form shows empty or default values and
            // the save button reads as add.
            addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.citylawbook.new_paragraph"),
                    b -> { selectedIndex = -1; loadForm(null); this.init(); })
                    .bounds(getPanelRight() - 120, topY, 110, 18).build());
        }

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.citylawbook.close"),
                b -> onClose())
                .bounds(cx - 40, this.height - panelBottomMargin + 7, 80, 20).build());

        // ── список статей (слева) ────────────────────────────────────────────
        List<OpenCityLawBookScreenS2C.CityLawData> vis = visible();
        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 44;
        int listW = 184;
        int rowH = 18;
        // Clamps the scroll after the list shrinks. For example, with 10 visible paragraphs the
        // largest offset is 10 − 8 = 2, so a stored 5 becomes 2.
        if (listScroll > Math.max(0, vis.size() - LIST_ROWS)) {
            listScroll = Math.max(0, vis.size() - LIST_ROWS);
        }
        int start = listScroll;
        int end = Math.min(start + LIST_ROWS, vis.size());
        for (int i = start; i < end; i++) {
            OpenCityLawBookScreenS2C.CityLawData p = vis.get(i);
            // Copied into an effectively final local so the click lambda can capture this row's
            // index.
            final int idx = i;
            boolean sel = (idx == selectedIndex);
            // Rows whose paragraph has a separate player penalty get a marker. The selected row is
            // drawn gold and bold through legacy § formatting codes.
            String marker = p.playerPenalty().isPresent() ? " §b✦" : "";
            String lbl = (sel ? "§6§l" : "") + trimLabel(p.getFormattedLabel(), 24) + marker;
            addRenderableWidget(Button.builder(Component.literal(lbl),
                    b -> { selectedIndex = idx; loadForm(selected()); this.init(); })
                    .bounds(listX, listY + (i - start) * rowH, listW, rowH - 2).build());
        }
        // Scroll arrows appear only when the tab has more paragraphs than fit. The down arrow's
        // limit comes from the vis captured in this rebuild.
        if (vis.size() > LIST_ROWS) {
            addRenderableWidget(Button.builder(Component.literal("▲"),
                    b -> { if (listScroll > 0) { listScroll--; this.init(); } })
                    .bounds(listX + listW + 2, listY, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"),
                    b -> { int max = Math.max(0, vis.size() - LIST_ROWS);
                        if (listScroll < max) { listScroll++; this.init(); } })
                    .bounds(listX + listW + 2, listY + LIST_ROWS * rowH - 14, 14, 14).build());
        }

        // ── форма редактора (справа) ─────────────────────────────────────────
        if (canEdit) {
            initEditor();
        }
    }

    private void switchTab(boolean player) {
        // Clicking the active tab does nothing, so the selection and scroll position are kept.
        if (playerTab == player) return;
        playerTab = player;
        selectedIndex = -1;
        listScroll = 0;
        // Selection and scroll are reset because selectedIndex points into the previous tab's
        // filtered list. loadForm(null) then sets the default scope for the new tab.
        loadForm(null);
        this.init();
    }

    /** Подставить стейт редактируемой формы из статьи (null → дефолты «новой»). */
    private void loadForm(OpenCityLawBookScreenS2C.CityLawData sel) {
        // Defaults for a new paragraph: the scope matches the active tab, trial required, no crime
        // mapping, range mode, no override.
        if (sel == null) {
            formScope = playerTab ? CityLawScope.PLAYER_ONLY : CityLawScope.NPC_ONLY;
            formProcedure = ProcedureMode.TRIAL_REQUIRED;
            formNpcCrime = null;
            formMode = CityPenalty.PenaltyMode.RANGE;
            formOverride = false;
            return;
        }
        formScope = CityLawScope.byOrdinal(sel.scopeOrdinal());
        formProcedure = ProcedureMode.byOrdinal(sel.procedureOrdinal());
        formNpcCrime = parseCrime(sel.mappedNpcCrimeType());
        // formOverride must be set before editedPenalty is called, because that method reads it.
        // On the player tab, a paragraph with a player penalty therefore takes its mode from that
        // penalty, not from the base one.
        formOverride = sel.playerPenalty().isPresent();
        formMode = CityPenalty.PenaltyMode.byOrdinal(
                editedPenalty(sel).modeOrdinal());
    }

    /**
     * Пенальти для редактирования на текущей вкладке. Вкладка игрока + override +
     * наличие playerPenalty → playerPenalty; иначе базовое.
     */
    private OpenCityLawBookScreenS2C.PenaltyData editedPenalty(
            OpenCityLawBookScreenS2C.CityLawData sel) {
        // On the NPC tab this always returns the base penalty, even when a player penalty exists.
        if (sel == null) return null;
        if (playerTab && formOverride && sel.playerPenalty().isPresent()) {
            return sel.playerPenalty().get();
        }
        return sel.penalty();
    }

    private void initEditor() {
        // The form is a 200 px column that ends 10 px inside the panel's right edge.
        int formX = getPanelRight() - 210;
        int fieldW = 200;
        int y = contentStartY + 44;
        // Every field below is filled either from sel and pen or from fixed defaults. Any text
        // typed but not saved is replaced on each rebuild.
        OpenCityLawBookScreenS2C.CityLawData sel = selected();
        OpenCityLawBookScreenS2C.PenaltyData pen = editedPenalty(sel);

        // № + заголовок
        numberField = makeField(formX, y, 34, 3,
                sel != null ? String.valueOf(sel.paragraphNumber()) : nextFreeNumberStr());
        titleField = makeField(formX + 38, y, fieldW - 38, 48,
                sel != null ? sel.title() : "");
        titleField.setHint(Component.translatable("screen.intelligentvillagers.citylawbook.hint_title"));
        y += 21;

        // Описание
        descriptionField = makeField(formX, y, fieldW, 240,
                sel != null ? sel.description() : "");
        descriptionField.setHint(Component.translatable("screen.intelligentvillagers.citylawbook.hint_description"));
        y += 23;

        // Область + Процедура
        Button scopeBtn = Button.builder(scopeLabel(), b -> {
            formScope = nextScope(formScope);
            b.setMessage(scopeLabel());
        }).bounds(formX, y, 98, 18).build();
        addRenderableWidget(scopeBtn);
        Button procBtn = Button.builder(procedureLabel(), b -> {
            formProcedure = nextProcedure(formProcedure);
            b.setMessage(procedureLabel());
        }).bounds(formX + 102, y, 98, 18).build();
        addRenderableWidget(procBtn);
        y += 21;

        // NPC-маппинг + подтверждение приговора владельцем
        Button crimeBtn = Button.builder(npcCrimeLabel(), b -> {
            formNpcCrime = nextCrime(formNpcCrime);
            b.setMessage(npcCrimeLabel());
        }).bounds(formX, y, 98, 18).build();
        addRenderableWidget(crimeBtn);
        ownerConfirmsBox = Checkbox.builder(
                Component.translatable("screen.intelligentvillagers.citylawbook.owner_confirms"), font)
                .pos(formX + 102, y)
                .selected(sel != null && sel.ownerConfirmsVerdict())
                .build();
        addRenderableWidget(ownerConfirmsBox);
        y += 21;

        // Тяжесть + discretion + conviction
        severityField = makeField(formX, y, 44, 4,
                sel != null ? trimNum(sel.severity()) : "3.5");
        aiDiscretionField = makeField(formX + 78, y, 40, 3,
                pen != null ? String.valueOf(pen.aiDiscretion()) : "50");
        // Conviction chance is stored as a fraction and edited as a whole percent. For example,
        // 0.68 is shown as 68, and saving divides 68 by 100f to get 0.68.
        convictionField = makeField(formX + 156, y, 40, 3,
                pen != null ? String.valueOf(Math.round(pen.baseConvictionChance() * 100f)) : "68");
        y += 23;

        // Режим пенальти + override-тумблер (только вкладка игрока + BOTH)
        Button modeBtn = Button.builder(modeLabel(), b -> {
            formMode = (formMode == CityPenalty.PenaltyMode.FIXED)
                    ? CityPenalty.PenaltyMode.RANGE : CityPenalty.PenaltyMode.FIXED;
            b.setMessage(modeLabel());
        }).bounds(formX, y, 98, 18).build();
        addRenderableWidget(modeBtn);
        // The check uses formScope as of this rebuild. Changing the scope button alone does not
        // show or hide the override toggle until the next rebuild.
        if (playerTab && formScope == CityLawScope.BOTH && sel != null) {
            addRenderableWidget(Button.builder(overrideLabel(), b -> {
                // Flipping the override switches which penalty editedPenalty returns. The mode is
                // reloaded from that penalty, and the rebuild refills the penalty fields from it.
                formOverride = !formOverride;
                formMode = CityPenalty.PenaltyMode.byOrdinal(editedPenalty(sel).modeOrdinal());
                this.init();
            }).bounds(formX + 102, y, 98, 18).build());
        }
        y += 21;

        // Диапазон тюрьмы
        allowsPrisonBox = Checkbox.builder(
                Component.translatable("screen.intelligentvillagers.citylawbook.allows_prison"), font)
                .pos(formX, y)
                .selected(pen == null || pen.allowsPrison())
                .build();
        addRenderableWidget(allowsPrisonBox);
        y += 20;
        minPrisonField = makeField(formX + 16, y, 50, 5,
                pen != null ? String.valueOf(pen.minPrisonDays()) : "1");
        maxPrisonField = makeField(formX + 96, y, 50, 5,
                pen != null ? String.valueOf(pen.maxPrisonDays()) : "7");
        y += 22;

        // Диапазон штрафа
        allowsFineBox = Checkbox.builder(
                Component.translatable("screen.intelligentvillagers.citylawbook.allows_fine"), font)
                .pos(formX, y)
                .selected(pen != null && pen.allowsFine())
                .build();
        addRenderableWidget(allowsFineBox);
        y += 20;
        // Fine fields accept up to 9 digits and are parsed as long on save.
        minFineField = makeField(formX + 16, y, 62, 9,
                pen != null ? String.valueOf(pen.minFine()) : "0");
        maxFineField = makeField(formX + 96, y, 62, 9,
                pen != null ? String.valueOf(pen.maxFine()) : "0");
        y += 22;

        // Смертная казнь
        allowsDeathBox = Checkbox.builder(
                Component.translatable("screen.intelligentvillagers.citylawbook.allows_death"), font)
                .pos(formX, y)
                .selected(pen != null && pen.allowsDeath())
                .build();
        addRenderableWidget(allowsDeathBox);
        y += 23;

        // Save / Delete
        addRenderableWidget(Button.builder(Component.translatable(sel != null
                        ? "screen.intelligentvillagers.citylawbook.save_paragraph"
                        : "screen.intelligentvillagers.citylawbook.add_paragraph"),
                b -> saveCurrent())
                .bounds(formX, y, 120, 20).build());
        // Delete is built only for an existing paragraph and sends its id. Clearing the selection
        // does not rebuild the form by itself.
        if (sel != null) {
            addRenderableWidget(Button.builder(Component.translatable(
                            "screen.intelligentvillagers.citylawbook.delete_paragraph"),
                    b -> {
                        PacketDistributor.sendToServer(new DeleteCityLawParagraphC2S(sel.paragraphId()));
                        selectedIndex = -1;
                    })
                    .bounds(formX + 126, y, 74, 20).build());
        }
    }

    /**
     * Every field is 16 px tall, has no accessible label, and is registered for rendering and
     * input as soon as it is created.
     */
    private EditBox makeField(int x, int y, int w, int maxLen, String value) {
        EditBox box = new EditBox(font, x, y, w, 16, Component.empty());
        box.setMaxLength(maxLen);
        box.setValue(value);
        addRenderableWidget(box);
        return box;
    }

    private void saveCurrent() {
        // Without a built editor, the penalty and field widgets would be null, so saving stops
        // here.
        if (titleField == null) return;
        OpenCityLawBookScreenS2C.CityLawData sel = selected();
        // Unparsable or blank numbers fall back to 0 for the ranges, 50 for discretion and 68
        // percent for conviction.
        OpenCityLawBookScreenS2C.PenaltyData formPenalty = new OpenCityLawBookScreenS2C.PenaltyData(
                formMode.ordinal(),
                allowsPrisonBox.selected(), parseIntSafe(minPrisonField.getValue(), 0),
                parseIntSafe(maxPrisonField.getValue(), 0),
                allowsFineBox.selected(), parseLongSafe(minFineField.getValue(), 0),
                parseLongSafe(maxFineField.getValue(), 0),
                allowsDeathBox.selected(),
                parseIntSafe(aiDiscretionField.getValue(), 50),
                parseIntSafe(convictionField.getValue(), 68) / 100f);

        OpenCityLawBookScreenS2C.PenaltyData basePenalty;
        Optional<OpenCityLawBookScreenS2C.PenaltyData> override;
        // The override path is taken only on the player tab, for a BOTH paragraph, with the
        // override switched on. In every other case the form edits the base penalty.
        boolean overrideActive = playerTab && formScope == CityLawScope.BOTH && formOverride;
        if (overrideActive) {
            // BOTH + override ON: базовое пенальти не трогаем (своё на вкладке NPC), пишем playerPenalty.
            basePenalty = sel != null ? sel.penalty() : formPenalty;
            override = Optional.of(formPenalty);
        } else {
            basePenalty = formPenalty;
            // На вкладке NPC — override сохраняем; иначе не отправляем.
            override = (!playerTab && sel != null) ? sel.playerPenalty() : Optional.empty();
        }

        // A new paragraph is sent with an empty id. Number, severity and crime mapping fall back
        // to 1, 3.5 and an empty string.
        OpenCityLawBookScreenS2C.CityLawData payload = new OpenCityLawBookScreenS2C.CityLawData(
                sel != null ? sel.paragraphId() : "",
                parseIntSafe(numberField.getValue(), 1),
                titleField.getValue(),
                descriptionField.getValue(),
                formScope.ordinal(), formProcedure.ordinal(), ownerConfirmsBox.selected(),
                parseDoubleSafe(severityField.getValue(), 3.5),
                formNpcCrime == null ? "" : formNpcCrime.name(),
                basePenalty, override);
        PacketDistributor.sendToServer(new SaveCityLawParagraphC2S(payload));
    }

    // ── лейблы-кнопки и циклы ────────────────────────────────────────────────

    private Component scopeLabel() {
        // Labels are literal text built from display names, with a leading symbol so each cycling
        // button can be told apart.
        return Component.literal("◆ " + formScope.getDisplayName());
    }

    private Component procedureLabel() {
        return Component.literal("⚖ " + formProcedure.getDisplayName());
    }

    private Component npcCrimeLabel() {
        // When no crime is mapped, a translated text is shown.
        return Component.literal("⚑ " + (formNpcCrime == null
                ? Component.translatable("screen.intelligentvillagers.citylawbook.npc_crime_none").getString()
                : formNpcCrime.getDisplayName()));
    }

    private Component modeLabel() {
        return Component.literal("⇄ " + formMode.getDisplayName());
    }

    private Component overrideLabel() {
        // A translated on or off label for the override toggle. It is rebuilt with the screen
        // after each press, because the press calls init().
        return Component.translatable(formOverride
                ? "screen.intelligentvillagers.citylawbook.override_on"
                : "screen.intelligentvillagers.citylawbook.override_off");
    }

    private static CityLawScope nextScope(CityLawScope s) {
        // Each switch covers every constant without a default branch, so a new enum constant stops
        // compilation until it is added to the cycle.
        return switch (s) {
            case NPC_ONLY -> CityLawScope.PLAYER_ONLY;
            case PLAYER_ONLY -> CityLawScope.BOTH;
            case BOTH -> CityLawScope.NPC_ONLY;
        };
    }

    private static ProcedureMode nextProcedure(ProcedureMode m) {
        return switch (m) {
            case TRIAL_REQUIRED -> ProcedureMode.SUMMARY_ALLOWED;
            case SUMMARY_ALLOWED -> ProcedureMode.SUMMARY_ONLY;
            case SUMMARY_ONLY -> ProcedureMode.TRIAL_REQUIRED;
        };
    }

    /** null → конкретный тип → следующий конкретный → null (нет маппинга). */
    private static CityCourtCase.CrimeType nextCrime(CityCourtCase.CrimeType current) {
        // For constants A, B and C, the cycle is null → A → B → C → null. After the last constant
        // it wraps back to no mapping.
        CityCourtCase.CrimeType[] all = CityCourtCase.CrimeType.values();
        if (current == null) return all[0];
        int next = current.ordinal() + 1;
        return next >= all.length ? null : all[next];
    }

    private static CityCourtCase.CrimeType parseCrime(String raw) {
        // Blank text or a name that matches no constant counts as no mapping. The match is exact
        // and case-sensitive.
        if (raw == null || raw.isBlank()) return null;
        for (CityCourtCase.CrimeType t : CityCourtCase.CrimeType.values()) {
            if (t.name().equals(raw)) return t;
        }
        return null;
    }

    // ── рендер ───────────────────────────────────────────────────────────────

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = width / 2;
        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 44;

        // Статус-чип в нижней полосе
        String statusTxt = Component.translatable(enabled
                ? "screen.intelligentvillagers.citylawbook.status_enabled"
                : "screen.intelligentvillagers.citylawbook.status_disabled").getString();
        // Translucent background behind the status text, 5 px wider than the text on each side. It
        // sits in the strip above the bottom margin.
        g.fill(getPanelLeft() + 5, height - panelBottomMargin - 18,
                getPanelLeft() + 15 + font.width(statusTxt), height - panelBottomMargin - 4, 0x40000000);
        g.drawString(font, statusTxt, getPanelLeft() + 10, height - panelBottomMargin - 15,
                enabled ? COL_OK : COL_WARN, false);

        // Заголовок вкладки
        String tabTxt = Component.translatable(playerTab
                ? "screen.intelligentvillagers.citylawbook.header_player"
                : "screen.intelligentvillagers.citylawbook.header_npc").getString();
        g.drawString(font, tabTxt, listX, listY - 12, COL_TAB_ACTIVE, false);

        if (canEdit) {
            int formX = getPanelRight() - 210;
            OpenCityLawBookScreenS2C.CityLawData sel = selected();
            String header = sel != null
                    ? Component.translatable("screen.intelligentvillagers.citylawbook.edit_paragraph").getString()
                    : Component.translatable("screen.intelligentvillagers.citylawbook.new_paragraph_header").getString();
            // The header notes override editing only when the player tab, the override flag and a
            // BOTH scope all hold. This matches the condition in saveCurrent.
            if (playerTab && formOverride && formScope == CityLawScope.BOTH) {
                header += " §b" + Component.translatable(
                        "screen.intelligentvillagers.citylawbook.editing_override").getString();
            }
            g.drawString(font, header, formX, listY - 12, COL_TAB_ACTIVE, false);

            // Лейблы полей (эдитбоксы не дают своих)
            renderFieldLabels(g, formX);
        }

        List<OpenCityLawBookScreenS2C.CityLawData> vis = visible();
        // The empty hint is drawn 120 px left of centre, over the list column. The seed hint is
        // added only when the whole book is empty.
        if (vis.isEmpty()) {
            g.drawCenteredString(font, Component.translatable(
                    "screen.intelligentvillagers.citylawbook.empty_hint").getString(),
                    cx - 120, listY + 40, COL_DIM);
            if (canEdit && paragraphs.isEmpty()) {
                g.drawCenteredString(font, Component.translatable(
                                "screen.intelligentvillagers.citylawbook.empty_seed_hint").getString(),
                        cx - 120, listY + 54, COL_DIM);
            }
        }
    }

    /**
     * Labels are placed relative to the fields' current Y positions, so they follow any layout
     * change made in initEditor.
     */
    private void renderFieldLabels(GuiGraphics g, int formX) {
        // Блок параметров начинается с severityField — рисуем подписи над полями.
        if (severityField != null) {
            int y = severityField.getY() - 9;
            g.drawString(font, Component.translatable("screen.intelligentvillagers.citylawbook.label_severity").getString(),
                    formX, y, COL_DIM, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.citylawbook.label_ai").getString(),
                    formX + 78, y, COL_DIM, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.citylawbook.label_conviction").getString(),
                    formX + 156, y, COL_DIM, false);
        }
        // Диапазоны — иконка перед полями, дефис между ними.
        if (minPrisonField != null) {
            // The text baseline sits 4 px below the field top so it lines up with the 16 px boxes.
            // The separator goes in the gap between the min and max fields.
            int y = minPrisonField.getY() + 4;
            g.drawString(font, "⛓", formX, y, COL_GOLD, false);
            g.drawString(font, "-", formX + 72, y, 0xFFFFFF, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.citylawbook.days").getString(),
                    formX + 150, y, COL_DIM, false);
        }
        if (minFineField != null) {
            int y = minFineField.getY() + 4;
            g.drawString(font, "$", formX, y, COL_GOLD, false);
            g.drawString(font, "-", formX + 82, y, 0xFFFFFF, false);
        }
        // Предупреждение для режима FIXED.
        if (formMode == CityPenalty.PenaltyMode.FIXED && minPrisonField != null) {
            g.drawString(font, Component.translatable(
                            "screen.intelligentvillagers.citylawbook.fixed_hint").getString(),
                    formX, minPrisonField.getY() - 10, COL_WARN, false);
        }
    }

    /**
     * Scans paragraphs from both tabs. An empty book gives "1", and numbers 2 and 5 give "6".
     */
    private String nextFreeNumberStr() {
        int max = 0;
        for (OpenCityLawBookScreenS2C.CityLawData p : paragraphs) {
            if (p.paragraphNumber() > max) max = p.paragraphNumber();
        }
        return String.valueOf(max + 1);
    }

    /**
     * Rounds to one decimal place. For example, 3.46 becomes 34.6, rounds to 35, and gives "3.5".
     */
    private static String trimNum(double v) {
        return String.valueOf(Math.round(v * 10) / 10.0);
    }

    private static int parseIntSafe(String s, int def) {
        // Any failure, including a null or non-numeric string, returns the default. Surrounding
        // spaces are ignored.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static long parseLongSafe(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    private static double parseDoubleSafe(String s, double def) {
        // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (Exception e) { return def; }
    }

    private String trimLabel(String s, int max) {
        // Longer labels keep max − 1 characters plus an ellipsis. With max 24, the result is 24
        // characters long.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel-up (positive sy) moves toward the first row. Each step rebuilds the list, and the
        // wheel goes to the superclass only once the scroll reaches an end.
        int max = Math.max(0, visible().size() - LIST_ROWS);
        if (sy > 0 && listScroll > 0) { listScroll--; this.init(); return true; }
        if (sy < 0 && listScroll < max) { listScroll++; this.init(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            // Key code 256 is the GLFW escape key. While a field is focused, escape only removes
            // its focus instead of closing the screen.
            if (keyCode == 256) { // ESC из поля ввода
                focused.setFocused(false);
                return true;
            }
            // Keys the field does not use are still consumed, so screen shortcuts do not fire
            // while typing.
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            // Поле в фокусе поглощает любую клавишу
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            // Typed characters go only to the focused field, and its maxLength limits what is
            // accepted.
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    private EditBox focused() {
        // Only the ten edit boxes are checked, so buttons and checkboxes never count as focused
        // here. The first focused box in this order wins.
        EditBox[] fs = {numberField, titleField, descriptionField, severityField,
                aiDiscretionField, convictionField, minPrisonField, maxPrisonField,
                minFineField, maxFineField};
        for (EditBox b : fs) {
            if (b != null && b.isFocused()) return b;
        }
        return null;
    }

    /**
     * In single-player the game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
