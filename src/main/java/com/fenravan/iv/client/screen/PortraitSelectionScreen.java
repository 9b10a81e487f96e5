/*
 * Shows a modal list of portrait images from the client-side PortraitImageLibrary beside a preview
 * shaped like the target frame, and lets the player pick one for the frame at blockPos. init
 * centres the window, loads the image list and resolves the current id. render redraws everything
 * each frame and records the hovered row, and mouseClicked repeats render's geometry to hit-test
 * rows and the two buttons. Applying sends the image bytes to the server in chunks under a random
 * upload id. A callback registered with the library then sends the final selection packet once a
 * hash, or a failure, comes back. Scrolling only shifts scrollOffset, which render and
 * mouseClicked both add to the row index.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.net.c2s.SelectPortraitImageC2S;
import com.fenravan.iv.net.c2s.UploadPortraitImageC2S;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ekran wyboru portretu na ramę.
 * Wyświetla listę zapisanych obrazów z podglądem.
 */
public class PortraitSelectionScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitSelectionScreen.class);
    
    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 320;
    private static final int THUMBNAIL_SIZE = 48;
    /**
     * Each row is 56 pixels tall: a 48-pixel thumbnail with 4 pixels of padding above and below.
     */
    private static final int LIST_ITEM_HEIGHT = 56;
    /**
     * Side of the square preview panel; the drawn image is inset 2 pixels, so it is at most 176
     * pixels.
     */
    private static final int PREVIEW_SIZE = 180;
    
    private int windowX;
    private int windowY;
    
    /**
     * Position and block dimensions of the target frame; the dimensions appear in the header and
     * shape the preview.
     */
    private final BlockPos blockPos;
    private final int gridWidth;
    private final int gridHeight;
    /**
     * Id given by the caller; init resolves it to selectedImage, which is what render and
     * applySelection use from then on.
     */
    private String selectedImageId;
    
    private List<PortraitImageLibrary.PortraitImage> images;
    /**
     * Index of the first image shown; mouseScrolled keeps it between 0 and images.size() -
     * maxVisibleItems.
     */
    private int scrollOffset = 0;
    /**
     * init overrides this to 3, so the list shows three rows in a 168-pixel area.
     */
    private int maxVisibleItems = 4;
    
    /**
     * Cleared and rebuilt on every render pass; the preview uses it only when nothing is selected.
     */
    private PortraitImageLibrary.PortraitImage hoveredImage = null;
    private PortraitImageLibrary.PortraitImage selectedImage = null;
    
    public PortraitSelectionScreen(BlockPos blockPos, int gridWidth, int gridHeight, String currentImageId) {
        super(Component.translatable("screen.intelligentvillagers.portrait.title"));
        this.blockPos = blockPos;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.selectedImageId = currentImageId;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Recomputed on each init so the window stays centred when the screen size changes.
        this.windowX = UIConstants.centerWindowX(this.width, WINDOW_WIDTH);
        this.windowY = UIConstants.centerWindowY(this.height, WINDOW_HEIGHT);
        
        // Pobierz obrazy z biblioteki
        this.images = PortraitImageLibrary.getInstance().getAllImages();
        
        // Znajdź obecnie wybrany obraz
        if (selectedImageId != null && !selectedImageId.isEmpty()) {
            // Linear lookup by id. If the stored id is not in the library, selectedImage stays
            // null and Apply stays disabled until the player clicks a row.
            for (PortraitImageLibrary.PortraitImage img : images) {
                if (img.id.equals(selectedImageId)) {
                    selectedImage = img;
                    break;
                }
            }
        }
        
        this.maxVisibleItems = 3;
    }
    
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render() draws its own backdrop first; the base render paints nothing over the window.
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tło półprzezroczyste
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        // Ramka okna
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 0xC0101010);
        // A 2-pixel gold strip across the top edge of the window.
        graphics.fill(windowX, windowY, windowX + WINDOW_WIDTH, windowY + 2, 0xFFAAA500);
        
        // Tytuł
        int headerX = windowX + 15;
        // The list starts 25 pixels below this, at windowY + 37, which is the offset mouseClicked
        // hard-codes; moving one requires moving the other.
        int headerY = windowY + 12;
        
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.portrait.title").getString(), 
                headerX + 10, headerY, 0xFFD700, true);
        
        // Rozmiar ramki
        String sizeInfo = String.format(Component.translatable("screen.intelligentvillagers.portrait.blocks_info").getString(), gridWidth, gridHeight);
        // Right-aligned by subtracting the measured text width, so it ends 20 pixels inside the
        // window's right edge.
        graphics.drawString(this.font, sizeInfo, windowX + WINDOW_WIDTH - this.font.width(sizeInfo) - 20, headerY, 
                0xFF00AAAA, false);
        
        // Lista obrazów (lewa strona)
        int listStartY = headerY + 25;
        int listX = headerX;
        int listY = listStartY;
        int listWidth = 170;
        int listHeight = maxVisibleItems * LIST_ITEM_HEIGHT;
        
        graphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0xC0202020);
        
        // Reset hovered
        hoveredImage = null;
        
        // With no images, three hint lines are centred at 15-pixel steps below the list's middle,
        // and no rows or scrollbar are drawn; hoveredImage stays null, so no preview appears
        // unless something is selected.
        if (images.isEmpty()) {
            // Komunikat gdy brak obrazów - 3 linie
            graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.no_images").getString(), 
                    listX + listWidth / 2, listY + listHeight / 2, 0xFF555555);
            graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.chat_hint1").getString(), 
                    listX + listWidth / 2, listY + listHeight / 2 + 15, 0xFF555555);
            graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.chat_hint2").getString(), 
                    listX + listWidth / 2, listY + listHeight / 2 + 30, 0xFF555555);
        } else {
            // Rysuj listę
            for (int i = 0; i < maxVisibleItems && i + scrollOffset < images.size(); i++) {
                // Row i shows image i + scrollOffset; the loop condition stops early when fewer
                // than three images remain past the offset.
                PortraitImageLibrary.PortraitImage img = images.get(i + scrollOffset);
                int itemY = listY + i * LIST_ITEM_HEIGHT;
                
                boolean isHovered = mouseX >= listX && mouseX < listX + listWidth
                        && mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT;
                boolean isSelected = selectedImage != null && selectedImage.id.equals(img.id);
                
                if (isHovered) {
                    hoveredImage = img;
                    graphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT, 0xFF888888);
                }
                // The selected fill is painted after the hover fill, so a row that is both shows
                // the gold selection colour.
                if (isSelected) {
                    graphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT, 0xFFAAA500);
                }
                
                // Miniaturka
                ResourceLocation texture = PortraitImageLibrary.getInstance().getOrCreateTexture(img.id);
                // getOrCreateTexture can return null, in which case a grey square is drawn where
                // the thumbnail would be.
                if (texture != null) {
                    graphics.blit(texture, listX + 4, itemY + 4, 0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, 
                            THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                } else {
                    graphics.fill(listX + 4, itemY + 4, listX + 4 + THUMBNAIL_SIZE, itemY + 4 + THUMBNAIL_SIZE, 0xFF333333);
                }
                
                // Nazwa i data
                int textX = listX + THUMBNAIL_SIZE + 12;
                String name = img.name;
                // Names longer than 18 characters are cut to 15 plus "...", keeping them at 18;
                // descriptions below follow the same pattern with 20 and 17.
                if (name.length() > 18) {
                    name = name.substring(0, 15) + "...";
                }
                graphics.drawString(this.font, name, textX, itemY + 8, 0xFFFFFFFF, false);
                
                // img.createdAt is handed to Date as milliseconds since the epoch and formatted in
                // the JVM's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                String dateStr = sdf.format(new Date(img.createdAt));
                graphics.drawString(this.font, dateStr, textX, itemY + 22, 0xFF555555, false);
                
                if (img.description != null && !img.description.isEmpty()) {
                    String desc = img.description;
                    if (desc.length() > 20) {
                        desc = desc.substring(0, 17) + "...";
                    }
                    graphics.drawString(this.font, desc, textX, itemY + 36, 0xFF00AAAA, false);
                }
            }
            
            // Pasek przewijania
            if (images.size() > maxVisibleItems) {
                int scrollBarHeight = listHeight;
                int scrollBarX = listX + listWidth - 6;
                
                graphics.fill(scrollBarX, listY, scrollBarX + 4, listY + scrollBarHeight, 0xFF333333);
                
                // The thumb moves across the free part of the track by the scroll fraction. For
                // example, with 6 images and 3 rows the track is 168 pixels and the thumb is 168 ×
                // 3 / 6 = 84 (never under 20). At scrollOffset 3 the fraction is 3 / 3 = 1, which
                // puts the thumb 84 pixels down, at the bottom.
                float scrollPercent = (float) scrollOffset / Math.max(1, images.size() - maxVisibleItems);
                int thumbHeight = Math.max(20, scrollBarHeight * maxVisibleItems / images.size());
                int thumbY = listY + (int) ((scrollBarHeight - thumbHeight) * scrollPercent);
                
                graphics.fill(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbHeight, 0xFFAAA500);
            }
        }
        
        // Panel podglądu (prawa strona)
        int previewX = windowX + WINDOW_WIDTH - PREVIEW_SIZE - 20;
        // The preview's right side sits 20 pixels inside the window, and its top aligns with the
        // list.
        int previewY = listStartY;
        
        graphics.fill(previewX, previewY, previewX + PREVIEW_SIZE, previewY + PREVIEW_SIZE, 0xC0202020);
        // Four one-pixel gold strips outline the panel: top, bottom, left, then right.
        graphics.fill(previewX - 1, previewY - 1, previewX + PREVIEW_SIZE + 1, previewY, 0xFFAAA500);
        graphics.fill(previewX - 1, previewY + PREVIEW_SIZE, previewX + PREVIEW_SIZE + 1, previewY + PREVIEW_SIZE + 1, 0xFFAAA500);
        graphics.fill(previewX - 1, previewY - 1, previewX, previewY + PREVIEW_SIZE + 1, 0xFFAAA500);
        graphics.fill(previewX + PREVIEW_SIZE, previewY - 1, previewX + PREVIEW_SIZE + 1, previewY + PREVIEW_SIZE + 1, 0xFFAAA500);
        
        // Wyświetl podgląd
        PortraitImageLibrary.PortraitImage previewImg = selectedImage != null ? selectedImage : hoveredImage;
        // A selected image takes precedence over the hovered one, so hovering other rows changes
        // the preview only while nothing is selected.
        if (previewImg != null) {
            ResourceLocation texture = PortraitImageLibrary.getInstance().getOrCreateTexture(previewImg.id);
            if (texture != null) {
                // Oblicz rozmiar podglądu
                int imgWidth = PREVIEW_SIZE - 4;
                int imgHeight = PREVIEW_SIZE - 4;
                int imgX = previewX + 2;
                int imgY = previewY + 2;
                
                // Jeśli ramka nie jest kwadratowa, dopasuj proporcje
                if (gridWidth != gridHeight) {
                    // The drawable area is shrunk along one axis to the frame's width-to-height
                    // ratio and centred along that axis. For example, a 2×1 frame gives ratio 2, a
                    // 176×88 image and a top offset of (180 − 88) / 2 = 46.
                    float ratio = (float) gridWidth / gridHeight;
                    if (ratio > 1) {
                        imgHeight = (int) (imgWidth / ratio);
                        imgY = previewY + (PREVIEW_SIZE - imgHeight) / 2;
                    } else {
                        imgWidth = (int) (imgHeight * ratio);
                        imgX = previewX + (PREVIEW_SIZE - imgWidth) / 2;
                    }
                }
                
                // Passing the drawn size as the texture size maps the whole texture onto the
                // rectangle, scaling it to fit.
                graphics.blit(texture, imgX, imgY, 0, 0, imgWidth, imgHeight, imgWidth, imgHeight);
            }
            
            // Nazwa obrazu
            graphics.drawString(this.font, previewImg.name, previewX, previewY + PREVIEW_SIZE + 8, 
                    0xFFFFFFFF, false);
        } else {
            graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.no_image").getString(), 
                    previewX + PREVIEW_SIZE / 2, previewY + PREVIEW_SIZE / 2, 0xFF555555);
        }
        
        // Przyciski
        int buttonY = windowY + WINDOW_HEIGHT - 35;
        int buttonWidth = 80;
        int buttonHeight = 20;
        
        // Zamknij
        int exitX = windowX + 20;
        boolean exitHovered = mouseX >= exitX && mouseX < exitX + buttonWidth
                && mouseY >= buttonY && mouseY < buttonY + buttonHeight;
        int exitColor = exitHovered ? 0xFF888888 : 0xFF333333;
        graphics.fill(exitX, buttonY, exitX + buttonWidth, buttonY + buttonHeight, exitColor);
        graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.exit").getString(), 
                exitX + buttonWidth / 2, buttonY + 5, 0xFFFFFFFF);
        
        // Zastosuj
        int applyX = windowX + WINDOW_WIDTH - 140;
        // Apply is 120 pixels wide while Exit is 80; mouseClicked uses the same widths.
        boolean applyHovered = mouseX >= applyX && mouseX < applyX + 120
                && mouseY >= buttonY && mouseY < buttonY + buttonHeight;
        boolean canApply = selectedImage != null;
        // Grey when nothing is selected, green under the mouse, gold otherwise.
        int applyColor = !canApply ? 0xFF555555 : (applyHovered ? 0xFF00AA00 : 0xFFAAA500);
        graphics.fill(applyX, buttonY, applyX + 120, buttonY + buttonHeight, applyColor);
        graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.portrait.apply").getString(), 
                applyX + 60, buttonY + 5, 0xFFFFFFFF);
        
        // Called last, so the screen's registered renderables draw over the hand-painted window.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled; other buttons are reported as not consumed.
        if (button != 0) {
            return false;
        }
        
        // Obliczenia pozycji (muszą być zgodne z render)
        int listX = windowX + 15;
        int listY = windowY + 37;
        int listWidth = 170;
        
        // Kliknięcie na element listy
        for (int i = 0; i < maxVisibleItems && i + scrollOffset < images.size(); i++) {
            // Hit-tests the same visible rows that render draws, offset by scrollOffset. A click
            // only selects; nothing is sent until Apply is pressed.
            int itemY = listY + i * LIST_ITEM_HEIGHT;
            if (mouseX >= listX && mouseX < listX + listWidth
                    && mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT) {
                selectedImage = images.get(i + scrollOffset);
                return true;
            }
        }
        
        // Przyciski
        int buttonY = windowY + WINDOW_HEIGHT - 35;
        int buttonHeight = 20;
        
        // Zamknij
        int exitX = windowX + 20;
        if (mouseX >= exitX && mouseX < exitX + 80 && mouseY >= buttonY && mouseY < buttonY + buttonHeight) {
            this.onClose();
            return true;
        }
        
        // Zastosuj
        int applyX = windowX + WINDOW_WIDTH - 140;
        // While nothing is selected, a click on Apply is not taken here and falls through to
        // super.mouseClicked.
        if (mouseX >= applyX && mouseX < applyX + 120 && mouseY >= buttonY && mouseY < buttonY + buttonHeight
                && selectedImage != null) {
            // The upload starts before the screen closes. applySelection copies the id and
            // position into finals, so its callback does not read this screen's fields.
            applySelection();
            this.onClose();
            return true;
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, images.size() - maxVisibleItems);
        // scrollY is positive when scrolling up, so it is subtracted. The (int) cast drops
        // fractions, so a notch of 1.0 moves one row, and the result is clamped to 0..maxScroll.
        // Every scroll is reported as consumed.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) scrollY));
        return true;
    }
    
    private void applySelection() {
        if (selectedImage == null) return;

        byte[] imageData = com.fenravan.iv.client.data.PortraitImageLibrary.getInstance().getImageData(selectedImage.id);
        // Without bytes there is nothing to upload, so the selection is sent at once with an empty
        // hash.
        if (imageData == null || imageData.length == 0) {
            LOGGER.warn("[PortraitSelection] image data missing for id={}", selectedImage.id);
            PacketDistributor.sendToServer(new SelectPortraitImageC2S(blockPos, selectedImage.id, ""));
            return;
        }

        // Generate a client-side uploadId; register callback that receives the image hash.
        String uploadId = UUID.randomUUID().toString();
        // The callback runs whenever the library invokes it, so it reads these finals rather than
        // selectedImage or blockPos.
        final String localImageId = selectedImage.id;
        final BlockPos targetPos = blockPos;

        // Registered under uploadId before any chunk is sent. A non-empty hash caches the bytes
        // under that hash and assigns the block with it; anything else assigns the local id with
        // an empty hash.
        PortraitImageLibrary.getInstance().registerPendingUpload(uploadId, imageHash -> {
            if (imageHash != null && !imageHash.isEmpty()) {
                // Cache in local store.
                PortraitImageLibrary.getInstance().storeSharedImage(imageHash, imageData);
                PacketDistributor.sendToServer(new SelectPortraitImageC2S(targetPos, localImageId, imageHash));
                LOGGER.info("[PortraitSelection] uploaded + assigned: {} → block at {}", imageHash.substring(0, 12) + "…", targetPos);
            } else {
                PacketDistributor.sendToServer(new SelectPortraitImageC2S(targetPos, localImageId, ""));
                LOGGER.info("[PortraitSelection] upload failed — local-only assignment");
            }
        });

        // Send image to server in chunks.
        final int CHUNK_SIZE = 512 * 1024; // 512 KB per chunk
        // Ceiling division into 512 KiB chunks: 1,200,000 bytes gives (1,200,000 + 524,287) /
        // 524,288 = 3 chunks of 524,288, 524,288 and 151,424 bytes. Anything over 4 chunks (more
        // than 2,097,152 bytes) is refused, and the pending upload goes to failPendingUpload
        // before any packet is sent.
        int totalChunks = Math.max(1, (imageData.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        if (totalChunks > 4) {
            LOGGER.warn("[PortraitSelection] image too large for upload ({} bytes)", imageData.length);
            PortraitImageLibrary.getInstance().failPendingUpload(uploadId);
            return;
        }

        for (int i = 0; i < totalChunks; i++) {
            int from = i * CHUNK_SIZE;
            int to   = Math.min(from + CHUNK_SIZE, imageData.length);
            byte[] chunk = new byte[to - from];
            System.arraycopy(imageData, from, chunk, 0, chunk.length);
            // Each packet carries its index and the total count, and the last one is flagged
            // final.
            boolean isFinal = (i == totalChunks - 1);
            PacketDistributor.sendToServer(new UploadPortraitImageC2S(uploadId, i, totalChunks, chunk, isFinal));
        }
        LOGGER.info("[PortraitSelection] uploading {} bytes in {} chunk(s) for image {}", imageData.length, totalChunks, selectedImage.name);
    }
    
    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }
    
    @Override
    public void onClose() {
        // Closes by clearing the current screen rather than returning to a previous one.
        this.minecraft.setScreen(null);
    }
}
