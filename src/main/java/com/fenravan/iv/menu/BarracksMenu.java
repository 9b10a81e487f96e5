package com.fenravan.iv.menu;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.net.c2s.barracks.OpenBarracksC2S;
import com.fenravan.iv.net.s2c.OpenMenuDataS2C;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Menu with no container slots of its own; it only shows the player inventory and syncs two values
 * of a BarracksBlockEntity.
 */
public class BarracksMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * Index 0 and 1 are sent as separate DataSlots, so get and set treat any index other than 0 as
     * the queue size.
     */
    private final ContainerData data; // [0] cooldownTicks, [1] queueSize

    /**
     * Konstruktor mit FriendlyByteBuf.
     * Dieser Konstruktor versucht Position aus Buf zu lesen, ansonsten aus ThreadLocal oder Cache.
     */
    public BarracksMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Versuche Position aus buffer zu lesen
        this(id, inv, resolveBlockPos(id, buf));
    }
    
    /** Versuche Position aus verschiedenen Quellen zu lesen */
    private static BlockPos resolveBlockPos(int id, FriendlyByteBuf buf) {
        // ZUERST: Versuche aus buffer zu lesen
        if (buf != null && buf.readableBytes() >= 8) {
            // A BlockPos is written as one long, so at least 8 readable bytes are needed before
            // reading is tried.
            try {
                BlockPos pos = buf.readBlockPos();
                if (pos != null) {
                    return pos;
                }
            } catch (Exception e) {
                // Fehler beim Lesen aus buf, versuche andere Quellen
            }
        }
        
        // ZWEITENS: Versuche aus ThreadLocal (falls vom Server-Handler gesetzt)
        try {
            BlockPos threadLocalPos = OpenBarracksC2S.getMenuBlockPos();
            if (threadLocalPos != null) {
                return threadLocalPos;
            }
        } catch (Exception e) {
            // ThreadLocal nicht verfügbar
        }
        
        // DRITTENS: Versuche aus Cache mit menuId
        try {
            // This return ends the chain even when the cache gives null, so the ZERO fallback
            // below is used only if the lookup throws.
            return OpenMenuDataS2C.MenuDataCache.getMenuPos(id);
        } catch (Exception e) {
            // Nicht im Cache
        }
        
        // FALLBACK: BlockPos.ZERO
        return BlockPos.ZERO;
    }
    
    /** Konstruktor mit direkter Position */
    public BarracksMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.BARRACKS.get(), id);
        this.pos = pos;

        this.data = new ContainerData() {
            private int cooldown = 0;
            private int qsize = 0;
            @Override public int get(int index) {
                if (!inv.player.level().isClientSide
                        && inv.player.level().getBlockEntity(pos) instanceof BarracksBlockEntity bb) {
                    return index == 0 ? bb.getCooldownTicks() : bb.queueSize();
                }
                return index == 0 ? cooldown : qsize;
            }
            @Override public void set(int index, int value) { if (index == 0) cooldown = value; else qsize = value; }
            @Override public int getCount() { return 2; }
        };
        addDataSlot(DataSlot.forContainer(data, 0));
        addDataSlot(DataSlot.forContainer(data, 1));

        // Prüfe ob BlockEntity vorhanden ist (Server-Seite)
        Level level = inv.player.level();
        // The values are seeded only where the block entity exists; a client-side menu keeps 0
        // until DataSlot sync arrives.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof BarracksBlockEntity bb) {
            data.set(0, bb.getCooldownTicks());
            data.set(1, bb.queueSize());
        }

        // Spielerinventar Slots (Bottom UI)
        int playerInvY = 84;
        // Main inventory indexes 9..35 in three rows of 9; for row 1, col 2 the index is 2 + 9 + 9
        // = 20, drawn at x 44, y 102.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18));
        // Hotbar indexes 0..8, drawn 58 pixels below the top of the main inventory.
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, 8 + col * 18, playerInvY + 58));
    }

    public int getCooldown() { return data.getCount() > 0 ? data.get(0) : 0; }
    public int getQueueSize() { return data.getCount() > 1 ? data.get(1) : 0; }
    public int soldierCost() { return ModConfig.COSTS.soldierCost.get(); }
    public int archerCost() { return ModConfig.COSTS.archerCost.get(); }
    public int crossbowCost() { return ModConfig.COSTS.crossbowCost.get(); }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the barracks is gone or the player is more than 8 blocks from the
        // block center (squared 64).
        return player.level().getBlockEntity(pos) instanceof BarracksBlockEntity
                && player.distanceToSqr(pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5) <= 8*8;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Keine Inventargegenstände im Menü, daher nie ziehbar
        return ItemStack.EMPTY;
    }
    
    // Factory-Methode für das Netzwerk
    public static BarracksMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // Lies die BlockPos direkt aus dem Netzwerk-Buffer
        BlockPos pos = buf.readBlockPos();
        // Unlike the buffer constructor, this reads the position without fallback, so an empty
        // buffer throws.
        return new BarracksMenu(id, inv, pos);
    }
}
