/*
 * Lets the user set or remove a group's password and flip the request-required flag, then sends
 * both to the groups API service in one update. The two masked boxes must match. A non-empty
 * password is hashed on the client before sending, and an empty one is sent as an empty string.
 * The masking flag and the request flag live in fields, so the button lambdas and the box
 * formatters read the same state. The save callback reports its outcome through a status line
 * drawn under the form.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class GroupPasswordChangeScreen extends Screen {
    private final Screen parent;
    private final String groupId;
    private final String slug;
    private final String groupName;
    private boolean requestRequired;

    private EditBox passwordBox;
    private EditBox repeatBox;
    private Button saveButton;
    private String statusLine = "";
    private boolean showPassword = false;

    public GroupPasswordChangeScreen(Screen parent, String groupId, String slug, String groupName, boolean currentRequestRequired) {
        super(Component.literal("Passwort ändern — " + groupName));
        this.parent = parent;
        this.groupId = groupId;
        this.slug = slug;
        this.groupName = groupName;
        // The flag starts from the caller's current setting and changes only through its toggle
        // button.
        this.requestRequired = currentRequestRequired;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        // The layout hangs off y = height/2 - 60. At height 240 the boxes sit at y 60 and 88, the
        // flag toggle at 120 and save at 156, with the status line at 195.
        int y = this.height / 2 - 60;

        this.passwordBox = new EditBox(this.font, cx - 140, y, 280, 18,
                Component.translatable("iv.ui.group_password_change.neues_passwort"));
        this.passwordBox.setMaxLength(64);
        this.passwordBox.setHint(Component.translatable("iv.ui.group_password_change.leer_lassen_passwort_entfernen"));
        // The formatter gets the box text and shows one bullet per character unless showPassword
        // is set. Only the display changes, so getValue still returns the real text.
        this.passwordBox.setFormatter((s, pos) -> {
            if (showPassword) return FormattedCharSequence.forward(s, Style.EMPTY);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); ++i) b.append('•');
            return FormattedCharSequence.forward(b.toString(), Style.EMPTY);
        });
        this.addRenderableWidget(this.passwordBox);

        this.repeatBox = new EditBox(this.font, cx - 140, y + 28, 280, 18,
                Component.translatable("iv.ui.group_password_change.passwort_wiederholen"));
        this.repeatBox.setMaxLength(64);
        this.repeatBox.setHint(Component.translatable("iv.ui.group_password_change.zur_bestatigung"));
        this.repeatBox.setFormatter((s, pos) -> {
            if (showPassword) return FormattedCharSequence.forward(s, Style.EMPTY);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); ++i) b.append('•');
            return FormattedCharSequence.forward(b.toString(), Style.EMPTY);
        });
        this.addRenderableWidget(this.repeatBox);

        this.addRenderableWidget(Button.builder(
                Component.literal(this.showPassword ? "Verstecken" : "Anzeigen"),
                b -> {
                    this.showPassword = !this.showPassword;
                    // The toggle label is updated in place; the formatters read showPassword on
                    // each draw, so the boxes show the new state.
                    b.setMessage(Component.literal(this.showPassword ? "Verstecken" : "Anzeigen"));
                }).bounds(cx + 146, y, 70, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal(this.requestRequired ? "Antrag-Pflicht: AN" : "Antrag-Pflicht: AUS"),
                b -> {
                    this.requestRequired = !this.requestRequired;
                    b.setMessage(Component.literal(this.requestRequired ? "Antrag-Pflicht: AN" : "Antrag-Pflicht: AUS"));
                }).bounds(cx - 140, y + 60, 280, 20).build());

        this.saveButton = Button.builder(Component.translatable("iv.ui.group_password_change.speichern"), b -> onSave())
                .bounds(cx - 110, y + 96, 220, 20).build();
        this.addRenderableWidget(this.saveButton);

        // Cancel returns to the parent without sending anything.
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.group_password_change.abbrechen"), b -> Minecraft.getInstance().setScreen(this.parent))
                .bounds(cx - 50, this.height - 30, 100, 20).build());
    }

    private void onSave() {
        String pw = passwordBox.getValue();
        String rep = repeatBox.getValue();
        // The match check comes first, so two different entries are rejected even when one of them
        // is empty.
        if (!pw.equals(rep)) {
            statusLine = "§cPasswörter stimmen nicht überein.";
            return;
        }
        // Lengths 1 to 3 are refused, while zero means no password. So "abc" fails, but "" and
        // "abcd" pass.
        if (pw.length() > 0 && pw.length() < 4) {
            statusLine = "§cPasswort zu kurz (min. 4 Zeichen, leer = kein Passwort).";
            return;
        }
        String toSend = pw.isEmpty() ? "" : WixGroupsApiService.hashPassword(pw);
        // Save stays disabled until the callback fires, so a second update cannot start while one
        // is pending. It is re-enabled on both success and failure.
        saveButton.active = false;
        statusLine = "§eWird gespeichert…";
        WixGroupsApiService.updateGroupPassword(groupId, slug, toSend, requestRequired, (ok, err) -> {
            saveButton.active = true;
            if (ok) {
                statusLine = "§aGespeichert.";
            } else {
                // A null error is shown with a fixed fallback word instead of "null".
                statusLine = "§cFehler: " + (err == null ? "unbekannt" : err);
            }
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        g.drawCenteredString(this.font, this.getTitle(), cx, 20, 0xFFFFFFFF);
        super.render(g, mouseX, mouseY, partialTick);
        if (!statusLine.isEmpty()) {
            // The status strings carry § formatting codes, which override the grey default colour
            // passed here.
            g.drawCenteredString(this.font, statusLine, cx, this.height / 2 + 75, 0xFFCCCCCC);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
