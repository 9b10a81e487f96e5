/*
 * Shows a form where a server owner applies for the Boost rank, or reworks an application that is
 * still open, for one server. On init it builds an age field, two multi-line text areas and
 * submit/cancel buttons, then asks the API service for this player's existing application for the
 * server. Its callback fills the fields, switches to edit mode for statuses pending_review or
 * voting, and sets the submit label and whether it is enabled. Submitting checks the inputs
 * locally, then either updates the existing application or creates a new one. All outcomes are
 * reported through the shared status line.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Application form for the server-owner "Boost" rank. The owner enters a
 * server concept, a rule set and the server's age in months (must be >= 3)
 * and submits it, or edits an existing application while it is still open.
 */
public class BoostRankApplicationScreen extends Screen {

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * A null id becomes empty, and an empty id skips the lookup of an existing application in
     * init.
     */
    private final String serverId;
    private final String serverName;

    private EditBox ageMonthsBox;
    private MultiLineEditBox conceptBox;
    private MultiLineEditBox ruleSetBox;
    private Button submitButton;

    /**
     * Drawn near the bottom whenever it is not empty; validation errors, loading text and API
     * results all write here.
     */
    private String status = "";
    /**
     * Set from the moment a request is sent until its callback runs, so repeated clicks cannot
     * send a second request.
     */
    private boolean submitting;

    // Existing-app state: if a pending_review/voting app already exists for this
    // server, we show it and enable "edit" mode instead of "new" mode.
    private String existingApplicationId = "";
    private String existingStatus = "";
    private String existingVotingEndsAt = "";
    private int existingVoteUp = 0;
    private int existingVoteDown = 0;
    /**
     * Cleared only inside the lookup callback, so an init that runs after the answer has arrived
     * does not fetch again.
     */
    private boolean loadingExisting = true;
    /**
     * Set only by the lookup callback; it picks the header text, the submit label and whether
     * submit updates or creates.
     */
    private boolean editMode = false;

    public BoostRankApplicationScreen(Screen parent, String serverId, String serverName) {
        super(Component.translatable("iv.ui.boost_rank_application.boost_rank_beantragen"));
        this.parent = parent;
        this.serverId = serverId != null ? serverId : "";
        this.serverName = serverName != null ? serverName : "?";
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        // The panel is at most 420 px wide and keeps a 20 px margin on each side; for example, a
        // 300 px wide screen gives panelW 260 and startX 20.
        int panelW = Math.min(420, width - 40);
        int startX = cx - panelW / 2;
        int y = 70;
        ageMonthsBox = new EditBox(font, startX + 180, y, 60, 18, Component.translatable("iv.ui.boost_rank_application.alter_monate"));
        ageMonthsBox.setMaxLength(4);
        // Only up to four digits are allowed, and the empty string is allowed so the field can be
        // cleared.
        ageMonthsBox.setFilter(s -> s.matches("\\d{0,4}"));
        addRenderableWidget(ageMonthsBox);
        y += 28;
        conceptBox = new MultiLineEditBox(font, startX, y, panelW, 70, Component.translatable("iv.ui.boost_rank_application.konzept_hier_beschreiben"), Component.translatable("iv.ui.boost_rank_application.server_konzept"));
        conceptBox.setCharacterLimit(1500);
        addRenderableWidget(conceptBox);
        y += 80;
        ruleSetBox = new MultiLineEditBox(font, startX, y, panelW, 70, Component.translatable("iv.ui.boost_rank_application.regelwerk_hier_einfugen"), Component.translatable("iv.ui.boost_rank_application.regelwerk"));
        ruleSetBox.setCharacterLimit(2500);
        addRenderableWidget(ruleSetBox);
        y += 80;
        int btnW = 120;
        // The label follows editMode as it stands at this init; the lookup callback changes it
        // once the answer arrives.
        submitButton = Button.builder(Component.literal(editMode ? "Speichern" : "Absenden"), b -> submit())
                .bounds(cx - btnW - 6, height - 30, btnW, 20).build();
        addRenderableWidget(submitButton);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.boost_rank_application.abbrechen"), b -> onClose())
                .bounds(cx + 6, height - 30, btnW, 20).build());

        // Async-load existing application for this server (if any).
        if (loadingExisting && !serverId.isEmpty()) {
            status = "Lade bestehenden Antrag …";
            com.fenravan.iv.client.browser.WixGroupsApiService.fetchMyBoostRankApplication(
                    serverId,
                    (app, err) -> {
                        loadingExisting = false;
                        if (err != null) { status = "Fehler beim Laden: " + err; return; }
                        // No existing application means create mode, with the standard submit
                        // label.
                        if (app == null) { status = ""; editMode = false; submitButton.setMessage(Component.translatable("iv.ui.boost_rank_application.absenden")); return; }
                        existingApplicationId = app.applicationId();
                        existingStatus = app.status();
                        existingVotingEndsAt = app.votingEndsAt();
                        existingVoteUp = app.voteCountUp();
                        existingVoteDown = app.voteCountDown();
                        // Only pending_review and voting can still be edited; any other status
                        // fills in the stored values but leaves submit disabled.
                        boolean editable = "pending_review".equals(existingStatus) || "voting".equals(existingStatus);
                        editMode = editable;
                        // The null checks on boxes and texts keep a missing field from ending up
                        // as null in a box.
                        if (conceptBox != null)   conceptBox.setValue(app.serverConcept() != null ? app.serverConcept() : "");
                        if (ruleSetBox != null)   ruleSetBox.setValue(app.ruleSet() != null ? app.ruleSet() : "");
                        if (ageMonthsBox != null) ageMonthsBox.setValue(String.valueOf(app.serverAgeMonths()));
                        submitButton.setMessage(Component.literal(editMode ? "Änderungen speichern" : "Absenden"));
                        submitButton.active = editable;
                        status = editable
                                ? "Aktueller Antrag (" + existingStatus + ") — Änderungen möglich solange Voting läuft."
                                : "Antrag bereits abgeschlossen (Status: " + existingStatus + ") — nicht mehr editierbar.";
                    });
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int cx = width / 2;
        String header = editMode
                ? "Boost-Rank bearbeiten: " + serverName
                : "Boost-Rank beantragen für: " + serverName;
        g.drawCenteredString(font, header, cx, 10, 0xFFFFFFFF);
        if (editMode && !existingVotingEndsAt.isEmpty()) {
            // Cuts the timestamp to its first 16 characters and swaps 'T' for a space, which shows
            // an ISO-style date and time down to the minute; shorter strings are shown unchanged.
            String info = "Voting endet: " + (existingVotingEndsAt.length() >= 16
                    ? existingVotingEndsAt.substring(0, 16).replace('T', ' ')
                    : existingVotingEndsAt) + "   ·   ↑ " + existingVoteUp + "   ↓ " + existingVoteDown;
            g.drawCenteredString(font, info, cx, 58, 0xFF8CE085);
        }
        int reqY = 24;
        // The requirement lines sit 10 px apart under the header, 180 px left of centre.
        g.drawString(font, Component.translatable("iv.draw.boost_rank_application.voraussetzungen"), cx - 180, reqY, 0xFFFFAA00, false);
        g.drawString(font, Component.translatable("iv.draw.boost_rank_application.server_ist_gelistet_eingetragen"),  cx - 180, reqY + 10, 0xFFDDDDDD, false);
        g.drawString(font, Component.translatable("iv.draw.boost_rank_application.server_existiert_seit_3_monaten"), cx - 180, reqY + 20, 0xFFDDDDDD, false);
        g.drawString(font, Component.translatable("iv.draw.boost_rank_application.spielerfreundliche_regeln_regelwerk"), cx - 180, reqY + 30, 0xFFDDDDDD, false);
        // Drawn at y 74 so that it lines up beside the age box, which init places at y 70.
        g.drawString(font, Component.translatable("iv.draw.boost_rank_application.server_alter_monate"), cx - 180, 74, 0xFFFFFFFF, false);
        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, cx, height - 48, 0xFFFFCC44);
        }
    }

    private void submit() {
        // Ignores clicks while a request is still in flight.
        if (submitting) return;
        String concept = conceptBox != null ? conceptBox.getValue() : "";
        String ruleSet = ruleSetBox != null ? ruleSetBox.getValue() : "";
        int ageMonths;
        // An empty field counts as 0, and so does a parse failure; 0 then fails the three-month
        // check below.
        try { ageMonths = ageMonthsBox != null && !ageMonthsBox.getValue().isEmpty()
                ? Integer.parseInt(ageMonthsBox.getValue()) : 0; }
        catch (NumberFormatException e) { ageMonths = 0; }

        // Leading and trailing whitespace is trimmed before counting, so 29 letters padded with
        // spaces still fail.
        if (concept.trim().length() < 30) {
            status = "Bitte Konzept mit mindestens 30 Zeichen ausfüllen.";
            return;
        }
        if (ruleSet.trim().length() < 30) {
            status = "Bitte Regelwerk mit mindestens 30 Zeichen ausfüllen.";
            return;
        }
        if (ageMonths < 3) {
            status = "Server muss seit mindestens 3 Monaten existieren.";
            return;
        }
        // The button is disabled before the call; only the failure branches below enable it again.
        submitting = true;
        submitButton.active = false;
        status = editMode ? "Speichere Änderungen …" : "Sende …";
        // Update is used only if the lookup supplied an id; otherwise the form is sent as a new
        // application.
        if (editMode && !existingApplicationId.isEmpty()) {
            // UPDATE mode — patch the existing application.
            com.fenravan.iv.client.browser.WixGroupsApiService.updateBoostRankApplication(
                    existingApplicationId, concept, ruleSet, ageMonths,
                    (ok, err) -> {
                        submitting = false;
                        // On success the button stays disabled from the step before the call.
                        if (ok) {
                            status = "Antrag aktualisiert. Counts bleiben, voting läuft weiter.";
                        } else {
                            status = "Fehler: " + (err != null ? err : "unbekannt");
                            submitButton.active = true;
                        }
                    });
        } else {
            // CREATE mode — first-time application.
            com.fenravan.iv.client.browser.WixGroupsApiService.submitBoostRankApplication(
                    serverId, concept, ruleSet, ageMonths,
                    (ok, err) -> {
                        submitting = false;
                        if (ok) {
                            status = "Antrag eingereicht. Admin prüft als Nächstes.";
                            // A created application leaves submit disabled, so the same form
                            // cannot be sent twice.
                            submitButton.active = false;
                        } else {
                            status = "Fehler: " + (err != null ? err : "unbekannt");
                            submitButton.active = true;
                        }
                    });
        }
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
