package com.fenravan.iv.registry;

import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.BridgeBoltItem;
import com.fenravan.iv.world.item.RobberMaskItem;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registers the mod's items, most of them wrapping a block or block entity
// from the block registries.
public final class ModItems {
    /**
     * All items are queued under this mod's namespace and only created when the item registry
     * fires. This register must be attached to the mod event bus, or none of the holders below
     * ever resolve and any get() on them fails. Each path string becomes the saved id, so renaming
     * one orphans stacks already stored in existing worlds.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    /**
     * The supplier runs during item registration, not at class load, so
     * ModBlocks.GARAGE_DOOR.get() only works because blocks are registered before items. Calling
     * get() on any holder here before then fails. The block entity type is passed as a method
     * reference rather than a value because block entity types register after items, so it has to
     * be looked up lazily. The trailing float is handed to BlockEntityBEWLRItem unchanged and
     * means only what that class does with it.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GARAGE_DOOR = ITEMS.register(
        "garage_door",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.GARAGE_DOOR.get(),
            new Item.Properties(),
            ModBlockEntities.GARAGE_DOOR::get,
            0.35F
        )
    );
    /**
     * Same pattern as GARAGE_DOOR. Only the block, the block entity type and the trailing float
     * differ.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BLINDS = ITEMS.register(
        "blinds",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.BLINDS.get(),
            new Item.Properties(),
            ModBlockEntities.BLINDS::get,
            0.45F
        )
    );
    /**
     * 0.14F is the smallest of the floats passed to BlockEntityBEWLRItem here. The others range
     * from 0.2F up to 0.45F.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DRAWBRIDGE = ITEMS.register(
        "drawbridge",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.DRAWBRIDGE.get(),
            new Item.Properties(),
            ModBlockEntities.DRAWBRIDGE::get,
            0.14F
        )
    );
    /**
     * This is a plain crafting-style item with no block behind it, so it is the one entry here
     * that can be placed on no surface. Its behaviour comes only from recipes or code that checks
     * for this holder.
     */
    public static final DeferredHolder<Item, Item> BRIDGE_ROPE = ITEMS.register(
        "bridge_rope",
        () -> new Item(new Item.Properties())
    );
    /**
     * BridgeBoltItem takes only properties, not a block, so placing it depends on whatever that
     * class overrides.
     */
    public static final DeferredHolder<Item, BridgeBoltItem> BRIDGE_BOLT = ITEMS.register(
        "bridge_bolt",
        () -> new BridgeBoltItem(new Item.Properties())
    );
    /**
     * The stack size is capped at 16 instead of the default 64. The lore line is a translatable
     * component, so the key must exist in the language files, or the tooltip shows the raw key
     * text. Because lore is set as a default component, every new stack carries it without any
     * per-stack setup.
     */
    public static final DeferredHolder<Item, Item> HANGING_BRIDGE_KIT = ITEMS.register(
        "hanging_bridge_kit",
        () -> new Item(new Item.Properties().stacksTo(16)
            .component(DataComponents.LORE,
                new ItemLore(List.of(Component.translatable(
                    "tooltip.intelligentvillagers.hanging_bridge_kit"))))));
    /**
     * The three suspension bridge parts are ordinary BlockItems. Their blocks must be registered
     * in ModBlocks under matching holders, or the supplier throws when items register.
     */
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_ANCHOR = ITEMS.register(
        "suspension_bridge_anchor",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get(), new Item.Properties())
    );
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_DECK = ITEMS.register(
        "suspension_bridge_deck",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_DECK.get(), new Item.Properties())
    );
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_RAIL = ITEMS.register(
        "suspension_bridge_rail",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_RAIL.get(), new Item.Properties())
    );
    /**
     * From here on, BlockEntityBEWLRItem entries follow the same rule: the block entity type
     * reference is resolved lazily and must point at the type for the same block.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CLOCK_TOWER = ITEMS.register(
        "clock_tower",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.CLOCK_TOWER.get(),
            new Item.Properties(),
            ModBlockEntities.CLOCK_TOWER::get,
            0.2F
        )
    );
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PARASOL = ITEMS.register(
        "parasol",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.PARASOL.get(),
            new Item.Properties(),
            ModBlockEntities.PARASOL::get,
            0.3F
        )
    );
    /**
     * The registry id keeps the name as written. Ids must stay lowercase with no spaces for the
     * registry to accept them.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> STRANDSCHAUKEL = ITEMS.register(
        "strandschaukel",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.STRANDSCHAUKEL.get(),
            new Item.Properties(),
            ModBlockEntities.STRANDSCHAUKEL::get,
            0.25F
        )
    );

    /**
     * The bank, court, police, fire and hospital furniture below is all plain BlockItem wrapping.
     * Adding one means adding the block in ModBlocks first, with the same path, so the item and
     * the block share an id.
     */
    public static final DeferredHolder<Item, BlockItem> PIN_READER = ITEMS.register(
        "pin_reader",
        () -> new BlockItem(ModBlocks.PIN_READER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_COUNTER = ITEMS.register(
        "bank_counter",
        () -> new BlockItem(ModBlocks.BANK_COUNTER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_TELLER_WINDOW = ITEMS.register(
        "bank_teller_window",
        () -> new BlockItem(ModBlocks.BANK_TELLER_WINDOW.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_SAFE = ITEMS.register(
        "bank_safe",
        () -> new BlockItem(ModBlocks.BANK_SAFE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> MONEY_STACK = ITEMS.register(
        "money_stack",
        () -> new BlockItem(ModBlocks.MONEY_STACK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> GOLD_BAR_STACK = ITEMS.register(
        "gold_bar_stack",
        () -> new BlockItem(ModBlocks.GOLD_BAR_STACK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_WAITING_CHAIR = ITEMS.register(
        "bank_waiting_chair",
        () -> new BlockItem(ModBlocks.BANK_WAITING_CHAIR.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> ROPE_BARRIER = ITEMS.register(
        "rope_barrier",
        () -> new BlockItem(ModBlocks.ROPE_BARRIER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_DESK = ITEMS.register(
        "bank_desk",
        () -> new BlockItem(ModBlocks.BANK_DESK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> DEPOSIT_BOX = ITEMS.register(
        "deposit_box",
        () -> new BlockItem(ModBlocks.DEPOSIT_BOX.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> ATM_MACHINE = ITEMS.register(
        "atm_machine",
        () -> new BlockItem(ModBlocks.ATM_MACHINE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CASH_DRAWER = ITEMS.register(
        "cash_drawer",
        () -> new BlockItem(ModBlocks.CASH_DRAWER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> COIN_COUNTER = ITEMS.register(
        "coin_counter",
        () -> new BlockItem(ModBlocks.COIN_COUNTER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> MONEY_COUNTER = ITEMS.register(
        "money_counter",
        () -> new BlockItem(ModBlocks.MONEY_COUNTER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> DOCUMENT_TRAY = ITEMS.register(
        "document_tray",
        () -> new BlockItem(ModBlocks.DOCUMENT_TRAY.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_MONITOR = ITEMS.register(
        "bank_monitor",
        () -> new BlockItem(ModBlocks.BANK_MONITOR.get(), new Item.Properties())
    );

    /**
     * It is limited to one per stack, since it is a single wearable-style item handled by
     * RobberMaskItem rather than a block.
     */
    public static final DeferredHolder<Item, RobberMaskItem> ROBBER_MASK = ITEMS.register(
        "robber_mask",
        () -> new RobberMaskItem(new Item.Properties().stacksTo(1))
    );

    public static final DeferredHolder<Item, BlockItem> RECEIPT_PRINTER = ITEMS.register(
        "receipt_printer",
        () -> new BlockItem(ModBlocks.RECEIPT_PRINTER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> QUEUE_DISPLAY = ITEMS.register(
        "queue_display",
        () -> new BlockItem(ModBlocks.QUEUE_DISPLAY.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> NUMBER_DISPENSER = ITEMS.register(
        "number_dispenser",
        () -> new BlockItem(ModBlocks.NUMBER_DISPENSER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> WRITING_STAND = ITEMS.register(
        "writing_stand",
        () -> new BlockItem(ModBlocks.WRITING_STAND.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> PEN_HOLDER = ITEMS.register(
        "pen_holder",
        () -> new BlockItem(ModBlocks.PEN_HOLDER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> ALARM_PANEL = ITEMS.register(
        "alarm_panel",
        () -> new BlockItem(ModBlocks.ALARM_PANEL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> METAL_DETECTOR = ITEMS.register(
        "metal_detector",
        () -> new BlockItem(ModBlocks.METAL_DETECTOR.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> SECURITY_BOOTH = ITEMS.register(
        "security_booth",
        () -> new BlockItem(ModBlocks.SECURITY_BOOTH.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE = ITEMS.register(
        "velvet_rope",
        () -> new BlockItem(ModBlocks.VELVET_ROPE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_COLUMN = ITEMS.register(
        "bank_column",
        () -> new BlockItem(ModBlocks.BANK_COLUMN.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BANK_SIGN = ITEMS.register(
        "bank_sign",
        () -> new BlockItem(ModBlocks.BANK_SIGN.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CERTIFICATE_FRAME = ITEMS.register(
        "certificate_frame",
        () -> new BlockItem(ModBlocks.CERTIFICATE_FRAME.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> LOCKBOX = ITEMS.register(
        "lockbox",
        () -> new BlockItem(ModBlocks.LOCKBOX.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> KEYCARD_READER = ITEMS.register(
        "keycard_reader",
        () -> new BlockItem(ModBlocks.KEYCARD_READER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> SAFE_ROOM_PANEL = ITEMS.register(
        "safe_room_panel",
        () -> new BlockItem(ModBlocks.SAFE_ROOM_PANEL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> OFFICE_DESK = ITEMS.register(
        "office_desk",
        () -> new BlockItem(ModBlocks.OFFICE_DESK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> OFFICE_CHAIR = ITEMS.register(
        "office_chair",
        () -> new BlockItem(ModBlocks.OFFICE_CHAIR.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> FILING_CABINET = ITEMS.register(
        "filing_cabinet",
        () -> new BlockItem(ModBlocks.FILING_CABINET.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> GAVEL = ITEMS.register(
        "gavel",
        () -> new BlockItem(ModBlocks.GAVEL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> WITNESS_STAND = ITEMS.register(
        "witness_stand",
        () -> new BlockItem(ModBlocks.WITNESS_STAND.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> JUDGE_BENCH = ITEMS.register(
        "judge_bench",
        () -> new BlockItem(ModBlocks.JUDGE_BENCH.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> COURTROOM_RAILING = ITEMS.register(
        "courtroom_railing",
        () -> new BlockItem(ModBlocks.COURTROOM_RAILING.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> POLICE_DESK = ITEMS.register(
        "police_desk",
        () -> new BlockItem(ModBlocks.POLICE_DESK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> JAIL_BARS = ITEMS.register(
        "jail_bars",
        () -> new BlockItem(ModBlocks.JAIL_BARS.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CELL_BARS = ITEMS.register(
        "cell_bars",
        () -> new BlockItem(ModBlocks.CELL_BARS.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CELL_DOOR = ITEMS.register(
        "cell_door",
        () -> new BlockItem(ModBlocks.CELL_DOOR.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> PRISON_FENCE = ITEMS.register(
        "prison_fence",
        () -> new BlockItem(ModBlocks.PRISON_FENCE.get(), new Item.Properties())
    );

    /**
     * This is the only entry in the prison group that uses BlockEntityBEWLRItem. It shares 0.45F
     * with BLINDS.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BARBED_WIRE = ITEMS.register(
        "barbed_wire",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.BARBED_WIRE.get(),
            new Item.Properties(),
            ModBlockEntities.BARBED_WIRE::get,
            0.45F
        )
    );

    public static final DeferredHolder<Item, BlockItem> PRISON_CONTROL = ITEMS.register(
        "prison_control",
        () -> new BlockItem(ModBlocks.PRISON_CONTROL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CITY_EXPANSION_TABLE = ITEMS.register(
        "city_expansion_table",
        () -> new BlockItem(ModBlocks.CITY_EXPANSION_TABLE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> CHUNK_LEASE_TABLE = ITEMS.register(
        "chunk_lease_table",
        () -> new BlockItem(ModBlocks.CHUNK_LEASE_TABLE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> WANTED_BOARD = ITEMS.register(
        "wanted_board",
        () -> new BlockItem(ModBlocks.WANTED_BOARD.get(), new Item.Properties())
    );

    /**
     * Like the other entries, this id is part of saved data, so changing it drops placed items
     * from existing worlds.
     */
    public static final DeferredHolder<Item, BlockItem> HACKBLOCK = ITEMS.register(
        "hackblock",
        () -> new BlockItem(ModBlocks.HACKBLOCK.get(), new Item.Properties())
    );


    public static final DeferredHolder<Item, BlockItem> GALLOWS = ITEMS.register(
        "gallows",
        () -> new BlockItem(ModBlocks.GALLOWS.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> GUILLOTINE = ITEMS.register(
        "guillotine",
        () -> new BlockItem(ModBlocks.GUILLOTINE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> METAL_LOCKER = ITEMS.register(
        "metal_locker",
        () -> new BlockItem(ModBlocks.METAL_LOCKER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> EVIDENCE_SHELF = ITEMS.register(
        "evidence_shelf",
        () -> new BlockItem(ModBlocks.EVIDENCE_SHELF.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> HANDCUFF_RACK = ITEMS.register(
        "handcuff_rack",
        () -> new BlockItem(ModBlocks.HANDCUFF_RACK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> DISPATCH_RADIO = ITEMS.register(
        "dispatch_radio",
        () -> new BlockItem(ModBlocks.DISPATCH_RADIO.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> FIRE_POLE = ITEMS.register(
        "fire_pole",
        () -> new BlockItem(ModBlocks.FIRE_POLE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> FIRE_HOSE_REEL = ITEMS.register(
        "fire_hose_reel",
        () -> new BlockItem(ModBlocks.FIRE_HOSE_REEL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> FIRE_EXTINGUISHER = ITEMS.register(
        "fire_extinguisher",
        () -> new BlockItem(ModBlocks.FIRE_EXTINGUISHER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> ALARM_BELL = ITEMS.register(
        "alarm_bell",
        () -> new BlockItem(ModBlocks.ALARM_BELL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> GEAR_LOCKER = ITEMS.register(
        "gear_locker",
        () -> new BlockItem(ModBlocks.GEAR_LOCKER.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> COAT_RACK = ITEMS.register(
        "coat_rack",
        () -> new BlockItem(ModBlocks.COAT_RACK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> FIRE_ALARM_PANEL = ITEMS.register(
        "fire_alarm_panel",
        () -> new BlockItem(ModBlocks.FIRE_ALARM_PANEL.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> LADDER_RACK = ITEMS.register(
        "ladder_rack",
        () -> new BlockItem(ModBlocks.LADDER_RACK.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> BUNKER_GEAR_DISPLAY = ITEMS.register(
        "bunker_gear_display",
        () -> new BlockItem(ModBlocks.BUNKER_GEAR_DISPLAY.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> HOSPITAL_BED = ITEMS.register(
        "hospital_bed",
        () -> new BlockItem(ModBlocks.HOSPITAL_BED.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, BlockItem> MEDICAL_CABINET = ITEMS.register(
        "medical_cabinet",
        () -> new BlockItem(ModBlocks.MEDICAL_CABINET.get(), new Item.Properties())
    );

    /**
     * Registration order in this class decides the order in which holders are registered. New
     * entries can go anywhere, because nothing here depends on another item's holder.
     */
    public static final DeferredHolder<Item, BlockItem> IV_STAND = ITEMS.register(
        "iv_stand",
        () -> new BlockItem(ModBlocks.IV_STAND.get(), new Item.Properties())
    );

}
