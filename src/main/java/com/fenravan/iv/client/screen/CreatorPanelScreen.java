/*
 * Minecraft client screen where a creator edits a channel profile, submits and manages tutorial
 * videos and group links, and reads click totals, laid out as four sidebar tabs beside one content
 * area. Each build of the screen (init, and refresh, which clears the widgets and calls init
 * again) adds the header and tab buttons and then asks for the creator profile. Only when that
 * callback delivers a profile does buildTabWidgets add the active tab's inputs and row buttons.
 * The render pass draws the matching cards beneath those widgets with parallel coordinate
 * arithmetic, so layout numbers in buildTabWidgets and the render*Tab methods have to change
 * together. Tutorial and link lists are fetched lazily while empty and are reset to empty after
 * each successful change to force a reload, with one loading flag shared by every fetch.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.WixMediaUploader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Creator Panel — panneau unifié pour les créateurs IV.
 *
 * Onglets :
 *   1. Profil → branding chaîne + bio + links custom
 *   2. Tutoriels → CTA soumission + ma liste avec tracking clicks
 *   3. Liens groupes → création de liens avec mini-thumbnails
 *   4. Stats → récap tutoriels & liens pour le créateur
 */
public class CreatorPanelScreen extends Screen {

    /**
     * Order matters: init pairs Tab.values()[i] with the i-th label key, and render places the
     * active-tab marker from ordinal(), so reordering the constants moves both the button and its
     * marker.
     */
    private enum Tab { PROFILE, TUTORIALS, LINKS, STATS }

    /**
     * Screen that onClose shows again.
     */
    private final Screen parent;
    private Tab tab = Tab.PROFILE;
    /**
     * Null until fetchMyCreatorProfile answers with a profile. While it is null, buildTabWidgets
     * adds nothing and render shows only the loading or no-profile message.
     */
    private GroupData.CreatorProfile profile;
    /**
     * Fetched lazily by buildTabWidgets or renderStatsTab while empty. Each successful create,
     * delete or toggle replaces it with a new empty list, so the next build or frame fetches it
     * again.
     */
    private List<GroupData.MyCreatorGroupLink> myLinks = new ArrayList<>();
    private List<GroupData.CreatorTutorialCard> myTutorials = new ArrayList<>();
    /**
     * Message drawn in the content area. statusAt records when setStatus last changed it, and
     * render fades the text by that age.
     */
    private String status = "";
    private long statusAt = 0;
    /**
     * One flag shared by the profile fetch and both list fetches, so no lazy list fetch starts
     * while another fetch is pending. The empty-list cards read it to choose between a loading
     * text and an empty text.
     */
    private boolean loading = false;

    // Profile tab widgets
    private EditBox avatarBox;
    private EditBox twitterBox;
    private EditBox discordBox;
    private EditBox twitchBox;
    private MultiLineEditBox bioBox;
    private MultiLineEditBox pageDescBox;
    /**
     * Set while an avatar pick-and-upload runs, so further clicks on the upload button are ignored
     * until the callback clears it.
     */
    private boolean uploadingAvatar;
    /**
     * Working copy of the profile's custom links. The chips, addLink, removeLink and
     * toggleLinkMode change only this list, and it reaches the server only through saveProfile.
     */
    private final List<GroupData.CreatorCustomLink> editableLinks = new ArrayList<>();
    private EditBox newCustomLinkLabel;
    private EditBox newCustomLinkUrl;
    /**
     * Open mode for the next link added: true stores "mcef", false stores "external". The field
     * keeps its value across rebuilds.
     */
    private boolean newCustomLinkMcef = false;

    // Links tab
    private EditBox newLinkLabel;
    private EditBox newLinkUrl;
    private MultiLineEditBox newLinkDesc;
    /**
     * Uploaded thumbnail for the next group link. Empty means none, in which case createLink and
     * the preview fall back to a YouTube thumbnail derived from the video URL.
     */
    private String newLinkThumb = "";
    // Tutorials tab
    private EditBox newTutUrl;
    private EditBox newTutTitle;
    private EditBox newTutTags;
    private MultiLineEditBox newTutDesc;
    /**
     * Category ids sent to the server. They are parallel by index to TUT_CATEGORY_KEYS (seven
     * entries each), so both arrays must keep the same length and order for categoryLabel and the
     * category button.
     */
    private final String[] tutCategories = {
        "tutorial_basics", "tutorial_redstone", "tutorial_build",
        "tutorial_server", "showcase", "lets_play", "other"
    };
    private static final String[] TUT_CATEGORY_KEYS = {
        "ui.intelligentvillagers.creator.cat.basics",
        "ui.intelligentvillagers.creator.cat.redstone",
        "ui.intelligentvillagers.creator.cat.build",
        "ui.intelligentvillagers.creator.cat.server",
        "ui.intelligentvillagers.creator.cat.showcase",
        "ui.intelligentvillagers.creator.cat.letsplay",
        "ui.intelligentvillagers.creator.cat.other"
    };
    /**
     * Index into tutCategories, advanced by the category button and kept across rebuilds.
     */
    private int tutCategoryIdx = 0;

    /**
     * Layout values computed in init and read by both buildTabWidgets and the render methods.
     */
    private int sidebarW;
    private int contentX;
    private int contentW;
    private int contentTop;
    private boolean tinyLayout;
    private boolean compactLayout;

    /** Translation key prefix for this screen. */
    private static final String CK = "ui.intelligentvillagers.creator.";

    public CreatorPanelScreen(Screen parent) {
        super(Component.translatable(CK + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // A non-positive scale is treated as 2.0, so the thresholds below still get a usable
        // number.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        if (guiScale <= 0) guiScale = 2.0;
        // The tiny layout wins over compact. For example, width 700 at scale 2 gives compact (700
        // <= 760), width 500 gives tiny, and scale 4 gives tiny at any width.
        tinyLayout = width <= 560 || guiScale >= 4.0;
        compactLayout = !tinyLayout && (width <= 760 || guiScale >= 3.0);
        // Example: compact gives a 118 px sidebar and contentX 130. Width 700 then gives contentW
        // max(320, 700 - 130 - 16) = 554. The content width is never below 320, even on narrower
        // windows.
        sidebarW = tinyLayout ? 96 : (compactLayout ? 118 : 140);
        contentX = sidebarW + 12;
        contentW = Math.max(320, width - contentX - 16);
        contentTop = tinyLayout ? 44 : 56;

        // Header actions
        addRenderableWidget(Button.builder(Component.translatable(CK + "btn.back"), b -> onClose())
            .bounds(8, 8, 80, 20).build());
        // The preview needs profile.memberId(), so the button does nothing until the profile has
        // loaded.
        addRenderableWidget(Button.builder(Component.translatable(CK + "btn.preview"), b -> {
            if (profile == null) return;
            minecraft.setScreen(new CreatorChannelPageScreen(this, profile.memberId()));
        }).bounds(width - 112, 8, 104, 20).build());

        // Sidebar tabs
        int tabY = contentTop;
        int tabH = tinyLayout ? 22 : 26;
        // The tiny layout uses the short label keys to fit its narrower sidebar buttons.
        String[] tabKeys = tinyLayout
            ? new String[]{CK + "tab.profile", CK + "tab.tutorials_short", CK + "tab.links_short", CK + "tab.stats_short"}
            : new String[]{CK + "tab.profile", CK + "tab.tutorials", CK + "tab.links", CK + "tab.stats"};
        Tab[] tabValues = Tab.values();
        // Buttons are stacked tabH + 4 apart, so in the normal layout (tabH 26) the third tab sits
        // at contentTop + 60. A click switches the tab and rebuilds the whole screen.
        for (int i = 0; i < tabKeys.length; i++) {
            final Tab t = tabValues[i];
            addRenderableWidget(Button.builder(Component.translatable(tabKeys[i]), b -> {
                tab = t; refresh();
            }).bounds(8, tabY + i * (tabH + 4), sidebarW - 16, tabH).build());
        }

        // Runs on every init, including each refresh, so every tab switch or successful edit
        // fetches the profile again before the tab widgets reappear.
        loadProfile();
    }

    /**
     * Drops every widget and runs init again. Fields such as editableLinks, both lists and the old
     * EditBox references survive, and buildTabWidgets relies on them to restore typed text.
     */
    private void refresh() {
        clearWidgets();
        init();
    }

    private void loadProfile() {
        // Writes status directly rather than through setStatus, so statusAt is not updated here.
        loading = true;
        status = Component.translatable(CK + "status.loading").getString();
        // The callback is the only place that builds the tab widgets. An error or a null profile
        // leaves just the header and sidebar buttons, and profile takes whatever value arrived.
        WixGroupsApiService.fetchMyCreatorProfile((p, err) -> {
            loading = false;
            profile = p;
            if (err != null) setStatus(Component.translatable(CK + "status.error", err).getString());
            else if (p == null) setStatus(Component.translatable(CK + "status.no_profile").getString());
            else { setStatus(""); buildTabWidgets(); }
        });
    }

    /**
     * Null becomes an empty string, so the isEmpty checks in render never see null. The call also
     * restarts the fade timer.
     */
    private void setStatus(String s) { status = s == null ? "" : s; statusAt = System.currentTimeMillis(); }

    /**
     * Adds the widgets for the current tab, positioned from contentX and contentTop. The Tutorials
     * and Links branches return early when their feature flag is off, leaving render to draw the
     * not-enabled card.
     */
    private void buildTabWidgets() {
        if (profile == null) return;
        int x = contentX, y = contentTop;

        if (tab == Tab.PROFILE) {
            // After clearWidgets these fields still point at the previous boxes, so their text is
            // read here and put into the new boxes. Server values are used only when no earlier
            // box exists, as on the first build.
            String prevAvatar = avatarBox == null ? null : avatarBox.getValue();
            String prevBio = bioBox == null ? null : bioBox.getValue();
            String prevPageDesc = pageDescBox == null ? null : pageDescBox.getValue();
            String prevTwitter = twitterBox == null ? null : twitterBox.getValue();
            String prevDiscord = discordBox == null ? null : discordBox.getValue();
            String prevTwitch = twitchBox == null ? null : twitchBox.getValue();
            // Section 1 : Channel branding (avatar preview + URL)
            int avatarW = 64;
            // Avatar preview : card occupe tout le content, on place l'avatar + URL box à côté
            int c1x = x + 12;
            int labelW = Math.min(112, Math.max(82, contentW / 5));
            int fieldX = c1x + labelW;
            int c1y = y + 46;
            // The box starts right of the 64 px avatar preview and is contentW - 184 wide, for
            // example 216 for a content width of 400.
            avatarBox = new EditBox(font, c1x + avatarW + 12, c1y, contentW - avatarW - 120, 18,
                Component.translatable(CK + "profile.avatar_url_label"));
            avatarBox.setMaxLength(500);
            avatarBox.setHint(Component.translatable(CK + "profile.avatar_url_hint"));
            avatarBox.setValue(prevAvatar != null ? prevAvatar : profile.channelAvatar() == null ? "" : profile.channelAvatar());
            addRenderableWidget(avatarBox);
            // A null or blank URL counts as a cancel. Otherwise the callback reads the avatarBox
            // field when it runs, so the URL lands in whichever box is current even after a
            // rebuild.
            addRenderableWidget(Button.builder(Component.translatable(CK + "profile.btn.upload"), b -> {
                if (uploadingAvatar) return;
                uploadingAvatar = true;
                setStatus(Component.translatable(CK + "status.loading").getString());
                WixMediaUploader.pickAndUploadAvatar(url -> {
                    uploadingAvatar = false;
                    if (url == null || url.isBlank()) {
                        setStatus(Component.translatable(CK + "status.upload_cancelled").getString());
                        return;
                    }
                    avatarBox.setValue(url);
                    setStatus(Component.translatable(CK + "status.avatar_uploaded").getString());
                });
            }).bounds(x + contentW - 92, c1y, 80, 18).build());

            // Section 2 : Bio courte
            int c2y = y + 32 + 64 + 28;
            bioBox = new MultiLineEditBox(font, x + 12, c2y + 22, contentW - 24, 36,
                Component.translatable(CK + "profile.bio_hint"),
                Component.translatable(CK + "profile.bio_label"));
            bioBox.setCharacterLimit(500);
            bioBox.setValue(prevBio != null ? prevBio : profile.bio() == null ? "" : profile.bio());
            addRenderableWidget(bioBox);

            // Section 3 : Page description (long form)
            int c3y = c2y + 22 + 36 + 28;
            pageDescBox = new MultiLineEditBox(font, x + 12, c3y + 22, contentW - 24, 60,
                Component.translatable(CK + "profile.page_desc_hint"),
                Component.translatable(CK + "profile.page_desc_label"));
            pageDescBox.setCharacterLimit(3000);
            pageDescBox.setValue(prevPageDesc != null ? prevPageDesc : profile.pageDescription() == null ? "" : profile.pageDescription());
            addRenderableWidget(pageDescBox);

            // Section 4 : Socials (3 colonnes)
            int c4y = c3y + 22 + 60 + 28;
            // Three equal columns with two 8 px gaps inside 12 px margins on each side: contentW
            // 400 gives socW (400 - 40) / 3 = 120.
            int socW = (contentW - 24 - 16) / 3;
            int socY = c4y + 22;
            twitterBox = new EditBox(font, x + 12, socY, socW, 18,
                Component.translatable(CK + "profile.twitter_label"));
            twitterBox.setHint(Component.translatable(CK + "profile.twitter_hint"));
            twitterBox.setMaxLength(200);
            twitterBox.setValue(prevTwitter != null ? prevTwitter : profile.twitter() == null ? "" : profile.twitter());
            addRenderableWidget(twitterBox);
            discordBox = new EditBox(font, x + 12 + socW + 8, socY, socW, 18,
                Component.translatable(CK + "profile.discord_label"));
            discordBox.setHint(Component.translatable(CK + "profile.discord_hint"));
            discordBox.setMaxLength(200);
            discordBox.setValue(prevDiscord != null ? prevDiscord : profile.discord() == null ? "" : profile.discord());
            addRenderableWidget(discordBox);
            twitchBox = new EditBox(font, x + 12 + (socW + 8) * 2, socY, socW, 18,
                Component.translatable(CK + "profile.twitch_label"));
            twitchBox.setHint(Component.translatable(CK + "profile.twitch_hint"));
            twitchBox.setMaxLength(200);
            twitchBox.setValue(prevTwitch != null ? prevTwitch : profile.twitch() == null ? "" : profile.twitch());
            addRenderableWidget(twitchBox);

            // Section 5 : Custom links (chips + ajout)
            int c5y = c4y + 22 + 18 + 28;
            // Charger depuis profile si pas déjà fait
            if (editableLinks.isEmpty() && profile.customLinks() != null) {
                // Seeding only while the working list is empty keeps unsaved chip edits across
                // rebuilds. saveProfile clears the list so that the rebuilt tab seeds it from the
                // reloaded profile.
                editableLinks.addAll(profile.customLinks());
            }
            // Render chips de liens existants : boutons cliquables pour toggle mode
            int chipY = c5y + 22;
            // Each chip row is 20 px tall. The wide button toggles that link's open mode and the
            // narrow one removes it, both by the index captured at build time. That index stays
            // correct because every change rebuilds the screen.
            for (int i = 0; i < editableLinks.size(); i++) {
                final int idx = i;
                GroupData.CreatorCustomLink l = editableLinks.get(i);
                // Any openMode other than "mcef" is labelled as browser mode.
                String modeTag = "mcef".equals(l.openMode()) ? Component.translatable(CK + "profile.link.mode_ingame").getString() : Component.translatable(CK + "profile.link.mode_browser").getString();
                String btnText = "[" + modeTag + "] " + l.label() + " · " + shortenUrl(l.url(), 32);
                addRenderableWidget(Button.builder(Component.literal(btnText), b -> toggleLinkMode(idx))
                    .bounds(x + 12, chipY, contentW - 24 - 28, 18).build());
                addRenderableWidget(Button.builder(Component.translatable(CK + "profile.btn.remove"), b -> removeLink(idx))
                    .bounds(x + contentW - 36, chipY, 24, 18).build());
                chipY += 20;
            }
            // Form ajout
            int composerY = chipY;
            // The two inputs split the width left after margins, gaps and the 80 px mode button:
            // contentW 400 gives (400 - 120) / 2 = 140 each.
            int lblW = (contentW - 24 - 8 - 80 - 8) / 2;
            newCustomLinkLabel = new EditBox(font, x + 12, composerY, lblW, 18, Component.translatable(CK + "profile.custom_link_label"));
            newCustomLinkLabel.setMaxLength(60);
            newCustomLinkLabel.setHint(Component.translatable(CK + "profile.custom_link_label"));
            addRenderableWidget(newCustomLinkLabel);
            newCustomLinkUrl = new EditBox(font, x + 12 + lblW + 8, composerY, lblW, 18, Component.translatable(CK + "profile.custom_link_url"));
            newCustomLinkUrl.setMaxLength(500);
            newCustomLinkUrl.setHint(Component.translatable(CK + "profile.custom_link_url_hint"));
            addRenderableWidget(newCustomLinkUrl);
            // Mode toggle pour le nouveau lien
            addRenderableWidget(Button.builder(Component.translatable(newCustomLinkMcef ? CK + "profile.mode_mcef" : CK + "profile.mode_browser"), b -> {
                newCustomLinkMcef = !newCustomLinkMcef;
                b.setMessage(Component.translatable(newCustomLinkMcef ? CK + "profile.mode_mcef" : CK + "profile.mode_browser"));
            }).bounds(x + contentW - 88, composerY, 76, 18).build());
            // Add and save share the row below the composer: add is left-aligned and save is
            // right-aligned.
            addRenderableWidget(Button.builder(Component.translatable(CK + "profile.btn.add_link"), b -> addLink())
                .bounds(x + 12, composerY + 22, 160, 18).build());

            // Save button (footer)
            addRenderableWidget(Button.builder(Component.translatable(CK + "profile.btn.save"), b -> saveProfile())
                .bounds(x + contentW - 168, composerY + 22, 156, 18).build());
        } else if (tab == Tab.TUTORIALS) {
            // No tutorial widgets are added when tutorials are disabled.
            if (!profile.tutorialsEnabled()) return; // CTA géré dans render
            // Form CTA card
            int c1x = x + 12;
            // The label column is clamped to 82..112 px: contentW 400 gives 400 / 5 = 80, raised
            // to 82, and contentW 600 gives 120, capped at 112.
            int labelW = Math.min(112, Math.max(82, contentW / 5));
            int fieldX = c1x + labelW;
            int c1y = y + 46;
            // The URL box ends at x + contentW - 152, 12 px left of the 128 px thumbnail preview
            // that renderTutorialsTab draws at x + contentW - 140.
            newTutUrl = new EditBox(font, fieldX, c1y, contentW - 24 - 140 - labelW, 18, Component.translatable(CK + "tutorial.video_url_label"));
            newTutUrl.setHint(Component.translatable(CK + "tutorial.video_url_hint"));
            newTutUrl.setMaxLength(300);
            addRenderableWidget(newTutUrl);
            // The title row starts 80 px below the URL row, clearing the 72 px tall thumbnail
            // preview beside the URL box.
            int titleY = c1y + 80;
            newTutTitle = new EditBox(font, fieldX, titleY, contentW - 24 - labelW, 18, Component.translatable(CK + "tutorial.title_label"));
            newTutTitle.setHint(Component.translatable(CK + "tutorial.title_hint"));
            newTutTitle.setMaxLength(100);
            addRenderableWidget(newTutTitle);
            int descY = titleY + 22;
            newTutDesc = new MultiLineEditBox(font, fieldX, descY, contentW - 24 - labelW, 46,
                Component.translatable(CK + "tutorial.desc_hint"),
                Component.translatable(CK + "tutorial.desc_label"));
            newTutDesc.setCharacterLimit(500);
            addRenderableWidget(newTutDesc);
            int tagsY = descY + 52;
            newTutTags = new EditBox(font, fieldX, tagsY, contentW - 24 - labelW, 18, Component.translatable(CK + "tutorial.tags_label"));
            newTutTags.setHint(Component.translatable(CK + "tutorial.tags_hint"));
            newTutTags.setMaxLength(260);
            addRenderableWidget(newTutTags);
            int catY = tagsY + 22;
            // Each click moves to the next category and wraps: with seven ids, index 6 goes back
            // to 0.
            addRenderableWidget(Button.builder(Component.translatable(CK + "tutorial.category_label", Component.translatable(TUT_CATEGORY_KEYS[tutCategoryIdx])), b -> {
                tutCategoryIdx = (tutCategoryIdx+1) % tutCategories.length;
                b.setMessage(Component.translatable(CK + "tutorial.category_label", Component.translatable(TUT_CATEGORY_KEYS[tutCategoryIdx])));
            }).bounds(c1x, catY, 220, 18).build());
            addRenderableWidget(Button.builder(Component.translatable(CK + "tutorial.btn.submit"), b -> submitTutorial())
                .bounds(x + contentW - 12 - 140, catY, 140, 18).build());

            // Liste de mes tutoriels
            if (myTutorials.isEmpty() && !loading) {
                loading = true;
                WixGroupsApiService.fetchF12CreatorTutorials(profile.memberId(), null, null, (list, err) -> {
                    loading = false;
                    myTutorials = list != null ? list : new ArrayList<>();
                    if (!myTutorials.isEmpty()) refresh();
                });
            }
            int rowsTop = catY + 40; // espace après le form
            // Rows are 56 px apart, and buttons stop at the first row that would end within 20 px
            // of the screen bottom, so only the rows that fit get buttons.
            for (int i = 0; i < myTutorials.size(); i++) {
                int rowY = rowsTop + i * 56;
                if (rowY + 56 > height - 20) break;
                final var t = myTutorials.get(i);
                int btnRight = x + contentW - 12;
                // Three 22 px buttons, right-aligned 26 px apart: delete, then edit, then the
                // featured star, each bound to the row's tutorial object.
                addRenderableWidget(Button.builder(Component.translatable(CK + "tutorial.btn.delete"), b -> deleteTutorial(t.tutorialId()))
                    .bounds(btnRight - 22, rowY + 6, 22, 18).build());
                addRenderableWidget(Button.builder(Component.translatable(CK + "tutorial.btn.edit"), b -> openEditTutorial(t))
                    .bounds(btnRight - 22 - 26, rowY + 6, 22, 18).build());
                addRenderableWidget(Button.builder(Component.translatable(t.featured() ? CK + "tutorial.btn.star_on" : CK + "tutorial.btn.star_off"),
                    b -> toggleFeatured(t))
                    .bounds(btnRight - 22 - 26 - 26, rowY + 6, 22, 18).build());
            }
        } else if (tab == Tab.LINKS) {
            // No link widgets are added when group links are disabled.
            if (!profile.groupLinksEnabled()) return; // CTA géré dans render
            // Form création lien
            int c1x = x + 12;
            int labelW = Math.min(112, Math.max(82, contentW / 5));
            int fieldX = c1x + labelW;
            int c1y = y + 46;
            // Same geometry as the tutorial URL box, leaving room for the thumbnail preview drawn
            // by renderLinksTab.
            newLinkUrl = new EditBox(font, fieldX, c1y, contentW - 24 - 140 - labelW, 18, Component.translatable(CK + "tutorial.video_url_label"));
            newLinkUrl.setMaxLength(300);
            newLinkUrl.setHint(Component.translatable(CK + "link.video_url_hint"));
            addRenderableWidget(newLinkUrl);
            int labelY = c1y + 80;
            newLinkLabel = new EditBox(font, fieldX, labelY, contentW - 24 - labelW, 18, Component.translatable(CK + "profile.custom_link_label"));
            newLinkLabel.setMaxLength(60);
            newLinkLabel.setHint(Component.translatable(CK + "link.label_hint"));
            addRenderableWidget(newLinkLabel);
            int descY = labelY + 22;
            newLinkDesc = new MultiLineEditBox(font, fieldX, descY, contentW - 24 - labelW, 40,
                Component.translatable(CK + "link.desc_hint"),
                Component.translatable(CK + "link.desc_label"));
            newLinkDesc.setCharacterLimit(300);
            addRenderableWidget(newLinkDesc);
            // Thumb upload button
            int btnY = descY + 46;
            // The thumbnail reuses the avatar picker. A null or blank result keeps any earlier
            // thumbnail and reports a cancel. On success the button relabels itself in place.
            addRenderableWidget(Button.builder(Component.translatable(newLinkThumb.isEmpty() ? CK + "link.thumb_optional" : CK + "link.thumb_set"), b -> {
                setStatus(Component.translatable(CK + "status.loading_thumbnail").getString());
                WixMediaUploader.pickAndUploadAvatar(url -> {
                    if (url == null || url.isBlank()) { setStatus(Component.translatable(CK + "status.upload_cancelled").getString()); return; }
                    newLinkThumb = url;
                    setStatus(Component.translatable(CK + "status.thumbnail_set").getString());
                    b.setMessage(Component.translatable(CK + "link.thumb_set"));
                });
            }).bounds(c1x, btnY, 240, 18).build());
            addRenderableWidget(Button.builder(Component.translatable(CK + "link.btn.create"), b -> createLink())
                .bounds(x + contentW - 12 - 140, btnY, 140, 18).build());

            // Liste de mes liens
            if (myLinks.isEmpty() && !loading) {
                loading = true;
                WixGroupsApiService.fetchMyGroupLinks((list, err) -> {
                    loading = false;
                    myLinks = list != null ? list : new ArrayList<>();
                    if (!myLinks.isEmpty()) refresh();
                });
            }
            int rowsTop = btnY + 32;
            for (int i = 0; i < myLinks.size(); i++) {
                int rowY = rowsTop + i * 56;
                if (rowY + 56 > height - 20) break;
                final var l = myLinks.get(i);
                int btnRight = x + contentW - 12;
                addRenderableWidget(Button.builder(Component.translatable(CK + "tutorial.btn.delete"), b -> deleteLink(l.linkId()))
                    .bounds(btnRight - 22, rowY + 6, 22, 18).build());
                // The toggle's label shows the link's current state, and clicking it asks for the
                // opposite one.
                addRenderableWidget(Button.builder(Component.translatable(l.isActive() ? CK + "link.active" : CK + "link.inactive"), b -> toggleLinkActive(l))
                    .bounds(btnRight - 22 - 26, rowY + 6, 22, 18).build());
            }
        }
    }

    // ── Profile actions ──

    private void saveProfile() {
        if (profile == null) return;
        setStatus(Component.translatable(CK + "status.saving").getString());
        // Only the page description is null-guarded. The other boxes are read directly because the
        // save button exists only after the profile branch created them.
        String pageDesc = (pageDescBox == null) ? null : pageDescBox.getValue();
        WixGroupsApiService.updateMyCreatorProfileFull(
            bioBox.getValue(), avatarBox.getValue(), pageDesc,
            new ArrayList<>(editableLinks),
            twitterBox.getValue(), discordBox.getValue(), twitchBox.getValue(),
            (ok, err) -> {
                setStatus(ok ? Component.translatable(CK + "status.saved").getString() : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
                if (ok) {
                    // Clearing before refresh makes the rebuilt tab seed the chips from the
                    // reloaded profile rather than keep the local entries.
                    editableLinks.clear();
                    refresh(); // reload pour rafraîchir le profil avec les nouveaux liens
                }
            });
    }

    /** Bascule le openMode d'un lien custom de "external" à "mcef" et inversement. */
    private void toggleLinkMode(int idx) {
        // Guards against an index that no longer fits the list.
        if (idx < 0 || idx >= editableLinks.size()) return;
        GroupData.CreatorCustomLink l = editableLinks.get(idx);
        // "mcef" becomes "external"; any other value, null included, becomes "mcef". The entry is
        // replaced by a new object carrying the same label and URL.
        String newMode = "mcef".equals(l.openMode()) ? "external" : "mcef";
        editableLinks.set(idx, new GroupData.CreatorCustomLink(l.label(), l.url(), newMode));
        refresh();
    }

    private void removeLink(int idx) {
        if (idx < 0 || idx >= editableLinks.size()) return;
        editableLinks.remove(idx);
        refresh();
    }

    private void addLink() {
        if (newCustomLinkLabel == null || newCustomLinkUrl == null) return;
        String label = newCustomLinkLabel.getValue().trim();
        String url = newCustomLinkUrl.getValue().trim();
        if (label.length() < 2) { setStatus(Component.translatable(CK + "status.label_too_short").getString()); return; }
        if (!url.startsWith("https://")) { setStatus(Component.translatable(CK + "status.url_must_https").getString()); return; }
        if (editableLinks.size() >= 10) { setStatus(Component.translatable(CK + "status.max_10_links").getString()); return; }
        editableLinks.add(new GroupData.CreatorCustomLink(label, url, newCustomLinkMcef ? "mcef" : "external"));
        newCustomLinkLabel.setValue(""); newCustomLinkUrl.setValue("");
        refresh();
    }

    /**
     * Keeps the result at max characters: a 40-character URL with max 32 becomes its first 31
     * characters plus one ellipsis character.
     */
    private static String shortenUrl(String url, int max) {
        if (url == null) return "";
        if (url.length() <= max) return url;
        return url.substring(0, max - 1) + "…";
    }

    // ── Tutorial actions ──

    private void toggleFeatured(GroupData.CreatorTutorialCard t) {
        boolean newVal = !t.featured();
        // Check pas dépasser 4 featured (côté client)
        int currentFeatured = 0;
        // The four-item cap applies only when turning a star on, counted from the cached list:
        // with 4 already featured a fifth is refused locally, while unfeaturing always goes
        // through.
        for (GroupData.CreatorTutorialCard x : myTutorials) if (x.featured()) currentFeatured++;
        if (newVal && currentFeatured >= 4) {
            setStatus(Component.translatable(CK + "status.max_4_featured").getString());
            return;
        }
        setStatus(Component.translatable(CK + "status.saving").getString());
        WixGroupsApiService.toggleMyTutorialFeatured(t.tutorialId(), newVal, (ok, err) -> {
            setStatus(ok ? (newVal ? Component.translatable(CK + "status.star_featured").getString() : Component.translatable(CK + "status.star_unfeatured").getString())
                        : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
            // A successful change empties the cache and rebuilds, so the tutorial branch fetches
            // the updated stars.
            if (ok) { myTutorials = new ArrayList<>(); refresh(); }
        });
    }

    /**
     * Reads the tutorial inputs without null checks, relying on the submit button existing only
     * after they were built. The category id comes from tutCategories at the current index.
     */
    private void submitTutorial() {
        setStatus(Component.translatable(CK + "status.sending").getString());
        WixGroupsApiService.submitMyCreatorTutorial(
            newTutUrl.getValue(), newTutTitle.getValue(), newTutDesc.getValue(),
            tutCategories[tutCategoryIdx],
            parseTags(newTutTags == null ? "" : newTutTags.getValue()),
            (ok, err) -> {
                setStatus(ok ? Component.translatable(CK + "status.tutorial_published").getString() : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
                // On success the form is cleared and the cache emptied, but nothing is rebuilt
                // here. The list reloads on the next rebuild or Stats frame.
                if (ok) { newTutUrl.setValue(""); newTutTitle.setValue(""); newTutDesc.setValue(""); if (newTutTags != null) newTutTags.setValue(""); myTutorials = new ArrayList<>(); }
            });
    }

    private void deleteTutorial(String tutorialId) {
        setStatus(Component.translatable(CK + "status.deleting").getString());
        WixGroupsApiService.removeMyCreatorTutorial(tutorialId, (ok, err) -> {
            setStatus(ok ? Component.translatable(CK + "status.tutorial_removed").getString() : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
            if (ok) {
                myTutorials = new ArrayList<>(); // force reload
                refresh();
            }
        });
    }

    /** Ouvre l'écran d'édition d'un CreatorTutorial existant. */
    private void openEditTutorial(GroupData.CreatorTutorialCard t) {
        // Passes this screen as the edit screen's parent.
        if (minecraft != null) {
            minecraft.setScreen(new CreatorTutorialEditScreen(this, t));
        }
    }

    private void toggleLinkActive(GroupData.MyCreatorGroupLink link) {
        boolean newState = !link.isActive();
        setStatus(Component.translatable(newState ? CK + "status.activating" : CK + "status.deactivating").getString());
        // Sends the inverted state. On success the link cache is emptied and the screen rebuilt so
        // the row shows the server's state.
        WixGroupsApiService.setMyGroupLinkActive(link.linkId(), newState, (ok, err) -> {
            setStatus(ok ? (newState ? Component.translatable(CK + "status.now_active").getString() : Component.translatable(CK + "status.now_inactive").getString())
                        : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
            if (ok) { myLinks = new ArrayList<>(); refresh(); }
        });
    }

    /**
     * Splits on commas, trims, drops empty parts and keeps at most the first 8 tags: "redstone, ,
     * farm ,x" gives [redstone, farm, x], and null gives an empty list.
     */
    private static List<String> parseTags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String part : raw.split(",")) {
            String t = part.trim();
            if (!t.isEmpty() && out.size() < 8) out.add(t);
        }
        return out;
    }

    // ── Link actions ──

    private void createLink() {
        setStatus(Component.translatable(CK + "status.sending").getString());
        // An uploaded thumbnail wins. Otherwise a YouTube thumbnail derived from the video URL is
        // used, and if none can be derived the blank value is sent unchanged.
        String thumb = newLinkThumb;
        if (thumb == null || thumb.isBlank()) {
            String yt = CreatorImageHelper.youtubeThumbnailUrl(newLinkUrl.getValue());
            if (yt != null) thumb = yt;
        }
        WixGroupsApiService.createMyGroupLink(
            newLinkLabel.getValue(), newLinkUrl.getValue(), thumb,
            newLinkDesc.getValue(),
            (ok, err) -> {
                setStatus(ok ? Component.translatable(CK + "status.link_created").getString() : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
                // Clears the inputs and thumbnail and empties the link cache without rebuilding,
                // so the list reloads on the next rebuild or Stats frame.
                if (ok) { newLinkLabel.setValue(""); newLinkUrl.setValue(""); newLinkDesc.setValue(""); newLinkThumb = ""; myLinks = new ArrayList<>(); }
            });
    }

    private void deleteLink(String linkId) {
        setStatus(Component.translatable(CK + "status.deleting").getString());
        WixGroupsApiService.deleteMyGroupLink(linkId, (ok, err) -> {
            // Deletion success empties the link cache and rebuilds, refetching the remaining
            // links.
            setStatus(ok ? Component.translatable(CK + "status.link_deleted").getString() : Component.translatable(CK + "status.error", err == null ? "" : err).getString());
            if (ok) { myLinks = new ArrayList<>(); refresh(); }
        });
    }

    /**
     * render never calls super.render; it paints its own full-screen fill and draws each
     * renderable itself, so the default background is switched off here.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Full-screen overlay background
        g.fill(0, 0, width, height, 0xFF0A0A18);
        // Header bar
        g.fill(0, 0, width, 36, 0xFF0E1624);
        g.fill(0, 36, width, 37, 0xFF2A3548);
        g.drawCenteredString(font, Component.translatable(CK + "panel_header"), width / 2, 14, 0xFFFFD700);
        // Sidebar background
        g.fill(0, 37, sidebarW, height, 0xFF0D1422);
        g.fill(sidebarW, 37, sidebarW + 1, height, 0xFF2A3548);
        // Sidebar active tab indicator
        int tabY = contentTop; int tabH = tinyLayout ? 22 : 26;
        int tabIdx = tab.ordinal();
        // The marker sits at x 4..7 beside the active tab, using the same tabY and tabH arithmetic
        // as the buttons in init.
        g.fill(4, tabY + tabIdx*(tabH+4), 7, tabY + tabIdx*(tabH+4) + tabH, 0xFFFFD700);

        // Before a profile arrives only the header and sidebar widgets exist. They are still drawn
        // so Back and the tabs stay usable.
        if (profile == null) {
            int cx = width/2;
            g.drawCenteredString(font, Component.translatable(loading ? CK + "status.loading_bullet" : CK + "status.no_profile_short").getString(), cx, height/2, 0xFFBBBBBB);
            if (!status.isEmpty()) g.drawCenteredString(font, status, cx, height/2 + 14, 0xFFFFCC66);
            for (Renderable w : renderables) w.render(g, mx, my, pt);
            return;
        }

        // Content of the active tab
        if (tab == Tab.PROFILE) renderProfileTab(g);
        else if (tab == Tab.TUTORIALS) renderTutorialsTab(g);
        else if (tab == Tab.LINKS) renderLinksTab(g);
        else if (tab == Tab.STATS) renderStatsTab(g);

        // Widgets are drawn after the cards so the inputs appear on top of their backgrounds.
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        // Status message (fade)
        if (!status.isEmpty()) {
            long age = System.currentTimeMillis() - statusAt;
            // The fade has three steps: full alpha for the first 2 s, 170 until 4 s, then 85. For
            // example, an age of 3000 ms gives colour 0xAAFFCC66. The message stays at 85 until
            // replaced.
            int alpha = age > 4000 ? 85 : (age > 2000 ? 170 : 255);
            int col = (alpha << 24) | 0xFFCC66;
            g.drawCenteredString(font, status, contentX + contentW / 2, height - 14, col);
        }
    }

    // ── Rendu profil ──
    private void renderProfileTab(GuiGraphics g) {
        int x = contentX, y = contentTop;
        int c1h = 86;
        // Section 1 card
        drawCard(g, x, y, contentW, c1h, Component.translatable(CK + "profile.card.channel_branding").getString(), 0xFFFFCC66);
        // Avatar preview 64×64
        int avY = y + 16, avatarW = 64;
        // The preview reads avatarBox live, so typing or uploading a URL changes the image on the
        // next frame. The stored avatar is used only before the box exists.
        CreatorImageHelper.drawRemoteImage(g, avatarBox != null ? avatarBox.getValue() : profile.channelAvatar(),
            x + 12, avY, avatarW, avatarW, 0xFF121A2A);
        g.fill(x + 12, avY, x + 12 + avatarW, avY + 1, 0xFFFFCC66);
        g.drawString(font, Component.translatable(CK + "profile.avatar_heading"), x + 12 + avatarW + 12, avY - 14, 0xFF8A94B0, false);

        // Section 2 card bio
        y += c1h + 12;
        drawCard(g, x, y, contentW, 66, Component.translatable(CK + "profile.card.short_bio").getString(), 0xFFB07AFF);
        // (bioBox widget rendered automatically)
        // Section 3 card page desc
        y += 66 + 12;
        drawCard(g, x, y, contentW, 90, Component.translatable(CK + "profile.card.page_description").getString(), 0xFFB07AFF);
        y += 90 + 12;
        // Section 4 card socials
        drawCard(g, x, y, contentW, 48, Component.translatable(CK + "profile.card.socials").getString(), 0xFF5090FF);
        y += 48 + 12;
        // Section 5 card custom links
        int linkCount = editableLinks.size();
        // The card grows 20 px per chip to match the chip rows: 3 links give 22 + 60 + 48 = 130
        // px.
        int linkCardH = 22 + linkCount * 20 + 48; // title + chips + composer area
        drawCard(g, x, y, contentW, linkCardH, Component.translatable(CK + "profile.card.custom_links").getString(), 0xFF2ECC71);
    }

    // ── Rendu tutoriels ──
    private void renderTutorialsTab(GuiGraphics g) {
        int x = contentX, y = contentTop;
        // When tutorials are disabled, this card replaces the form.
        if (!profile.tutorialsEnabled()) {
            drawCard(g, x, y, contentW, 80, Component.translatable(CK + "tutorial.card.not_enabled").getString(), 0xFF8A94B0);
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.not_enabled_1").getString(), x + contentW/2, y + 36, 0xFFFFCC66);
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.not_enabled_2").getString(), x + contentW/2, y + 50, 0xFF8A94B0);
            return;
        }
        int cardH = 236;
        drawCard(g, x, y, contentW, cardH, Component.translatable(CK + "tutorial.card.submit_new").getString(), 0xFF5090FF);
        // Split: form fields à gauche, vignette YouTube thumbnail à droite
        int urlY = y + 46;
        int thumbW = 128, thumbH = 72;
        int thumbX = x + contentW - 12 - thumbW;
        // Help text stops short of the thumbnail column but gets at least 80 px.
        int helpW = Math.max(80, thumbX - x - 20);
        drawHelpLine(g, CK + "tutorial.help.where", x + 12, y + 20, helpW);
        drawHelpLine(g, CK + "tutorial.help.steps", x + 12, y + 31, helpW);
        int labelW = Math.min(112, Math.max(82, contentW / 5));
        int labelX = x + 12;
        // Label offsets follow the widget rows in buildTabWidgets: URL at urlY, title 80 below,
        // description 22 below that, tags 52 further.
        drawFormLabel(g, CK + "tutorial.video_url_label", labelX, urlY + 4, labelW - 6);
        drawFormLabel(g, CK + "tutorial.title_label", labelX, urlY + 84, labelW - 6);
        drawFormLabel(g, CK + "tutorial.desc_label", labelX, urlY + 106, labelW - 6);
        drawFormLabel(g, CK + "tutorial.tags_label", labelX, urlY + 158, labelW - 6);
        String ytUrl = newTutUrl == null ? "" : newTutUrl.getValue();
        // The preview is recomputed each frame from the typed URL. A null result means no
        // thumbnail could be derived, so placeholder text is drawn over the empty slot.
        String ytThumb = CreatorImageHelper.youtubeThumbnailUrl(ytUrl);
        CreatorImageHelper.drawRemoteImage(g, ytThumb, thumbX, urlY, thumbW, thumbH, 0xFF121A2A);
        if (ytThumb == null) {
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.thumbnail_preview"), thumbX + thumbW/2, urlY + thumbH/2 - 4, 0xFF5A6678);
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.enter_yt_url"), thumbX + thumbW/2, urlY + thumbH/2 + 6, 0xFF5A6678);
        }
        drawHelpLine(g, CK + "tutorial.help.thumbnail", thumbX, urlY + thumbH + 4, thumbW);
        y += cardH + 12;
        // "Mes tutoriels soumis" card
        int rowsTop = y;
        // With an empty cache, a short card shows either the loading text or the no-tutorials
        // text, depending on the shared loading flag.
        if (myTutorials.isEmpty()) {
            drawCard(g, x, y, contentW, 40, Component.translatable(CK + "tutorial.card.my_title", 0).getString(), 0xFFFFCC66);
            g.drawCenteredString(font, Component.translatable(loading ? CK + "tutorial.loading_short" : CK + "tutorial.no_tutorials_yet").getString(), x + contentW/2, y + 22, 0xFF8A94B0);
            return;
        }
        // Card height is 56 per tutorial plus 28, capped at the space left above a 30 px bottom
        // margin.
        drawCard(g, x, y, contentW, Math.min(height - y - 30, myTutorials.size() * 56 + 28),
            Component.translatable(CK + "tutorial.card.my_title", myTutorials.size()).getString(), 0xFFFFCC66);
        int listY = y + 24;
        for (int i = 0; i < myTutorials.size(); i++) {
            int rowY = listY + i * 56;
            // Drawing stops at the first row that would end within 30 px of the bottom.
            if (rowY + 56 > height - 30) break;
            var t = myTutorials.get(i);
            renderTutorialRow(g, t, x + 8, rowY, contentW - 16);
        }
    }

    private void renderTutorialRow(GuiGraphics g, GroupData.CreatorTutorialCard t, int x, int y, int w) {
        g.fill(x, y, x + w, y + 52, 0xFF101828);
        g.fill(x, y, x + 3, y + 52, t.featured() ? 0xFFFFCC66 : 0xFF5090FF);
        // thumbnail 72×40
        CreatorImageHelper.drawRemoteImage(g, CreatorImageHelper.youtubeThumbnailUrl(t.videoUrl()), x+8, y+6, 72, 40, 0xFF0B1016);
        // Text begins 88 px in, right of the 72 px thumbnail. Titles are cut to fit without an
        // ellipsis, while descriptions are flattened to one line and get an ellipsis when cut.
        int textRight = w - 88;
        String title = t.title() == null ? "" : t.title();
        if (font.width(title) > textRight) title = font.plainSubstrByWidth(title, textRight);
        g.drawString(font, title, x+88, y+8, 0xFFFFFFFF, false);
        // Known category ids show their translated name; unknown ids appear as stored.
        String cat = categoryLabel(t.category());
        g.drawString(font, cat, x+88, y+20, 0xFF8A94B0, false);
        String desc = t.description() == null ? "" : t.description().replace('\n', ' ');
        if (font.width(desc) > textRight) desc = font.plainSubstrByWidth(desc, textRight) + "…";
        g.drawString(font, desc, x+88, y+30, 0xFFAEB8D4, false);
        g.drawString(font, Component.translatable(CK + "tutorial.vrrw_clicks", t.clickCount()), x+88, y+40, 0xFF8A94B0, false);
    }

    // ── Rendu liens ──
    private void renderLinksTab(GuiGraphics g) {
        int x = contentX, y = contentTop;
        if (!profile.groupLinksEnabled()) {
            drawCard(g, x, y, contentW, 80, Component.translatable(CK + "link.card.not_enabled").getString(), 0xFF8A94B0);
            g.drawCenteredString(font, Component.translatable(CK + "link.not_enabled_1").getString(), x + contentW/2, y + 36, 0xFFFFCC66);
            g.drawCenteredString(font, Component.translatable(CK + "link.not_enabled_2").getString(), x + contentW/2, y + 50, 0xFF8A94B0);
            return;
        }
        int cardH = 206;
        drawCard(g, x, y, contentW, cardH, Component.translatable(CK + "link.card.new_link").getString(), 0xFF2ECC71);
        int urlY = y + 46;
        int thumbW = 128, thumbH = 72;
        int thumbX = x + contentW - 12 - thumbW;
        int helpW = Math.max(80, thumbX - x - 20);
        drawHelpLine(g, CK + "link.help.where", x + 12, y + 20, helpW);
        drawHelpLine(g, CK + "link.help.steps", x + 12, y + 31, helpW);
        int labelW = Math.min(112, Math.max(82, contentW / 5));
        int labelX = x + 12;
        drawFormLabel(g, CK + "tutorial.video_url_label", labelX, urlY + 4, labelW - 6);
        drawFormLabel(g, CK + "profile.custom_link_label", labelX, urlY + 84, labelW - 6);
        drawFormLabel(g, CK + "link.desc_label", labelX, urlY + 106, labelW - 6);
        String ytUrl = newLinkUrl == null ? "" : newLinkUrl.getValue();
        // An uploaded thumbnail takes precedence over one derived from the typed URL.
        String ytThumb = (newLinkThumb != null && !newLinkThumb.isBlank()) ? newLinkThumb : CreatorImageHelper.youtubeThumbnailUrl(ytUrl);
        CreatorImageHelper.drawRemoteImage(g, ytThumb, thumbX, urlY, thumbW, thumbH, 0xFF121A2A);
        if (ytThumb == null) {
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.thumbnail_preview"), thumbX + thumbW/2, urlY + thumbH/2 - 4, 0xFF5A6678);
            g.drawCenteredString(font, Component.translatable(CK + "tutorial.enter_yt_or_upload"), thumbX + thumbW/2, urlY + thumbH/2 + 6, 0xFF5A6678);
        }
        drawHelpLine(g, CK + "link.help.thumbnail", thumbX, urlY + thumbH + 4, thumbW);
        y += cardH + 12;
        // Liste de mes liens
        if (myLinks.isEmpty()) {
            drawCard(g, x, y, contentW, 40, Component.translatable(CK + "link.card.my_links", 0, 0).getString(), 0xFF2ECC71);
            g.drawCenteredString(font, Component.translatable(loading ? CK + "tutorial.loading_short" : CK + "link.no_links_yet").getString(), x + contentW/2, y + 22, 0xFF8A94B0);
            return;
        }
        // The active count feeds the card title as active out of total.
        int activeCount = 0; for (var l : myLinks) if (l.isActive()) activeCount++;
        drawCard(g, x, y, contentW, Math.min(height - y - 30, myLinks.size() * 56 + 28),
            Component.translatable(CK + "link.card.my_links", activeCount, myLinks.size()).getString(), 0xFF2ECC71);
        int listY = y + 24;
        for (int i = 0; i < myLinks.size(); i++) {
            int rowY = listY + i * 56;
            if (rowY + 56 > height - 30) break;
            var l = myLinks.get(i);
            renderLinkRow(g, l, x + 8, rowY, contentW - 16);
        }
    }

    private void renderLinkRow(GuiGraphics g, GroupData.MyCreatorGroupLink l, int x, int y, int w) {
        g.fill(x, y, x + w, y + 52, 0xFF101828);
        g.fill(x, y, x + 3, y + 52, l.isActive() ? 0xFF2ECC71 : 0xFF8A94B0);
        // The stored thumbnail is used when present; otherwise one is derived from the video URL.
        String thumb = (l.thumbnailUrl() != null && !l.thumbnailUrl().isBlank()) ? l.thumbnailUrl()
                     : CreatorImageHelper.youtubeThumbnailUrl(l.videoUrl());
        CreatorImageHelper.drawRemoteImage(g, thumb, x+8, y+6, 72, 40, 0xFF0B1016);
        // Link rows leave w - 64 px for text, compared with w - 88 in tutorial rows.
        int textRight = w - 64;
        String label = l.label() == null ? "" : l.label();
        if (font.width(label) > textRight) label = font.plainSubstrByWidth(label, textRight);
        g.drawString(font, label, x+88, y+8, 0xFFFFFFFF, false);
        g.drawString(font, Component.translatable(l.isActive() ? CK + "link.active_text" : CK + "link.inactive_text").getString(), x+88, y+20, l.isActive() ? 0xFF8CE085 : 0xFF8A94B0, false);
        String desc = l.description() == null ? "" : l.description().replace('\n', ' ');
        if (font.width(desc) > textRight) desc = font.plainSubstrByWidth(desc, textRight) + "…";
        g.drawString(font, desc, x+88, y+30, 0xFFAEB8D4, false);
        g.drawString(font, Component.translatable(CK + "tutorial.vrrw_clicks", l.clickCount()), x+88, y+40, 0xFF8A94B0, false);
    }

    // ── Rendu stats ──
    private void renderStatsTab(GuiGraphics g) {
        int x = contentX, y = contentTop;
        // Lazy load both lists
        if (myTutorials.isEmpty() && !loading && profile != null && profile.tutorialsEnabled()) {
            loading = true;
            WixGroupsApiService.fetchF12CreatorTutorials(profile.memberId(), null, null, (list, err) -> {
                loading = false; myTutorials = list != null ? list : new ArrayList<>();
            });
        }
        if (myLinks.isEmpty() && !loading && profile != null && profile.groupLinksEnabled()) {
            loading = true;
            WixGroupsApiService.fetchMyGroupLinks((list, err) -> {
                loading = false; myLinks = list != null ? list : new ArrayList<>();
            });
        }
        // Totals are summed from whatever the caches hold at this frame.
        int totalTutClicks = 0;
        for (var t : myTutorials) totalTutClicks += t.clickCount();
        int totalLinkClicks = 0;
        for (var l : myLinks) totalLinkClicks += l.clickCount();
        int activeLinks = 0; for (var l : myLinks) if (l.isActive()) activeLinks++;
        int featuredTuts = 0; for (var t : myTutorials) if (t.featured()) featuredTuts++;
        // 3 KPI cards en haut
        int kpiH = 64, gap = 12;
        // Three cards separated by two 12 px gaps: contentW 400 gives (400 - 24) / 3 = 125 each.
        int kpiW = (contentW - gap * 2) / 3;
        drawKpi(g, x, y, kpiW, kpiH, Component.translatable(CK + "stats.kpi.tutorials").getString(),
            myTutorials.size() + " · " + featuredTuts + " ★", 0xFF5090FF, Component.translatable(CK + "stats.kpi.n_clicks", totalTutClicks).getString());
        drawKpi(g, x + kpiW + gap, y, kpiW, kpiH, Component.translatable(CK + "stats.kpi.group_links").getString(),
            activeLinks + " / " + myLinks.size(), 0xFF2ECC71, Component.translatable(CK + "stats.kpi.n_clicks", totalLinkClicks).getString());
        drawKpi(g, x + (kpiW + gap) * 2, y, kpiW, kpiH, Component.translatable(CK + "stats.kpi.total_clicks").getString(),
            String.valueOf(totalTutClicks + totalLinkClicks), 0xFFFFCC66, Component.translatable(CK + "stats.kpi.all_assets").getString());
        y += kpiH + 16;
        // Top performers cards (tutoriels + tous les liens agrégés)
        List<TopRow> top = new ArrayList<>();
        for (var t : myTutorials) top.add(new TopRow(Component.translatable(CK + "stats.top_tutorial", categoryLabel(t.category())).getString(), t.title(), t.clickCount(), t.videoUrl(), null));
        for (var l : myLinks) top.add(new TopRow(Component.translatable(l.isActive() ? CK + "stats.top_group_link" : CK + "stats.top_group_link_inactive").getString(), l.label(), l.clickCount(), l.videoUrl(), l.thumbnailUrl()));
        // Sorts by clicks, highest first. List.sort is stable, so equal counts keep tutorials
        // ahead of links, each in cache order.
        top.sort((a, b) -> Integer.compare(b.clicks, a.clicks));
        // Card height is 28 plus 44 per row for up to six rows, capped at the space left on
        // screen.
        drawCard(g, x, y, contentW, Math.min(height - y - 30, 28 + Math.min(top.size(), 6) * 44), Component.translatable(CK + "stats.top_performer_card").getString(), 0xFFB07AFF);
        int rowY = y + 24;
        if (top.isEmpty()) {
            g.drawCenteredString(font, Component.translatable(CK + "stats.empty"), x + contentW/2, rowY + 8, 0xFF8A94B0);
            return;
        }
        // At most six rows, and fewer if the next 40 px row would come within 30 px of the bottom.
        for (int i = 0; i < Math.min(top.size(), 6); i++) {
            var r = top.get(i);
            if (rowY + 40 > height - 30) break;
            g.fill(x + 8, rowY, x + contentW - 8, rowY + 40, 0xFF101828);
            g.fill(x + 8, rowY, x + 11, rowY + 40, 0xFFB07AFF);
            String thumb = (r.thumbUrl != null && !r.thumbUrl.isBlank()) ? r.thumbUrl : CreatorImageHelper.youtubeThumbnailUrl(r.videoUrl);
            CreatorImageHelper.drawRemoteImage(g, thumb, x+16, rowY+4, 56, 32, 0xFF0B1016);
            g.drawString(font, r.kind, x + 80, rowY + 6, 0xFFAEB8D4, false);
            String title = r.title == null ? Component.translatable(CK + "stats.no_title").getString() : r.title;
            // Titles are cut to contentW - 200 px so they stay clear of the click count drawn at
            // contentW - 80.
            if (font.width(title) > contentW - 200) title = font.plainSubstrByWidth(title, contentW - 200);
            g.drawString(font, title, x + 80, rowY + 18, 0xFFFFFFFF, false);
            g.drawString(font, Component.translatable(CK + "stats.clicks", r.clicks), x + contentW - 80, rowY + 14, 0xFFFFD700, false);
            rowY += 44;
        }
    }

    /**
     * One ranked entry; kind already holds the translated label text.
     */
    private record TopRow(String kind, String title, int clicks, String videoUrl, String thumbUrl) {}

    // ── Helpers ──

    private void drawCard(GuiGraphics g, int x, int y, int w, int h, String title, int accent) {
        // Dark-theme card with subtle border
        g.fill(x, y, x + w, y + h, 0xFF0E1624);
        // Four 1 px edges outline the filled card.
        g.fill(x, y, x + w, y + 1, 0xFF2A3548); // top border
        g.fill(x, y + h - 1, x + w, y + h, 0xFF2A3548); // bottom
        g.fill(x, y, x + 1, y + h, 0xFF2A3548);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF2A3548);
        // Accent strip 3 px wide and 18 px tall beside the title, which is drawn in the same
        // accent colour.
        g.fill(x, y, x + 3, y + 18, accent);
        g.drawString(font, title, x + 10, y + 5, accent, false);
    }

    /**
     * Cuts overlong text to max(20, maxW - 8) px and appends "...": maxW 100 keeps 92 px of text.
     */
    private void drawHelpLine(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFAEB8D4, false);
    }

    /**
     * Same truncation rule as drawHelpLine, drawn in the form-label colour.
     */
    private void drawFormLabel(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFFFD166, false);
    }

    private void drawKpi(GuiGraphics g, int x, int y, int w, int h, String label, String value, int accent, String sub) {
        drawCard(g, x, y, w, h, label, accent);
        g.drawString(font, value, x + 10, y + 22, 0xFFFFFFFF, false);
        g.drawString(font, sub, x + 10, y + h - 12, 0xFF8A94B0, false);
    }

    /**
     * Looks the raw id up in tutCategories and returns the translation at the same index. An
     * unknown id is returned unchanged, and null gives an empty string.
     */
    private String categoryLabel(String raw) {
        if (raw == null) return "";
        for (int i = 0; i < tutCategories.length; i++) if (tutCategories[i].equals(raw)) return Component.translatable(TUT_CATEGORY_KEYS[i]).getString();
        return raw;
    }

    /**
     * Goes back to the parent screen instead of closing to the game.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
