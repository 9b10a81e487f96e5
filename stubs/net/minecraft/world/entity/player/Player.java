// Stand-in for Minecraft's Player: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Gives an entity a game profile, an inventory wired to its hands and armour, abilities, food and
 * menus, but several checks that the game bases on game mode, attributes or the server are fixed
 * values here.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int totalExperience;
    private int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** The hands and armour are the inventory's slots: the selected hotbar slot, the offhand, the armour slots. */
    @Override
    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - 2);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> { if (Inventory.isHotbarSlot(inventory.selected)) inventory.items.set(inventory.selected, stack); }
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - 2, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    /**
     * Always false here; the game reads the player's game mode.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Always false, whereas the game's server player answers from its permission level.
     */
    public boolean hasPermissions(int level) { return false; }
    /**
     * Unlike the game, an invulnerable player is not let eat when full, as these abilities have no
     * invulnerable flag.
     */
    public boolean canEat(boolean ignoreHunger) { return ignoreHunger || foodData.needsFood(); }
    /**
     * Fixed at 4.5, the game's default, where the game reads the block interaction range
     * attribute, so attribute changes have no effect here.
     */
    public double blockInteractionRange() { return 4.5; }
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double r = blockInteractionRange() + extra;
        return distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < r * r;
    }
    /**
     * Fixed at 3.0 in the same way, instead of the entity interaction range attribute.
     */
    public double entityInteractionRange() { return 3.0; }
    public boolean canInteractWithEntity(net.minecraft.world.entity.Entity entity, double extra) {
        double r = entityInteractionRange() + extra;
        return !entity.isRemoved() && entity.getBoundingBox().distanceToSqr(getEyePosition()) < r * r;
    }
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void onUpdateAbilities() {}
    /**
     * Ignores the position, face and stack and only reads mayBuild, whereas the game also lets the
     * stack's own can-place-on rules allow use.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Adventure mode always counts as restricted here, whereas the game lets an adventure
        // player act where the held item's break or place rules allow it.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        return entity instanceof LivingEntity living && !stack.isEmpty() ? stack.getItem().interactLivingEntity(stack, this, living, hand) : InteractionResult.PASS;
    }

    @Override
    public ItemStack eat(Level level, ItemStack food) {
        net.minecraft.world.food.FoodProperties props = food.getFoodProperties(this);
        if (props != null) foodData.eat(props);
        return super.eat(level, food);
    }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }
    /**
     * The item entity gets no throw motion and no thrower, and dropAround and includeThrowerName
     * are ignored, unlike the game.
     */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }
    /**
     * Only adds to totalExperience; levels, progress and score stay as they are, unlike the game.
     */
    public void giveExperiencePoints(int points) { totalExperience += points; }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    /**
     * The menu is set and its id returned, but extraData is never run and nothing reaches a
     * client, unlike NeoForge's server player, which writes the extra data into the open-menu
     * packet.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem w)) return ItemStack.EMPTY;
        ItemStack held = net.minecraft.world.item.ProjectileWeaponItem.getHeldProjectile(this, w.getSupportedHeldProjectiles(weapon));
        if (!held.isEmpty()) return held;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (w.getAllSupportedProjectiles(weapon).test(inventory.getItem(i))) return inventory.getItem(i);
        }
        return ItemStack.EMPTY;
    }
}
