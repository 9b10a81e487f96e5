package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen to display a newly generated AI image preview.
 * 
 * Features:
 * - Displays the generated image scaled to fit
 * - Shows the prompt used
 * - Auto-save notification
 * - Press ESC to close
 */
public class GeneratedImageScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratedImageScreen.class);

    // Window dimensions
    private static final int WINDOW_WIDTH = 450;
    private static final int WINDOW_HEIGHT = 380;

    // Image display settings
    private static final int MAX_IMAGE_SIZE = 300; // Max width or height
    private int windowX, windowY;
    
    // Image data
    private final byte[] imageData;
    private final String prompt;
    private ResourceLocation textureLocation;
    private DynamicTexture dynamicTexture;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private boolean textureLoaded = false;
    
    /**
     * Create a new GeneratedImageScreen.
     * 
     * @param imageData The raw image bytes (PNG/JPEG)
     * @param prompt The prompt used for generation
     */
    public GeneratedImageScreen(byte[] imageData, String prompt) {
        super(Component.translatable("screen.intelligentvillagers.generated_image.title"));
        this.imageData = imageData;
        this.prompt = prompt;
    }
    
    @Override
    protected void init() {
        super.init();

        // Center calculations
        windowX = UIConstants.centerWindowX(width, WINDOW_WIDTH);
        windowY = UIConstants.centerWindowY(height, WINDOW_HEIGHT);

        // Load the image as a texture
        loadTexture();
    }
    
    /**
     * Load the image data as a Minecraft texture.
     */
    private void loadTexture() {
        // With no data, textureLoaded stays false and render keeps showing the loading text in the
        // preview box.
        if (imageData == null || imageData.length == 0) {
            LOGGER.error("No image data to display");
            return;
        }
        
        try {
            // Read image using Java AWT
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(imageData));
            // ImageIO.read returns null for a format it has no reader for, rather than throwing.
            if (original == null) {
                LOGGER.error("Failed to read image data");
                return;
            }
            
            // Calculate scaled dimensions to fit in our display area
            int w = original.getWidth();
            int h = original.getHeight();
            
            // Fits the longer side into 300px while keeping the aspect ratio. For example,
            // 1024x512 gives scale 0.293 and 300x150.
            float scale = Math.min(
                (float) MAX_IMAGE_SIZE / w,
                (float) MAX_IMAGE_SIZE / h
            );
            // Smaller images keep their native size and are centered in the 300px box instead of
            // being stretched.
            scale = Math.min(scale, 1.0f); // Don't upscale
            
            // Each side is at least 1px, so a very thin image still makes a valid NativeImage
            // after scaling.
            int newW = Math.max(1, (int)(w * scale));
            int newH = Math.max(1, (int)(h * scale));
            
            // Create scaled image
            BufferedImage scaled = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(original, 0, 0, newW, newH, null);
            g.dispose();
            
            // Convert to NativeImage for Minecraft
            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, newW, newH, false);
            
            for (int y = 0; y < newH; y++) {
                for (int x = 0; x < newW; x++) {
                    int argb = scaled.getRGB(x, y);
                    int a = (argb >> 24) & 0xFF;
                    int r = (argb >> 16) & 0xFF;
                    int green = (argb >> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // getRGB returns ARGB. Red and blue are swapped into ABGR here because
                    // setPixelRGBA takes the pixel in that channel order.
                    int abgr = (a << 24) | (b << 16) | (green << 8) | r;
                    nativeImage.setPixelRGBA(x, y, abgr);
                }
            }
            
            // Create dynamic texture
            dynamicTexture = new DynamicTexture(nativeImage);
            // Fixed path: every preview registers under the same location, so only one preview
            // texture exists at a time.
            textureLocation = ResourceLocation.fromNamespaceAndPath(
                "intelligentvillagers", "generated_image_preview");
            
            // Register with texture manager
            Minecraft.getInstance().getTextureManager().register(textureLocation, dynamicTexture);
            
            this.imageWidth = newW;
            this.imageHeight = newH;
            this.textureLoaded = true;
            
            LOGGER.info("Generated image texture loaded: {}x{}", newW, newH);
            
        } catch (Exception e) {
            LOGGER.error("Failed to load generated image texture", e);
        }
    }
    
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render() draws its own backdrop first; the base render paints nothing over the panel.
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dark overlay
        graphics.fill(0, 0, width, height, 0xC0000000);
        
        // Draw main window background
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 0xC0101010);
        
        // Draw border
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + 2, 0xFF00AA00);
        
        int x = windowX + 15;
        int y = windowY + 12;
        
        // Title
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.generated_image.title").getString(), 
            x + 10, y, 0xFFD700, true);
        y += 25;

        // Image preview area
        int imageAreaX = windowX + 75; // Center horizontally
        int imageAreaY = y;
        
        // Draw image border
        graphics.fill(imageAreaX - 2, imageAreaY - 2, 
                      imageAreaX + MAX_IMAGE_SIZE + 2, imageAreaY + MAX_IMAGE_SIZE + 2, 
                      0xFF333333);
        
        // Draw dark backdrop behind the image
        graphics.fill(imageAreaX, imageAreaY, 
                      imageAreaX + MAX_IMAGE_SIZE, imageAreaY + MAX_IMAGE_SIZE, 
                      0xC0202020);
        
        // Draw the image if loaded
        if (textureLoaded && textureLocation != null) {
            // Center the image in the preview area
            int imgX = imageAreaX + (MAX_IMAGE_SIZE - imageWidth) / 2;
            int imgY = imageAreaY + (MAX_IMAGE_SIZE - imageHeight) / 2;
            
            graphics.blit(textureLocation, imgX, imgY, 0, 0, 
                         imageWidth, imageHeight, imageWidth, imageHeight);
        } else {
            // Show loading text
            graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.generated_image.loading").getString(), 
                imageAreaX + MAX_IMAGE_SIZE / 2, imageAreaY + MAX_IMAGE_SIZE / 2, 
                0xFF555555);
        }
        
        y = imageAreaY + MAX_IMAGE_SIZE + 10;

        // Prompt text
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.generated_image.prompt").getString(), 
            x, y, 0xFF00AAAA, false);
        y += 12;
        
        // Truncate prompt text if too long
        String displayPrompt = prompt;
        // Longer prompts are cut by character count, not pixel width: 57 characters plus "..."
        // makes 60.
        if (displayPrompt.length() > 60) {
            displayPrompt = displayPrompt.substring(0, 57) + "...";
        }
        graphics.drawString(font, displayPrompt, x, y, 0xFFFFFFFF, false);
        y += 20;
        
        // Auto-saved notice
        graphics.drawCenteredString(font, "§a✓ " + Component.translatable("screen.intelligentvillagers.generated_image.added_to_library").getString(), 
            windowX + WINDOW_WIDTH / 2, y, 0xFFFFFF);
        y += 15;
        
        // Instructions
        graphics.drawCenteredString(font, "§7" + Component.translatable("screen.intelligentvillagers.generated_image.press_esc").getString(), 
            windowX + WINDOW_WIDTH / 2, y, 0xFF555555);
        
        // Called last so widgets draw over the custom panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void removed() {
        super.removed();
        
        // Release the texture when screen is closed
        if (textureLocation != null) {
            // Releasing frees the GPU texture, and closing the DynamicTexture frees its
            // NativeImage. Both are needed, or every preview keeps its memory after the screen
            // closes.
            Minecraft.getInstance().getTextureManager().release(textureLocation);
        }
        
        if (dynamicTexture != null) {
            dynamicTexture.close();
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
