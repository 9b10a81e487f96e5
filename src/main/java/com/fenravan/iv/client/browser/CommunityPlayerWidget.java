/*
 * Embeds an off-screen browser, created through the MCEF library by reflection, as a GUI widget
 * that shows one platform's player page, drawing the browser's texture over the widget and passing
 * mouse and keyboard input to it. Each render pass picks between a text placeholder and the
 * browser. If the widget is too small, the runtime is not ready, the URL has changed or a
 * reflective call fails, the browser is closed, and a failure also delays the next creation
 * attempt by 5 seconds. Input handlers convert GUI-scaled mouse positions to physical pixels and
 * call browser methods by name through invoke, which tolerates differing signatures. Navigation
 * callbacks keep in-widget browsing to player URLs and about:blank and hand https links elsewhere
 * to an external opener.
 */
package com.fenravan.iv.client.browser;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class CommunityPlayerWidget extends AbstractWidget implements McefHookManager.IBrowserOwner, AutoCloseable {
    /**
     * Normalized platform key; it selects the player URL, decides whether the size minimum applies
     * and labels the placeholder.
     */
    private final String platform;
    /**
     * May be null; when it is, a click on a too-small widget opens the website instead of
     * expanding.
     */
    private final Runnable expand;
    private Object browser;
    /**
     * URL the current browser was created for; starts empty so the first render records the real
     * URL before creating a browser.
     */
    private String loadedUrl = "";
    /**
     * -1 means no size has been sent yet, so the first draw after creation always calls resize.
     */
    private int browserWidth = -1;
    private int browserHeight = -1;
    /**
     * Earliest time in epoch milliseconds for the next creation attempt; zero initially, so the
     * first attempt happens at once.
     */
    private long retryAt;

    public CommunityPlayerWidget(int x, int y, int width, int height, String platform, Runnable expand) {
        super(x, y, width, height, Component.literal(platform));
        this.platform = CommunityPlayerLocalServer.normalizePlatform(platform);
        this.expand = expand;
    }
    /**
     * Scales GUI units to physical pixels, e.g. width 200 with a 1920-pixel window and a scaled
     * width of 960 gives 400; never below 1.
     */
    private int physicalWidth() {
        Window w =Minecraft.getInstance().getWindow();
        return Math.max(1, (int) Math.round((double) (this.width * w.getWidth())/ w.getGuiScaledWidth()));
    }
    private int physicalHeight() {
        Window w =Minecraft.getInstance().getWindow();
        return Math.max(1, (int) Math.round((double) (this.height * w.getHeight())/ w.getGuiScaledHeight()));
    }
    private boolean minimumFits() {
        // Only the "TWITCH" platform has a minimum, 400x300 physical pixels; every other platform
        // fits at any size.
        return !"TWITCH".equals(this.platform) || this.physicalWidth() >= 400 && this.physicalHeight() >= 300;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, -16184560);
        // Closing here on every frame releases the browser while the widget is too small; the hint
        // depends on whether expanding is possible.
        if (!this.minimumFits()) {
            this.close();
            this.placeholder(g, VrrwCommunityUi.t(this.expand == null ? "website" : "player_expand"));
        } else if (OptionalMcefBrowser.getRuntimeState() != OptionalMcefBrowser.RuntimeState.READY) {
            this.close();
            this.placeholder(g, VrrwCommunityUi.t("website"));
        } else {
            try {
                String url = CommunityPlayerState.playerUrl(this.platform);
                // A new URL closes the old browser so the block below creates a fresh one for the
                // new address.
                if (!url.equals(this.loadedUrl)) {
                    this.close();
                    this.loadedUrl = url;
                }

                // Hooks are installed before creation, and registration routes this browser's
                // callbacks to this widget.
                if (this.browser == null && System.currentTimeMillis() >= this.retryAt) {
                    McefHookManager.installIfNeeded();
                    Object api = Class.forName("com.cinemamod.mcef.MCEF").getMethod("createBrowser", String.class, boolean.class).invoke(null, url, false);
                    this.browser = api;
                    McefHookManager.register(api, this);
                }

                if (this.browser == null) {
                    this.placeholder(g, VrrwCommunityUi.t("loading"));
                } else {
                    int pw = this.physicalWidth();
                    int ph = this.physicalHeight();
                    // Resize is sent only when the physical size differs from the last one sent.
                    if (pw != this.browserWidth || ph != this.browserHeight) {
                        this.invoke("resize", pw, ph);
                        this.browserWidth = pw;
                        this.browserHeight = ph;
                    }

                    Object renderer = this.browser.getClass().getMethod("getRenderer").invoke(this.browser);
                    int texture = ((Number)renderer.getClass().getMethod("getTextureID").invoke(renderer)).intValue();
                    // A texture id of zero or less means no frame is available yet, so the loading
                    // hint is shown.
                    if (texture > 0) {
                        this.drawTexture(g, texture);
                    } else {
                        this.placeholder(g, VrrwCommunityUi.t("loading"));
                    }
                }
            } catch (ReflectiveOperationException error) {
                // Any failure drops the browser and waits 5000 ms; until then later frames find no
                // browser and show the loading hint instead.
                this.close();
                this.retryAt = System.currentTimeMillis() + 5000L;
                this.placeholder(g, VrrwCommunityUi.t("website"));
            } catch (RuntimeException error) {
                this.close();
                this.retryAt = System.currentTimeMillis() + 5000L;
                this.placeholder(g, VrrwCommunityUi.t("website"));
            }
        }

    }

    /**
     * Draws the platform name above the centre and the hint below it, cut to the widget width
     * minus 12, but at least 16.
     */
    private void placeholder(GuiGraphics g, String text) {
        Font font = Minecraft.getInstance().font;
        g.drawCenteredString(font, this.platform, this.getX() + this.width / 2, this.getY() + this.height / 2 - 13, VrrwCommunityUi.accent(this.platform));
        g.drawCenteredString(font, font.plainSubstrByWidth(text, Math.max(16, this.width - 12)), this.getX() + this.width / 2, this.getY() + this.height / 2 + 2, -2563864);
    }

    private void drawTexture(GuiGraphics g, int texture) {
        // The try/finally restores scissor, blend and shader colour even when building or drawing
        // the quad throws.
        g.enableScissor(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height);
        RenderSystem.enableBlend();

        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, texture);
            // The browser texture is also bound directly through GL so the two glTexParameteri
            // calls apply to it.
            GL11.glBindTexture(3553, texture);
            GL11.glTexParameteri(3553, 10241, 9729);
            GL11.glTexParameteri(3553, 10240, 9729);
            RenderSystem.defaultBlendFunc();
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            Matrix4f matrix = g.pose().last().pose();
            // UV (0,0) sits at the top-left corner and (1,1) at the bottom-right, so the whole
            // texture is stretched over the widget without flipping.
            buffer.addVertex(matrix, (float)this.getX(), (float)(this.getY() + this.height), 0.0F).setUv(0.0F, 1.0F);
            buffer.addVertex(matrix, (float)(this.getX() + this.width), (float)(this.getY() + this.height), 0.0F).setUv(1.0F, 1.0F);
            buffer.addVertex(matrix, (float)(this.getX() + this.width), (float)this.getY(), 0.0F).setUv(1.0F, 0.0F);
            buffer.addVertex(matrix, (float)this.getX(), (float)this.getY(), 0.0F).setUv(0.0F, 0.0F);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            g.disableScissor();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

    }

    private int localX(double mouseX) {
        // Example: x=10, width 200, physical width 400 and mouse x 60 give (60-10)*400/200 = 100;
        // the max(1, ...) guards a zero width.
        return (int)Math.round((mouseX - (double)this.getX()) * (double)this.physicalWidth() / (double)Math.max(1, this.width));
    }

    private int localY(double mouseY) {
        return (int)Math.round((mouseY - (double)this.getY()) * (double)this.physicalHeight() / (double)Math.max(1, this.height));
    }

    private int buttonId(int button) {
        // Swaps button 1 and 2; button 0 and any other value map to 0.
        return button == 1 ? 2 : (button == 2 ? 1 : 0);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.visible && this.isMouseOver(mouseX, mouseY)) {
            // With a live browser, a click focuses it and is forwarded. Without one, a left click
            // expands or opens the website, and other buttons are consumed with no action.
            if (this.browser != null && this.minimumFits()) {
                this.setFocused(true);
                this.invoke("setFocus", true);
                this.invoke("sendMousePress", this.localX(mouseX), this.localY(mouseY), this.buttonId(button));
                return true;
            } else {
                if (button == 0) {
                    if (!this.minimumFits() && this.expand != null) {
                        this.expand.run();
                    } else {
                        VrrwCommunityUi.openWebsite(this.platform);
                    }
                }

                return true;
            }
        } else {
            // A click elsewhere drops focus, which stops key forwarding; invoke does nothing when
            // there is no browser.
            this.setFocused(false);
            this.invoke("setFocus", false);
            return false;
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Forwarded while focused, even outside the widget, so a drag that ends outside still gets
        // its release.
        if (this.browser != null && this.isFocused()) {
            this.invoke("sendMouseRelease", this.localX(mouseX), this.localY(mouseY), this.buttonId(button));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (this.visible && this.isMouseOver(mouseX, mouseY)) {
            this.invoke("sendMouseMove", this.localX(mouseX), this.localY(mouseY), 0);
        }

    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (this.visible && this.browser != null && this.isMouseOver(mouseX, mouseY)) {
            // Tries a double wheel delta first; if no overload accepts it, retries with the
            // rounded int, e.g. 1.0 becomes 1.
            if (!this.invoke("sendMouseWheel", this.localX(mouseX), this.localY(mouseY), vertical, 0)) {
                this.invoke("sendMouseWheel", this.localX(mouseX), this.localY(mouseY), (int)Math.round(vertical), 0);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The scan code is widened to long to match a long parameter; the result is whether some
        // overload accepted the call.
        return this.browser != null && this.isFocused() && this.invoke("sendKeyPress", keyCode, (long)scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return this.browser != null && this.isFocused() && this.invoke("sendKeyRelease", keyCode, (long)scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.browser != null && this.isFocused() && this.invoke("sendKeyTyped", codePoint, modifiers);
    }

    // Calls the first browser method with a matching name and arity that accepts the arguments.
    private boolean invoke(String name, Object... args) {
        if (this.browser == null) {
            return false;
        } else {
            for(Method method : this.browser.getClass().getMethods()) {
                // A mismatched argument type raises IllegalArgumentException, and a throwing
                // method raises a reflective exception; both are swallowed and the next overload
                // is tried, and false is returned if none succeeds.
                if (name.equals(method.getName()) && method.getParameterCount() == args.length) {
                    try {
                        method.invoke(this.browser, args);
                        return true;
                    } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    }
                }
            }

            return false;
        }
    }

    @Override
    public void close() {
        if (this.browser != null) {
            // Unregisters before closing so callbacks stop reaching this widget; tries a no-arg
            // close, then close(true).
            McefHookManager.unregister(this.browser);
            if (!this.invoke("close")) {
                this.invoke("close", true);
            }
        }

        this.browser = null;
        // Resetting the size forces a resize on the next browser; loadedUrl is kept, so the same
        // URL does not trigger another close.
        this.browserWidth = -1;
        this.browserHeight = -1;
        this.setFocused(false);
    }

    @Override
    public void handleAddressChange(int browserId, String url) {
    }

    @Override
    public void handleTitleChange(int browserId, String title) {
    }

    @Override
    public void handleLoadingStateChange(int browserId, boolean loading) {
    }

    @Override
    public boolean allowNativePopups() {
        // Popups are not opened natively; they arrive at handlePopupRequest and go to
        // openExternal.
        return false;
    }

    @Override
    public void handlePopupRequest(int browserId, String url) {
        openExternal(url);
    }

    @Override
    public boolean handleBeforeBrowse(int browserId, String url) {
        // Player URLs and about:blank return false; any other URL is passed to openExternal and
        // returns true.
        if (!CommunityPlayerLocalServer.isPlayerUrl(url) && !"about:blank".equals(url)) {
            openExternal(url);
            return true;
        } else {
            return false;
        }
    }

    private static void openExternal(String raw) {
        try {
            // URI.create throws IllegalArgumentException on malformed input, which is ignored;
            // only https links are opened, and the opening is scheduled on the client thread.
            URI uri = URI.create(raw);
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                Minecraft.getInstance().execute(() -> OptionalMcefBrowser.openExternal(uri));
            }
        } catch (IllegalArgumentException ignored) {
        }

    }

    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }
}
