// Stand-in for Minecraft's SoundEvents: only what this mod calls; the game itself is not served here.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers each sound in the default namespace under an id taken from the string given here, such
 * as wooden.door_open or arrow.hit. These ids differ from the ones Minecraft registers for the
 * same fields, which look like block.wooden_door.open and entity.arrow.hit. So a location read
 * back through getLocation, or a lookup by id in the sound registry, does not match the game's.
 */
public final class SoundEvents {
    public static final SoundEvent WOODEN_DOOR_OPEN = register("wooden.door_open");
    public static final SoundEvent WOODEN_DOOR_CLOSE = register("wooden.door_close");
    public static final SoundEvent ARROW_HIT = register("arrow.hit");
    public static final SoundEvent SKELETON_SHOOT = register("skeleton.shoot");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final SoundEvent ANVIL_USE = register("anvil.use");
    public static final SoundEvent ARROW_SHOOT = register("arrow.shoot");
    public static final SoundEvent BAMBOO_WOOD_BREAK = register("bamboo.wood_break");
    public static final SoundEvent BARREL_CLOSE = register("barrel.close");
    public static final SoundEvent BARREL_OPEN = register("barrel.open");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BELL_BLOCK = register("bell.block");
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final SoundEvent BOOK_PAGE_TURN = register("book.page_turn");
    public static final SoundEvent BOOK_PUT = register("book.put");
    public static final SoundEvent BOTTLE_FILL = register("bottle.fill");
    public static final SoundEvent BREEZE_SHOOT = register("breeze.shoot");
    public static final SoundEvent BUCKET_EMPTY = register("bucket.empty");
    public static final SoundEvent BUCKET_FILL = register("bucket.fill");
    public static final SoundEvent BUNDLE_INSERT = register("bundle.insert");
    public static final SoundEvent BUNDLE_REMOVE_ONE = register("bundle.remove_one");
    public static final SoundEvent CHAIN_BREAK = register("chain.break");
    public static final SoundEvent CHAIN_PLACE = register("chain.place");
    public static final SoundEvent CHAIN_STEP = register("chain.step");
    public static final SoundEvent CHEST_CLOSE = register("chest.close");
    public static final SoundEvent CONDUIT_AMBIENT = register("conduit.ambient");
    public static final SoundEvent COPPER_BREAK = register("copper.break");
    public static final SoundEvent COPPER_PLACE = register("copper.place");
    public static final SoundEvent CROP_BREAK = register("crop.break");
    public static final SoundEvent CROP_PLANTED = register("crop.planted");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow.shoot");
    public static final SoundEvent DISPENSER_FAIL = register("dispenser.fail");
    public static final SoundEvent ENDER_EYE_DEATH = register("ender.eye_death");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience.orb_pickup");
    public static final SoundEvent FENCE_GATE_OPEN = register("fence.gate_open");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework.rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework.rocket_large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework.rocket_launch");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire.extinguish");
    public static final SoundEvent FLINTANDSTEEL_USE = register("flintandsteel.use");
    public static final SoundEvent GENERIC_DRINK = register("generic.drink");
    public static final SoundEvent GENERIC_EAT = register("generic.eat");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = register("generic.extinguish_fire");
    public static final SoundEvent GHAST_AMBIENT = register("ghast.ambient");
    public static final SoundEvent GHAST_HURT = register("ghast.hurt");
    public static final SoundEvent GHAST_SHOOT = register("ghast.shoot");
    public static final SoundEvent GLASS_BREAK = register("glass.break");
    public static final SoundEvent HOE_TILL = register("hoe.till");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron.door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron.door_open");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("iron.golem_attack");
    public static final SoundEvent IRON_GOLEM_DEATH = register("iron.golem_death");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron.golem_hurt");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("iron.golem_repair");
    public static final SoundEvent IRON_GOLEM_STEP = register("iron.golem_step");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("iron.trapdoor_close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("iron.trapdoor_open");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("item.frame_remove_item");
    public static final SoundEvent ITEM_PICKUP = register("item.pickup");
    public static final SoundEvent LEVER_CLICK = register("lever.click");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning.bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning.bolt_thunder");
    public static final SoundEvent MINECART_RIDING = register("minecart.riding");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player.attack_sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent REDSTONE_TORCH_BURNOUT = register("redstone.torch_burnout");
    public static final SoundEvent SCULK_CATALYST_BLOOM = register("sculk.catalyst_bloom");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk.shrieker_shriek");
    public static final SoundEvent SHEEP_SHEAR = register("sheep.shear");
    public static final SoundEvent SNOWBALL_THROW = register("snowball.throw");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("stone.button_click_on");
    public static final SoundEvent STONE_PLACE = register("stone.place");
    public static final SoundEvent STONE_STEP = register("stone.step");
    public static final SoundEvent TNT_PRIMED = register("tnt.primed");
    public static final SoundEvent UI_STONECUTTER_TAKE_RESULT = register("ui.stonecutter_take_result");
    public static final SoundEvent VILLAGER_AMBIENT = register("villager.ambient");
    public static final SoundEvent VILLAGER_CELEBRATE = register("villager.celebrate");
    public static final SoundEvent VILLAGER_YES = register("villager.yes");
    public static final SoundEvent WATER_AMBIENT = register("water.ambient");
    public static final SoundEvent WITHER_AMBIENT = register("wither.ambient");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = register("wooden.trapdoor_close");
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = register("wooden.trapdoor_open");
    public static final SoundEvent WOOD_HIT = register("wood.hit");
    public static final SoundEvent WOOD_PLACE = register("wood.place");
    public static final SoundEvent WOOL_BREAK = register("wool.break");
    public static final SoundEvent WOOL_HIT = register("wool.hit");
    public static final SoundEvent WOOL_PLACE = register("wool.place");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("armor.equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = registerForHolder("armor.equip_leather");
    public static final Holder.Reference<SoundEvent> CROSSBOW_LOADING_END = registerForHolder("crossbow.loading_end");
    public static final Holder.Reference<SoundEvent> CROSSBOW_LOADING_START = registerForHolder("crossbow.loading_start");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic.explode");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = registerForHolder("note.block_bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("note.block_bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("note.block_chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note.block_hat");
    public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("raid.horn");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button_click");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(net.minecraft.resources.ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), id), SoundEvent.createVariableRangeEvent(id));
    }
}
