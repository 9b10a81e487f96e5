package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.client.minimap.ChunkSelectionManager;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ?? Tela do Vendedor de C?mpima - MAPA DO CERCO
 * Interface completa para compra de chunks em TODA a regi?o do servidor
 * Player pode explorar todo o mapa e selecionar chunks do cerco
 */
public class CountrySellerScreen extends Screen {

    private final MinimapManager manager;
    private final UnifiedMapRenderer mapRenderer;
    private final ChunkSelectionManager selectionManager;
    private final boolean isFirstTime;
    private final int maxChunksSelection;
    private final long totalPrice;

    private static final int BLOCKS_PER_PIXEL = 1; // MAPA PR?XIMO (1:1)
    private double offsetX = 0;
    private double offsetZ = 0;
    private boolean isDragging = false;
    private double lastMouseX = 0;
    private double lastMouseY = 0;
    private ChunkPos hoveredChunk = null;

    // ? Sistema de mensagens de erro
    private String errorMessage = null;
    private long errorMessageTime = 0;
    private static final long ERROR_MESSAGE_DURATION = 3000;

    // Success message
    private String successMessage = null;
    private long successMessageTime = 0;
    private static final long SUCCESS_MESSAGE_DURATION = 2000;

    /**
     * Construtor da tela.
     * 
     * @param isFirstTime         true se ? o primeiro uso (mostra pre?os com
     *                            desconto)
     * @param maxChunksSelection  N?mero m?ximo de chunks selecion?veis
     * @param totalPrice          Pre?o total (com desconto se primeira vez)
     */
    public CountrySellerScreen(boolean isFirstTime, int maxChunksSelection, long totalPrice) {
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.countryseller.title")));
        this.manager = MinimapManager.getInstance();
        // Usar UnifiedMapRenderer
        this.mapRenderer = new UnifiedMapRenderer(
            manager, 
            DiplomacyManager.getAllianceManager()
        );
        this.selectionManager = ChunkSelectionManager.getInstance();
        this.isFirstTime = isFirstTime;
        this.maxChunksSelection = maxChunksSelection;
        this.totalPrice = totalPrice;

        // Limpar sele??o anterior
        selectionManager.clearSelection();

        // Notificar servidor que mapa est? aberto
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
    }

    /**
     * Renderiza a tela.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fundo semi-transparente
        graphics.fill(0, 0, width, height, 0xC0000000);

        Minecraft mc = Minecraft.getInstance();
        // Without a player or level nothing but the dimmed background is drawn, so no messages are
        // shown either.
        if (mc.player == null || mc.level == null) {
            return;
        }

        // Renderizar mapa
        renderMap(graphics, mc, partialTick, mouseX, mouseY);

        // Renderizar UI
        renderUI(graphics, mouseX, mouseY);

        // Renderizar mensagem de primeira vez
        if (isFirstTime && Minecraft.getInstance().screen instanceof CountrySellerScreen) {
            renderFirstTimeMessage(graphics);
        }

        // ??? Renderizar mensagem de erro (se houver)
        renderErrorMessage(graphics);

        // Renderizar mensagem de sucesso (se houver)
        renderSuccessMessage(graphics);
    }

    /**
     * Renderiza o mapa do cerco com o UnifiedMapRenderer.
     */
    private void renderMap(GuiGraphics graphics, Minecraft mc, float partialTick, int mouseX, int mouseY) {
        Player player = mc.player;
        Level level = mc.level;

        if (player == null || level == null) {
            return;
        }

        // The push here is matched by the pop at the end, so any pose changes made by the renderer
        // do not leak into the UI drawn afterwards.
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();

        // The player position is interpolated with partialTick so the map start tracks smooth
        // movement between ticks. Example: getX 100, xOld 98, partialTick 0.5 gives 101; the
        // formula adds the delta to the current position rather than starting from xOld.
        double playerX = player.getX() + (player.getX() - player.xOld) * partialTick;
        double playerZ = player.getZ() + (player.getZ() - player.zOld) * partialTick;

        int centerX = width / 2;
        int centerY = height / 2;

        // The view start is offset by half the screen size, putting the player plus the drag
        // offset at the center at one block per pixel. Example: playerX 100, offsetX 0 and width
        // 400 give startBlockX -100.
        int startBlockX = (int) (playerX + offsetX - width / 2.0);
        int startBlockZ = (int) (playerZ + offsetZ - height / 2.0);

        // The hovered chunk is recomputed every frame before the UI is drawn, so the tooltip and
        // right-click both use the chunk found on the last rendered frame.
        hoveredChunk = getChunkAtMouse(mouseX, mouseY, centerX, centerY, BLOCKS_PER_PIXEL, startBlockX, startBlockZ);

        // USAR UnifiedMapRenderer COM MODO COUNTRY_SELLER!
        mapRenderer.render(
            graphics,
            UnifiedMapRenderer.RenderMode.COUNTRY_SELLER,
            0, // startX
            0, // startY
            width, // width
            height, // height
            1.0f // partialTick
        );

        poseStack.popPose();
    }

    /**
     * Renderiza mensagem DESTACADA de primeira vez, centralizada no topo da tela.
     */
    private void renderFirstTimeMessage(GuiGraphics graphics) {
        // Mensagem principal com emoji
        String mainMessage = "§6🏰 " + 
            Component.translatable(
                "screen.intelligentvillagers.country_seller.first_time_main", 
                maxChunksSelection
            ).getString() + " 🏰";
        
        // Mensagem de oferta especial (destacada em amarelo)
        String offer = "§e" + Component.translatable(
            "screen.intelligentvillagers.country_seller.first_time_offer",
            OnlineSafeCurrencyV39.format(totalPrice)
        ).getString();
        
        // Nota de instru??o (cinza)
        String note = "§7" + Component.translatable(
            "screen.intelligentvillagers.country_seller.first_time_note"
        ).getString();
        
        // Posi??o CENTRAL no TOPO da tela (muito vis?vel)
        int messageX = width / 2;
        int messageY = 30; // Abaixo do t?tulo, mas bem vis?vel
        int boxWidth = 400;
        int boxHeight = 60;
        int boxX = messageX - boxWidth / 2;
        int boxY = messageY - 10;
        
        // Fundo com borda dourada (destaque especial)
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xCC1A1A1A); // Cinza escuro transparente
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + 2, 0xFFFFD700); // Borda dourada superior
        graphics.fill(boxX, boxY + boxHeight - 2, boxX + boxWidth, boxY + boxHeight, 0xFFFFD700); // Borda dourada inferior
        
        // Renderizar texto centralizado
        graphics.drawString(
            font,
            mainMessage,
            messageX - font.width(mainMessage) / 2,
            messageY,
            0xFFFFD700, // Dourado
            true // Shadow
        );
        
        graphics.drawString(
            font,
            offer,
            messageX - font.width(offer) / 2,
            messageY + 12,
            0xFFFFAA00, // Laranja dourado
            true
        );
        
        graphics.drawString(
            font,
            note,
            messageX - font.width(note) / 2,
            messageY + 24,
            0xFF888888, // Cinza
            true
        );
    }

    /**
     * Renderiza a UI (t?tulo, instru??es, info de chunk).
     * Localiza??o: Topo da tela com informa??es cruciais para o jogador.
     */
    private void renderUI(GuiGraphics graphics, int mouseX, int mouseY) {
        // ? T?tulo (? centro superior, em destaque)
        String titleText = title.getString();
        int titleWidth = font.width(titleText);
        int titleX = width / 2 - titleWidth / 2;

        graphics.fill(titleX - 5, 8, titleX + titleWidth + 5, 20, 0xAA000000); // Maior destaque
        graphics.drawString(font, title, titleX, 10, 0xFFFFFF, true);

        // Instru??es
        int selectionCount = selectionManager.getSelectionCount();
        String instructionText = Component.translatable("screen.intelligentvillagers.country_seller.instruction", maxChunksSelection).getString();
        int instructionWidth = font.width(instructionText);
        
        graphics.fill(8, height - 50, 12 + instructionWidth, height - 10, 0xAA000000); // Fundo semi-transparente
        graphics.drawString(
            font,
            instructionText,
            10,
            height - 48,
            0xCCCCCC,
            true
        );

        // Informa??es atuais (acima das instru??es)
        String selectionInfo = Component.translatable("screen.intelligentvillagers.country_seller.selection_info", selectionCount, maxChunksSelection, OnlineSafeCurrencyV39.format(totalPrice)).getString();
        graphics.drawString(
            font,
            selectionInfo,
            10,
            height - 32,
            0xFFFF99,
            true
        );

        // Lembrete secund?rio; a mensagem principal aparece em renderFirstTimeMessage()
        if (isFirstTime && selectionCount > 0) {
            graphics.drawString(
                font,
                "§6🏰 " + Component.translatable(
                    "screen.intelligentvillagers.country_seller.first_time_banner",
                    maxChunksSelection, 
                    OnlineSafeCurrencyV39.format(totalPrice)
                ).getString(),
                10,
                height - 20, // Embaixo
                0xFFD700, // Dourado
                true
            );
        }

        // Info do chunk sob o mouse
        if (hoveredChunk != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                boolean isOwned = isChunkOwned(hoveredChunk);
                boolean isOwnedByPlayer = isChunkOwnedByPlayer(hoveredChunk, mc.player.getUUID());
                boolean isSelected = selectionManager.isSelected(hoveredChunk);

                String info;
                int color;

                // The order matters: a chunk shown as selected wins over its owned state, and the
                // player's own chunks are tested before the owned-by-anyone check, which would
                // also match them.
                if (isSelected) {
                    // Chunk selecionado (aguardando compra)
                    info = Component.translatable("screen.intelligentvillagers.country_seller.hover_selected", hoveredChunk.x, hoveredChunk.z).getString();
                    color = 0x00FF00; // VERDE
                } else if (isOwnedByPlayer) {
                    // Chunk j? comprado por voc?
                    info = Component.translatable("screen.intelligentvillagers.country_seller.hover_yours", hoveredChunk.x, hoveredChunk.z).getString();
                    color = 0x00FF00; // VERDE
                } else if (isOwned) {
                    // Chunk comprado por outro
                    info = Component.translatable("screen.intelligentvillagers.country_seller.hover_sold", hoveredChunk.x, hoveredChunk.z).getString();
                    color = 0xFF0000; // VERMELHO
                } else {
                    // Dispon?vel para compra
                    if (isFirstTime) {
                        // Primeira vez = FUNDADOR
                        info = Component.translatable("screen.intelligentvillagers.country_seller.hover_empire", hoveredChunk.x, hoveredChunk.z).getString();
                    } else {
                        // N?o primeira vez = VETERANO
                        info = Component.translatable("screen.intelligentvillagers.country_seller.hover_discount", hoveredChunk.x, hoveredChunk.z).getString();
                    }
                    color = 0xFFFF00; // AMARELO para oferta
                }

                // Desenhar tooltip do chunk com fundo
                int infoWidth = font.width(info);
                int infoX = mouseX + 10;
                int infoY = mouseY - 10;

                // Manter dentro dos limites da tela
                if (infoX + infoWidth + 5 > width) {
                    infoX = width - infoWidth - 5;
                }
                if (infoY < 0) {
                    infoY = 0;
                }

                graphics.fill(infoX - 3, infoY - 2, infoX + infoWidth + 3, infoY + font.lineHeight + 2, 0xAA000000);
                graphics.drawString(font, info, infoX, infoY, color, true);
            }
        }

        // ? LEGENDA (canto superior esquerdo)
        int legendY = 30;
        graphics.fill(8, legendY - 2, 180, legendY + 38, 0xAA000000);

        // Sua cor (grande no mundo)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            int playerColor = DiplomacyManager.getPlayerColor(mc.player.getUUID());
            String yourColorLabel = Component.translatable("screen.intelligentvillagers.country_seller.your_color").getString();
            graphics.drawString(font, yourColorLabel, 10, legendY, 0xFFFFFF, true);
            // The player color is forced fully opaque by OR-ing in the alpha byte, because the
            // stored color may have no alpha.
            graphics.fill(10 + font.width(yourColorLabel), legendY, 10 + font.width(yourColorLabel) + 10, legendY + 10, 0xFF000000 | playerColor);
        }

        // Chunks coloridos (outros jogadores)
        graphics.drawString(
            font,
            Component.translatable("screen.intelligentvillagers.country_seller.colored_owned").getString(),
            10,
            legendY + 12,
            0xCCCCCC,
            true
        );

        // Sua sele??o (verde)
        graphics.drawString(
            font,
            Component.translatable("screen.intelligentvillagers.country_seller.green_selected").getString(),
            10,
            legendY + 24,
            0x00FF00,
            true
        );
    }

    /**
     * Renderiza mensagem de erro temporariamente.
     */
    private void renderErrorMessage(GuiGraphics graphics) {
        if (errorMessage != null) {
            long currentTime = System.currentTimeMillis();
            // The message expires lazily on the first frame after its duration, when the field is
            // nulled; showError resets the timer, so a repeated error stays on screen for another
            // 3 seconds.
            if (currentTime - errorMessageTime < ERROR_MESSAGE_DURATION) {
                int messageWidth = font.width(errorMessage);
                int messageX = width / 2 - messageWidth / 2;
                int messageY = height / 2 - 20;

                // Renderizar com fundo vermelho
                graphics.fill(messageX - 10, messageY - 10, messageX + messageWidth + 10, messageY + font.lineHeight + 10, 0xCC330000);
                graphics.fill(messageX - 11, messageY - 11, messageX + messageWidth + 11, messageY - 10, 0xFFFF0000);
                graphics.fill(messageX - 11, messageY + font.lineHeight + 10, messageX + messageWidth + 11, messageY + font.lineHeight + 11, 0xFFFF0000);
                graphics.fill(messageX - 11, messageY - 10, messageX - 10, messageY + font.lineHeight + 10, 0xFFFF0000);
                graphics.fill(messageX + messageWidth + 10, messageY - 10, messageX + messageWidth + 11, messageY + font.lineHeight + 10, 0xFFFF0000);

                graphics.drawString(font, errorMessage, messageX, messageY, 0xFFFFFF, true);
            } else {
                errorMessage = null;
            }
        }
    }

    /**
     * Renderiza mensagem de sucesso.
     */
    private void renderSuccessMessage(GuiGraphics graphics) {
        if (successMessage != null) {
            long currentTime = System.currentTimeMillis();
            // Same lazy expiry as errors, but with 2 seconds; success and error can be drawn at
            // the same time, with success drawn over error at the same position.
            if (currentTime - successMessageTime < SUCCESS_MESSAGE_DURATION) {
                int messageWidth = font.width(successMessage);
                int messageX = width / 2 - messageWidth / 2;
                int messageY = height / 2 - 20;

                // Renderizar com fundo verde
                graphics.fill(messageX - 10, messageY - 10, messageX + messageWidth + 10, messageY + font.lineHeight + 10, 0xCC003300);
                graphics.fill(messageX - 11, messageY - 11, messageX + messageWidth + 11, messageY - 10, 0xFF00FF00);
                graphics.fill(messageX - 11, messageY + font.lineHeight + 10, messageX + messageWidth + 11, messageY + font.lineHeight + 11, 0xFF00FF00);
                graphics.fill(messageX - 11, messageY - 10, messageX - 10, messageY + font.lineHeight + 10, 0xFF00FF00);
                graphics.fill(messageX + messageWidth + 10, messageY - 10, messageX + messageWidth + 11, messageY + font.lineHeight + 10, 0xFF00FF00);

                graphics.drawString(font, successMessage, messageX, messageY, 0xFFFFFF, true);
            } else {
                successMessage = null;
            }
        }
    }

    /**
     * Mostra mensagem de erro.
     */
    public void showError(String message) {
        this.errorMessage = message;
        this.errorMessageTime = System.currentTimeMillis();
    }

    /**
     * Mostra mensagem de sucesso.
     */
    public void showSuccess(String message) {
        this.successMessage = message;
        this.successMessageTime = System.currentTimeMillis();
    }

    /**
     * Calcula o chunk baseado na posi??o do mouse.
     * Usa coordenadas de MUNDO, n?o apenas pixels do viewport.
     */
    private ChunkPos getChunkAtMouse(int mouseX, int mouseY, int centerX, int centerY, int blocksPerPixel, int startBlockX, int startBlockZ) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return null;

        // Posi??o do player em coordenadas de mundo (blocos)
        double playerX = mc.player.getX();
        double playerZ = mc.player.getZ();

        // Converter para chunk do player
        int playerChunkX = net.minecraft.util.Mth.floor(playerX / 16.0);
        int playerChunkZ = net.minecraft.util.Mth.floor(playerZ / 16.0);

        // Cada chunk (16 blocos) = 16 / blocksPerPixel pixels
        double pixelsPerChunk = 16.0 / blocksPerPixel;

        // Posi??o do mouse relativa ao CENTRO da tela (onde est? o player)
        int relativePixelX = mouseX - centerX;
        int relativePixelZ = mouseY - centerY;

        // Quantos chunks o mouse est? de dist?ncia do player
        int chunkOffsetX = (int) Math.floor(relativePixelX / pixelsPerChunk);
        int chunkOffsetZ = (int) Math.floor(relativePixelZ / pixelsPerChunk);

        // Chunk sob o mouse = chunk do player + offset
        int chunkX = playerChunkX + chunkOffsetX;
        int chunkZ = playerChunkZ + chunkOffsetZ;

        return new ChunkPos(chunkX, chunkZ);
    }

    /**
     * Verifica se um chunk est? comprado por QUALQUER jogador.
     */
    private boolean isChunkOwned(ChunkPos chunkPos) {
        Map<UUID, Set<ChunkPos>> ownedChunks = manager.getOwnedChunks();
        for (Set<ChunkPos> chunks : ownedChunks.values()) {
            if (chunks.contains(chunkPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se um chunk est? comprado por um jogador espec?fico.
     */
    private boolean isChunkOwnedByPlayer(ChunkPos chunkPos, UUID playerId) {
        Map<UUID, Set<ChunkPos>> ownedChunks = manager.getOwnedChunks();
        // A player with no entry in the map counts as owning nothing.
        Set<ChunkPos> playerChunks = ownedChunks.get(playerId);
        return playerChunks != null && playerChunks.contains(chunkPos);
    }

    /**
     * Retorna o ID do jogador que possui um chunk, ou null se n?o est? comprado.
     */
    private UUID getChunkOwner(ChunkPos chunkPos) {
        Map<UUID, Set<ChunkPos>> ownedChunks = manager.getOwnedChunks();
        for (Map.Entry<UUID, Set<ChunkPos>> entry : ownedChunks.entrySet()) {
            if (entry.getValue().contains(chunkPos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // MAPA INFINITO: Zoom desabilitado
        return false;
    }

    /**
     * Manipula cliques do mouse.
     * Bot?o esquerdo = Arrastar mapa.
     * Bot?o direito = Selecionar/deselecionar chunk.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click only starts panning; the start point is stored so mouseDragged can compute
        // deltas from it.
        if (button == 0) {
            // Bot?o esquerdo = Arrastar mapa
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        } else if (button == 1) {
            // Bot?o direito = Selecionar/deselecionar chunk
            if (hoveredChunk != null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    boolean isShiftDown = Screen.hasShiftDown();

                    // Shift-right-click always removes and reports deselection, even if the chunk
                    // was not selected.
                    if (isShiftDown) {
                        // SHIFT + Right Click = Remover chunk
                        selectionManager.removeChunk(hoveredChunk);
                        showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.chunk_deselected").getString());
                        return true;
                    }

                    // Right Click = Adicionar/remover chunk
                    if (selectionManager.isSelected(hoveredChunk)) {
                        // Remover chunk da sele??o
                        selectionManager.removeChunk(hoveredChunk);
                        showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.chunk_deselected").getString());
                    } else {
                        // Adicionar chunk ? sele??o (verificar limite)
                        if (selectionManager.getSelectionCount() < maxChunksSelection) {
                            // Verificar se chunk j? est? comprado
                            if (isChunkOwned(hoveredChunk)) {
                                showError(Component.translatable("screen.intelligentvillagers.country_seller.chunk_already_sold").getString());
                            } else {
                                selectionManager.addChunk(hoveredChunk);
                                showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.chunk_selected", selectionManager.getSelectionCount(), maxChunksSelection).getString());

                                // AUTO-COMPRAR se atingiu o n?mero exato de chunks
                                if (selectionManager.getSelectionCount() == maxChunksSelection) {
                                    purchaseSelectedChunks(mc.player);
                                }
                            }
                        } else if (selectionManager.getSelectionCount() == maxChunksSelection) {
                            showError(Component.translatable("screen.intelligentvillagers.country_seller.max_chunks", maxChunksSelection).getString());
                        }
                    }
                }
            }
            // A right click is always consumed, even when nothing was hovered or selected.
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Realiza a compra dos chunks selecionados.
     */
    private void purchaseSelectedChunks(Player player) {
        Set<ChunkPos> selectedChunks = selectionManager.getSelectedChunks();

        if (selectedChunks.isEmpty()) {
            showError(Component.translatable("screen.intelligentvillagers.country_seller.no_chunks_selected").getString());
            return;
        }

        // Verificar se o n?mero de chunks est? correto
        if (selectedChunks.size() != maxChunksSelection) {
            showError(Component.translatable("screen.intelligentvillagers.country_seller.select_exact", maxChunksSelection).getString());
            return;
        }

        // Verificar se tem cash
        long balance = ClientBalanceCache.getBalance();
        if (balance >= totalPrice) {
            // Converter Set para List
            List<ChunkPos> chunksToSend = new ArrayList<>(selectedChunks);

            // Enviar pedido de compra ao servidor
            PacketDistributor.sendToServer(new PurchaseChunkC2S(chunksToSend));

            // ? Limpar sele??o e fechar tela
            int purchasedCount = selectedChunks.size();
            selectionManager.clearSelection();

            // Mostrar mensagem de sucesso (breve, pois vai fechar)
            if (isFirstTime) {
                showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.welcome_founder").getString());
            } else {
                showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.purchase_success", purchasedCount).getString());
            }

            // Fechar tela automaticamente
            onClose();
        } else {
            // Mostrar erro de cash insuficiente
            long falta = totalPrice - balance;
            showError(Component.translatable("screen.intelligentvillagers.country_seller.insufficient_funds",
                OnlineSafeCurrencyV39.format(totalPrice),
                OnlineSafeCurrencyV39.format(falta)
            ).getString());
        }
    }

    /**
     * Manipula arrastar do mouse (panning).
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            isDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging && button == 0) {
            double deltaX = mouseX - lastMouseX;
            double deltaY = mouseY - lastMouseY;

            // The offset moves against the drag so the map follows the cursor; at one block per
            // pixel, a 10-pixel drag right lowers offsetX by 10.
            offsetX -= deltaX * BLOCKS_PER_PIXEL;
            offsetZ -= deltaY * BLOCKS_PER_PIXEL;

            // The last position is updated on each event, so the deltas add up without drift; the
            // framework's dragX and dragY are ignored.
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ao fechar a tela, notificar servidor.
     */
    @Override
    public void onClose() {
        // Notificar servidor que mapa foi fechado
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));

        // The entity position cache is cleared when the map closes, so stale positions are not
        // shown the next time it opens.
        CityEntityPositionCache.clear();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }

}
