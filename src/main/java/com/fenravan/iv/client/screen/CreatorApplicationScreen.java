/*
 * Builds a creator application form that collects channel details, a purpose text, opt-in flags,
 * an uploaded proof image and three policy acceptances, then sends them all in one asynchronous
 * call. init lays out the widgets top to bottom and copies values from the previous widget
 * instances, so re-initialising keeps the user's input; it also starts the legal doc fetch. The
 * fetch fills three volatile doc fields through chained callbacks. refreshDocAvailability enables
 * each View button only when its doc passes isUsableLegalDoc, and submit requires all three docs
 * to pass because it sends their version numbers. A nested read-only screen shows one doc with
 * wheel scrolling and returns to this form when closed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.WixMediaUploader;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Creator application form.
 *
 * <p>Layout (top → bottom):
 *   1. Title
 *   2. Warning banner
 *   3. Channel URL (required)
 *   4. Channel name (required) and subscriber count (optional)
 *   5. Purpose of mod use (required, at least 30 characters)
 *   6. Optional flags (tutorials, badge, group links)
 *   7. Image-proof upload button
 *   8. Three policy checkboxes (creator-AGB / creator-privacy / Code of Conduct)
 *      each with a [View] button next to it that opens SimpleDocViewerScreen
 *   9. Submit / Cancel
 *
 * <p>Legal docs are fetched asynchronously whenever the form is initialised
 * and not all docs are loaded yet.
 *
 * <p>Submit calls {@code WixGroupsApiService.submitCreatorApplicationV2} with
 * the channel URL, name, subscribers, purpose, opt-ins, policy booleans,
 * version stamps and the uploaded image URL.
 */
public class CreatorApplicationScreen extends Screen {

    /**
     * Prefix for every translation key on this screen; each key is this prefix plus a suffix such
     * as "title" or "submit".
     */
    private static final String K = "ui.intelligentvillagers.creatorapply.";

    /**
     * Screen restored by onClose.
     */
    private final Screen     parent;

    private EditBox           channelUrlBox;
    private EditBox           channelNameBox;
    private EditBox           subscribersBox;
    private MultiLineEditBox  purposeBox;
    private Checkbox          wantsTutorialsBox;
    private Checkbox          wantsBadgeBox;
    private Checkbox          wantsGroupLinksBox;
    private Checkbox          creatorAgbBox;
    private Checkbox          creatorPrivacyBox;
    private Checkbox          codeOfConductBox;
    private Button            viewAgbBtn;
    private Button            viewPrivacyBtn;
    private Button            viewCocBtn;
    private Button            submitBtn;

    /** Set after a successful {@code WixMediaUploader.pickAndUploadAvatar()} call. */
    private String proofImageUrl = "";
    /**
     * True while the image picker or upload is pending, so a second click on the upload button
     * cannot start another one; the upload callback clears it.
     */
    private boolean uploading;
    /**
     * Blocks repeated submits while a request is in flight; the response callback resets it.
     */
    private boolean submitting;
    /**
     * Last message drawn near the bottom of the screen; an empty string hides it, and
     * statusIsError selects red instead of green.
     */
    private String  status = "";
    private boolean statusIsError;

    /* Legal docs, loaded asynchronously. */
    private volatile WixGroupsApiService.LegalDocSnippet agbDoc;
    private volatile WixGroupsApiService.LegalDocSnippet privacyDoc;
    private volatile WixGroupsApiService.LegalDocSnippet cocDoc;
    /**
     * docsLoading stops a second fetch from starting while one runs; docsError keeps the last
     * failure text, which render shows only when no fetch is running.
     */
    private volatile boolean docsLoading = false;
    private volatile String  docsError   = "";

    public CreatorApplicationScreen(Screen parent) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Snapshot the current widgets before they are replaced. Minecraft calls init again on
        // resize and when setScreen returns to this screen from the doc viewer, and these old
        // instances still hold the typed text and ticks that are copied into the new widgets
        // below; on the first init they are all null.
        EditBox oldUrl = channelUrlBox, oldName = channelNameBox, oldSubs = subscribersBox;
        MultiLineEditBox oldPurpose = purposeBox;
        Checkbox oldTut = wantsTutorialsBox, oldBadge = wantsBadgeBox, oldLinks = wantsGroupLinksBox;
        Checkbox oldAgb = creatorAgbBox, oldPri = creatorPrivacyBox, oldCoc = codeOfConductBox;
        int cx = this.width / 2;
        // Panel width is capped at 520, otherwise it is the screen width minus a 40 px margin; for
        // example, width 400 gives panelW 360 and x = 200 - 180 = 20.
        int panelW = Math.min(520, this.width - 40);
        int x = cx - panelW / 2;
        // The form starts below the warning banner; each row then advances y by its height plus a
        // gap, e.g. 18 + 6 for an edit box.
        int y = 60;

        channelUrlBox = new EditBox(this.font, x, y, panelW, 18, Component.translatable(K + "url_label"));
        channelUrlBox.setMaxLength(200);
        channelUrlBox.setHint(Component.translatable(K + "url_hint"));
        if (oldUrl != null) channelUrlBox.setValue(oldUrl.getValue());
        addRenderableWidget(channelUrlBox);
        y += 24;

        // Name and subscriber count share one row: the name takes panelW - 160 and the subscriber
        // box the rightmost 150 px, leaving a 10 px gap.
        channelNameBox = new EditBox(this.font, x, y, panelW - 160, 18, Component.translatable(K + "name_label"));
        channelNameBox.setMaxLength(80);
        channelNameBox.setHint(Component.translatable(K + "name_hint"));
        if (oldName != null) channelNameBox.setValue(oldName.getValue());
        addRenderableWidget(channelNameBox);
        subscribersBox = new EditBox(this.font, x + panelW - 150, y, 150, 18, Component.translatable(K + "subs_label"));
        subscribersBox.setMaxLength(10);
        // Only strings of up to ten digits are accepted, including the empty string, so submit
        // only ever parses digits or nothing.
        subscribersBox.setFilter(s -> s.matches("\\d{0,10}"));
        subscribersBox.setHint(Component.translatable(K + "subs_hint"));
        if (oldSubs != null) subscribersBox.setValue(oldSubs.getValue());
        addRenderableWidget(subscribersBox);
        y += 24;

        purposeBox = new MultiLineEditBox(this.font, x, y, panelW, 70,
                Component.translatable(K + "purpose_hint"),
                Component.translatable(K + "purpose_label"));
        // The purpose must reach 30 trimmed characters in submit; this caps it at 2000.
        purposeBox.setCharacterLimit(2000);
        if (oldPurpose != null) purposeBox.setValue(oldPurpose.getValue());
        addRenderableWidget(purposeBox);
        y += 76;

        // Each checkbox takes its selected state from the widget it replaces, and is unchecked on
        // first init.
        wantsTutorialsBox = Checkbox.builder(Component.translatable(K + "want_tutorials"), this.font)
                .pos(x, y).selected(oldTut != null && oldTut.selected()).build();
        addRenderableWidget(wantsTutorialsBox);
        y += 18;

        wantsBadgeBox = Checkbox.builder(Component.translatable(K + "want_badge"), this.font)
                .pos(x, y).selected(oldBadge != null && oldBadge.selected()).build();
        addRenderableWidget(wantsBadgeBox);
        y += 18;

        wantsGroupLinksBox = Checkbox.builder(Component.translatable(K + "want_group_links"), this.font)
                .pos(x, y).selected(oldLinks != null && oldLinks.selected()).build();
        addRenderableWidget(wantsGroupLinksBox);
        y += 22;

        // ── Image upload row ────────────────────────────────────────────
        addRenderableWidget(Button.builder(
                proofImageUrl.isEmpty()
                        ? Component.translatable(K + "upload_prompt")
                        : Component.translatable(K + "upload_done"),
                b -> {
                    // Ignore clicks while an upload is already pending.
                    if (uploading) return;
                    uploading = true;
                    setStatus(Component.translatable(K + "upload_in_progress").getString(), false);
                    // A null or blank URL counts as a cancel and leaves any earlier proofImageUrl
                    // in place; because the button label is chosen from proofImageUrl when it is
                    // built, a re-init after a successful upload shows the done label.
                    WixMediaUploader.pickAndUploadAvatar(url -> {
                        uploading = false;
                        if (url == null || url.isBlank()) {
                            setStatus(Component.translatable(K + "upload_cancelled").getString(), false);
                        } else {
                            proofImageUrl = url;
                            setStatus(Component.translatable(K + "upload_ok").getString(), false);
                            b.setMessage(Component.translatable(K + "upload_done"));
                        }
                    });
                })
                .bounds(x, y, panelW, 18).build());
        y += 26;

        // ── Three policy accept-rows, each with a view button
        creatorAgbBox = Checkbox.builder(Component.translatable(K + "accept_creator_agb"), this.font)
                .pos(x, y).selected(oldAgb != null && oldAgb.selected()).build();
        addRenderableWidget(creatorAgbBox);
        // The lambda reads agbDoc at click time rather than at init, so it sees a doc that
        // finished loading after the button was built.
        viewAgbBtn = Button.builder(Component.translatable(K + "view_doc"),
                b -> openDocViewer("creator_agb", agbDoc))
                .bounds(x + panelW - 60, y, 60, 16).build();
        addRenderableWidget(viewAgbBtn);
        y += 20;

        creatorPrivacyBox = Checkbox.builder(Component.translatable(K + "accept_creator_privacy"), this.font)
                .pos(x, y).selected(oldPri != null && oldPri.selected()).build();
        addRenderableWidget(creatorPrivacyBox);
        viewPrivacyBtn = Button.builder(Component.translatable(K + "view_doc"),
                b -> openDocViewer("creator_privacy", privacyDoc))
                .bounds(x + panelW - 60, y, 60, 16).build();
        addRenderableWidget(viewPrivacyBtn);
        y += 20;

        codeOfConductBox = Checkbox.builder(Component.translatable(K + "accept_code_of_conduct"), this.font)
                .pos(x, y).selected(oldCoc != null && oldCoc.selected()).build();
        addRenderableWidget(codeOfConductBox);
        viewCocBtn = Button.builder(Component.translatable(K + "view_doc"),
                b -> openDocViewer("code_of_conduct", cocDoc))
                .bounds(x + panelW - 60, y, 60, 16).build();
        addRenderableWidget(viewCocBtn);
        y += 24;

        // ── Submit / Cancel ─────────────────────────────────────────────
        submitBtn = Button.builder(Component.translatable(K + "submit"), b -> submit())
                .bounds(cx - 140, this.height - 30, 160, 20).build();
        addRenderableWidget(submitBtn);
        addRenderableWidget(Button.builder(Component.translatable(K + "cancel"), b -> onClose())
                .bounds(cx + 24, this.height - 30, 120, 20).build());

        // Disable View buttons until the docs have loaded.
        viewAgbBtn.active = false;
        viewPrivacyBtn.active = false;
        viewCocBtn.active = false;
        // loadDocsIfNeeded returns early when all docs are present, so the following refresh is
        // what re-enables the View buttons after a re-init.
        loadDocsIfNeeded();
        refreshDocAvailability();
    }

    /* ── Doc fetch ───────────────────────────────────────────────────── */

    private void loadDocsIfNeeded() {
        // Two guards: a fetch is already running, or all three docs are already held; a partial
        // result (e.g. only the code of conduct missing) refetches everything.
        if (docsLoading) return;
        if (agbDoc != null && privacyDoc != null && cocDoc != null) return;
        docsLoading = true;
        docsError = "";
        String lang = guessLang();
        // Chained fetch: the creator AGB and privacy docs first, then the code of conduct. An
        // error at either stage stores the message, clears docsLoading and stops; a first-stage
        // error assigns no docs.
        WixGroupsApiService.fetchCreatorLegalDocs(lang, (agb, pri, err) -> {
            if (err != null) {
                docsError = err;
                docsLoading = false;
                refreshDocAvailability();
                return;
            }
            agbDoc      = agb;
            privacyDoc  = pri;
            WixGroupsApiService.fetchCodeOfConductDoc(lang, (coc, err2) -> {
                if (err2 != null) {
                    docsError = err2;
                    docsLoading = false;
                    refreshDocAvailability();
                    return;
                }
                cocDoc = coc;
                docsLoading = false;
                refreshDocAvailability();
            });
        });
    }

    /**
     * Null checks cover any call made before init has built the buttons.
     */
    private void refreshDocAvailability() {
        if (viewAgbBtn     != null) viewAgbBtn.active     = isUsableLegalDoc(agbDoc);
        if (viewPrivacyBtn != null) viewPrivacyBtn.active = isUsableLegalDoc(privacyDoc);
        if (viewCocBtn     != null) viewCocBtn.active     = isUsableLegalDoc(cocDoc);
    }

    private static boolean isUsableLegalDoc(WixGroupsApiService.LegalDocSnippet doc) {
        // A doc counts as usable only with a positive version and a non-blank title and body; a
        // snippet missing any of these keeps its View button disabled and blocks submit.
        return doc != null
                && doc.version > 0
                && doc.title != null && !doc.title.isBlank()
                && doc.body  != null && !doc.body.isBlank();
    }

    private static String guessLang() {
        Minecraft mc = Minecraft.getInstance();
        var lm = mc.getLanguageManager();
        String l = lm.getSelected();
        // Only German or English is requested: "de_de" gives "de", while "fr_fr" or a null
        // selection gives "en".
        return (l != null && l.toLowerCase().startsWith("de")) ? "de" : "en";
    }

    private void openDocViewer(String docType,
                               WixGroupsApiService.LegalDocSnippet snippet) {
        // Repeats the usability check, so a click that reaches here with an unusable snippet does
        // nothing.
        if (!isUsableLegalDoc(snippet)) return;
        if (minecraft != null) {
            // Passing this as parent makes the viewer's close return here, which re-runs init and
            // restores the form's values from the previous widgets.
            minecraft.setScreen(new SimpleDocViewerScreen(this, snippet.title,
                    snippet.statusLabel, snippet.body));
        }
    }

    /* ── Status helper ───────────────────────────────────────────────── */

    private void setStatus(String msg, boolean error) {
        this.status = msg;
        this.statusIsError = error;
    }

    /* ── Submit ──────────────────────────────────────────────────────── */

    private void submit() {
        if (submitting) return;
        // Checks run in order: required fields, purpose length, policy ticks, then doc
        // availability; the first failure sets an error status and returns without sending.
        String url = channelUrlBox.getValue().trim();
        String name = channelNameBox.getValue().trim();
        if (url.isEmpty() || name.isEmpty()) {
            setStatus(Component.translatable(K + "err_required").getString(), true);
            return;
        }
        String purpose = purposeBox.getValue().trim();
        // Length is measured after trimming, so 29 visible characters padded with spaces still
        // fail.
        if (purpose.length() < 30) {
            setStatus(Component.translatable(K + "err_purpose_short").getString(), true);
            return;
        }
        if (!creatorAgbBox.selected() || !creatorPrivacyBox.selected() || !codeOfConductBox.selected()) {
            setStatus(Component.translatable(K + "err_policy_required").getString(), true);
            return;
        }
        // The doc version numbers are part of the request, so a missing or unusable doc blocks
        // submit and starts another fetch attempt.
        if (!isUsableLegalDoc(agbDoc) || !isUsableLegalDoc(privacyDoc) || !isUsableLegalDoc(cocDoc)) {
            setStatus(Component.translatable(K + "err_docs_loading").getString(), true);
            loadDocsIfNeeded();
            return;
        }
        int subs = 0;
        // The subscriber count is optional: an empty field becomes 0, and so does a ten-digit
        // value above the int range, since parseInt throws for both.
        try { subs = Integer.parseInt(subscribersBox.getValue().trim()); }
        catch (NumberFormatException ignored) {}

        submitting = true;
        submitBtn.active = false;
        setStatus(Component.translatable(K + "sending").getString(), false);

        // On success the submit button stays disabled; only a failure re-enables it, with the
        // error text or a generic message.
        WixGroupsApiService.submitCreatorApplicationV2(
                url, name, subs, purpose,
                wantsTutorialsBox.selected(),
                wantsBadgeBox.selected(),
                wantsGroupLinksBox.selected(),
                creatorAgbBox.selected(),       agbDoc.version,
                creatorPrivacyBox.selected(),   privacyDoc.version,
                codeOfConductBox.selected(),    cocDoc.version,
                proofImageUrl,
                (ok, err) -> {
                    submitting = false;
                    if (ok) {
                        setStatus(Component.translatable(K + "submitted").getString(), false);
                    } else {
                        String e = err != null ? err
                                : Component.translatable(K + "err_unknown").getString();
                        setStatus(Component.translatable(K + "error", e).getString(), true);
                        submitBtn.active = true;
                    }
                });
    }

    /* ── Rendering ───────────────────────────────────────────────────── */

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { /* background is drawn in render() */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The full-screen fill is drawn here because renderBackground is a no-op; widgets are
        // drawn next, and the text afterwards so it appears on top of them.
        g.fill(0, 0, this.width, this.height, 0xE0101624);
        for (var w : renderables) w.render(g, mx, my, pt);

        int cx = this.width / 2;
        g.drawCenteredString(this.font, Component.translatable(K + "heading").getString(), cx, 10, 0xFFFFFFFF);

        // Warning banner — three lines on a dark red background.
        g.fill(20, 26, this.width - 20, 62, 0xCC4D1E1E);
        // A 2 px bright stripe along the top edge of the banner panel, which spans y 26 to 62.
        g.fill(20, 26, this.width - 20, 28, 0xFFE04A4A);
        g.drawCenteredString(this.font, Component.translatable(K + "warn_banner1").getString(), cx, 30, 0xFFFFE066);
        g.drawCenteredString(this.font, Component.translatable(K + "warn_banner2").getString(), cx, 40, 0xFFFFAAAA);
        g.drawCenteredString(this.font, Component.translatable(K + "warn_banner3").getString(), cx, 50, 0xFFFFAAAA);

        // Image hint lines below the form.
        int labelY = 282;
        // The image hints sit at a fixed y of 282 and are centred by subtracting half of each
        // string's pixel width.
        String h1 = Component.translatable(K + "hint_image1").getString();
        String h2 = Component.translatable(K + "hint_image2").getString();
        g.drawString(this.font, h1, cx - this.font.width(h1) / 2, labelY,     0xFF8A94B0, false);
        g.drawString(this.font, h2, cx - this.font.width(h2) / 2, labelY + 10, 0xFF8A94B0, false);

        // Doc-loading indicator or load-error
        if (docsLoading) {
            // The loading notice takes precedence; the error line appears only once no fetch is
            // running.
            g.drawCenteredString(this.font, Component.translatable(K + "docs_loading").getString(), cx, this.height - 70, 0xFF8A94B0);
        } else if (!docsError.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable(K + "docs_err").getString() + ": " + docsError, cx, this.height - 70, 0xFFFF8888);
        }

        if (!status.isEmpty()) {
            // Errors are drawn in light red and other messages in green.
            int color = statusIsError ? 0xFFFF8888 : 0xFF8CE085;
            g.drawCenteredString(this.font, status, cx, this.height - 50, color);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen passed to the constructor.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /* ── Inner doc-viewer screen ─────────────────────────────────────── */

    /**
     * Read-only screen that displays one legal doc inside a scrollable text
     * area. The close button returns to the creator-application form.
     */
    private static class SimpleDocViewerScreen extends Screen {
        private final Screen parent;
        private final String docTitle;
        private final String statusLabel;
        private final String body;
        /**
         * Pixel offset of the body text, kept within 0..maxScroll by mouseScrolled.
         */
        private int scroll = 0;
        /**
         * The body wrapped to innerWidth; it is rebuilt in each init, so a resize re-wraps the
         * text.
         */
        private List<FormattedCharSequence> wrapped;
        private int lineHeight = 10;
        private int innerWidth = 0;

        SimpleDocViewerScreen(Screen parent, String title, String statusLabel, String body) {
            super(Component.literal(title));
            this.parent = parent;
            this.docTitle = title;
            this.statusLabel = statusLabel;
            this.body = body;
        }

        @Override
        protected void init() {
            super.init();
            // Text width is capped at 560, otherwise it is the screen width minus 40.
            innerWidth = Math.min(560, this.width - 40);
            // Wrap the body once for fast scrolling.
            wrapped = this.font.split(Component.literal(body), innerWidth);
            int cx = this.width / 2;
            addRenderableWidget(Button.builder(
                    Component.translatable("iv.ui.creator_application.close"),
                    b -> onClose())
                .bounds(cx - 50, this.height - 26, 100, 20).build());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
            // A positive dy (wheel up) lowers the offset; each notch moves 3 lines, i.e. 30 px at
            // a line height of 10, and the result is clamped to the range 0..maxScroll.
            scroll = Mth.clamp(scroll - (int)(dy * lineHeight * 3), 0, maxScroll());
            return true;
        }

        private int maxScroll() {
            // Content height is the wrapped lines plus 60 px of padding, and the viewport is the
            // screen height minus 60. Example: 100 lines give 1060, height 480 gives 420, so
            // maxScroll is 640.
            int contentH = wrapped.size() * lineHeight + 60;
            int viewportH = this.height - 60;
            return Math.max(0, contentH - viewportH);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
            g.fill(0, 0, this.width, this.height, 0xF0080C18);
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            renderBackground(g, mx, my, pt);
            int cx = this.width / 2;
            g.drawCenteredString(this.font, docTitle, cx, 10, 0xFFFFFFFF);
            if (statusLabel != null && !statusLabel.isEmpty()) {
                g.drawCenteredString(this.font, statusLabel, cx, 22, 0xFF8A94B0);
            }

            int x = cx - innerWidth / 2;
            // Text starts at y 36, shifted up by scroll. Lines more than one line above 36 are
            // skipped, and the loop stops below height - 30, which keeps text clear of the close
            // button.
            int y = 36 - scroll;
            for (var line : wrapped) {
                if (y > this.height - 30) break;
                if (y >= 36 - lineHeight) {
                    g.drawString(this.font, line, x, y, 0xFFE6E8F0, false);
                }
                y += lineHeight;
            }
            for (var w : renderables) w.render(g, mx, my, pt);

            // Scroll bar
            if (maxScroll() > 0) {
                // The bar length is the viewport squared divided by the content height, with a
                // minimum of 20. With the numbers above, 420 * 420 / 1060 = 166, and at scroll
                // 320, barY = 36 + 320 * (420 - 166) / 640 = 163.
                int barH = Math.max(20, (this.height - 60) * (this.height - 60) / (wrapped.size() * lineHeight + 60));
                int barY = 36 + (scroll * (this.height - 60 - barH) / Math.max(1, maxScroll()));
                g.fill(this.width - 8, barY, this.width - 4, barY + barH, 0xFF4A5070);
            }
        }

        @Override
        public void onClose() {
            // Returns to the creator form, which re-initialises with its earlier input.
            if (minecraft != null) minecraft.setScreen(parent);
        }

        @Override
        public boolean isPauseScreen() { return false; }
    }
}
