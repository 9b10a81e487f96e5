/*
 * Runs a horizontally facing place setting with a plate and a glass. The glass fill level (0 to 4)
 * is kept in block state, while the drink type and the food on the plate are kept in a
 * PlaceSettingBlockEntity, so every interaction updates both. A right-click on the server is first
 * routed by isGlassHit, which rotates the hit point into the north-facing frame and tests the
 * glass rectangle; any other point counts as the plate. The glass path drinks one level per
 * empty-hand click or refills an empty glass from a drink item, and the plate path places one food
 * item or eats or returns it. fillGlass fills a glass from outside this class, and onRemove drops
 * the plate's food when the block is replaced.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class PlaceSettingBlock extends BaseEntityBlock {
    public static final MapCodec<PlaceSettingBlock> CODEC = simpleCodec(PlaceSettingBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * 0 means an empty glass. Drinking lowers the level by one, and a refill or fillGlass sets it
     * to 4, so a full glass gives four drinks.
     */
    public static final IntegerProperty FILL_LEVEL = IntegerProperty.create("fill_level", 0, 4);

    /**
     * Holds one outline per horizontal facing: a plate slab 1.5 pixels high joined with an 8-pixel
     * glass box that sits in a different corner for each facing.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // NORTH
        VoxelShape plateN = Block.box(2, 0, 2, 12, 1.5, 12);
        // In sixteenths, x 11–15 and z 3–7 are 0.6875–0.9375 and 0.1875–0.4375, the rectangle
        // isGlassHit tests. The other three glass boxes are the rotations that isGlassHit undoes,
        // so the clickable glass always matches its outline.
        VoxelShape glassN = Block.box(11, 0, 3, 15, 8, 7);
        SHAPES.put(Direction.NORTH, Shapes.or(plateN, glassN));

        // SOUTH
        VoxelShape plateS = Block.box(4, 0, 4, 14, 1.5, 14);
        VoxelShape glassS = Block.box(1, 0, 9, 5, 8, 13);
        SHAPES.put(Direction.SOUTH, Shapes.or(plateS, glassS));

        // WEST
        VoxelShape plateW = Block.box(2, 0, 4, 12, 1.5, 14);
        VoxelShape glassW = Block.box(3, 0, 1, 7, 8, 5);
        SHAPES.put(Direction.WEST, Shapes.or(plateW, glassW));

        // EAST
        VoxelShape plateE = Block.box(4, 0, 2, 14, 1.5, 12);
        VoxelShape glassE = Block.box(9, 0, 11, 13, 8, 15);
        SHAPES.put(Direction.EAST, Shapes.or(plateE, glassE));
    }

    // 요리된 고기 및 요리된 음식/자연물
    private static final Set<Item> VALID_FOODS = Set.of(
            Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN, Items.COOKED_MUTTON,
            Items.COOKED_RABBIT, Items.COOKED_SALMON, Items.COOKED_COD,
            Items.BREAD, Items.BAKED_POTATO, Items.COOKIE, Items.PUMPKIN_PIE, Items.CAKE,
            Items.APPLE, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE,
            Items.MELON_SLICE, Items.SWEET_BERRIES, Items.GLOW_BERRIES,
            Items.CARROT, Items.GOLDEN_CARROT, Items.BEETROOT,
            Items.MUSHROOM_STEW, Items.RABBIT_STEW, Items.BEETROOT_SOUP, Items.SUSPICIOUS_STEW);

    // 액체 아이템 매핑
    private static final Map<Item, DrinkType> DRINK_ITEMS = Map.of(
            Items.WATER_BUCKET, DrinkType.WATER,
            Items.MILK_BUCKET, DrinkType.MILK,
            Items.HONEY_BOTTLE, DrinkType.APPLE_JUICE,
            Items.POTION, DrinkType.WATER);

    /**
     * id is the value fromId matches, and color is a 0xRRGGBB value. In this class, held items
     * only produce WATER, MILK and APPLE_JUICE; the other types can only arrive through fillGlass.
     */
    public enum DrinkType {
        EMPTY(0, 0x000000),
        WATER(1, 0x3498DB),
        MILK(2, 0xFFFFFF),
        APPLE_JUICE(3, 0xF1C40F),
        RED_WINE(4, 0x8E44AD),
        WHITE_WINE(5, 0xF5E6CC),
        BEER(6, 0xD4A017);

        public final int id;
        public final int color;

        DrinkType(int id, int color) {
            this.id = id;
            this.color = color;
        }

        /**
         * Scans every constant. An unknown id such as 9 returns EMPTY instead of throwing.
         */
        public static DrinkType fromId(int id) {
            for (DrinkType type : values()) {
                if (type.id == id)
                    return type;
            }
            return EMPTY;
        }
    }

    public PlaceSettingBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FILL_LEVEL, 0));
    }

    @Override
    public MapCodec<PlaceSettingBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlaceSettingBlockEntity(pos, state);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All four horizontal facings are mapped, so the NORTH fallback only guards the lookup.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so what players see depends on a block
        // entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FILL_LEVEL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player: a player looking north places a block facing SOUTH. Every
        // placement starts with an empty glass.
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(FILL_LEVEL, 0);
    }

    /**
     * 클릭 위치가 Glass 영역인지 확인
     * Glass 위치: 로컬 X [0.6875, 0.9375], Z [0.1875, 0.4375] (NORTH 기준)
     */
    private boolean isGlassHit(BlockHitResult hitResult, Direction facing) {
        // The hit location is in world coordinates; subtracting the block corner gives local
        // values from 0 to 1 on each axis.
        Vec3 hitLocation = hitResult.getLocation();
        BlockPos pos = hitResult.getBlockPos();

        // 블록 내 상대 좌표 (0~1)
        double localX = hitLocation.x - pos.getX();
        double localZ = hitLocation.z - pos.getZ();

        // NORTH (기본) 기준으로 변환
        double rotatedX, rotatedZ;
        // Maps the local point into the NORTH frame. For example, with EAST facing, local (0.7,
        // 0.9) becomes rotatedX 0.9 and rotatedZ 0.3, which lands inside the glass rectangle.
        switch (facing) {
            case SOUTH:
                rotatedX = 1.0 - localX;
                rotatedZ = 1.0 - localZ;
                break;
            case EAST:
                rotatedX = localZ;
                rotatedZ = 1.0 - localX;
                break;
            case WEST:
                rotatedX = 1.0 - localZ;
                rotatedZ = localX;
                break;
            default: // NORTH
                rotatedX = localX;
                rotatedZ = localZ;
                break;
        }

        // Glass 영역 체크 (NORTH 기준)
        return rotatedX >= 0.6875 && rotatedX <= 0.9375 &&
                rotatedZ >= 0.1875 && rotatedZ <= 0.4375;
    }

    /**
     * Changes happen only on the server. The client returns SUCCESS so the hand swings, and the
     * server's setBlock with flag 3 sends the new state to clients. Items are read from the main
     * hand, whichever hand triggered the call.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;

        BlockEntity be = level.getBlockEntity(pos);
        // Without the block entity there is no drink type or food to act on.
        if (!(be instanceof PlaceSettingBlockEntity placeSetting)) return InteractionResult.PASS;

        Direction facing = state.getValue(FACING);
        boolean glassHit = isGlassHit(hitResult, facing);
        ItemStack heldItem = player.getMainHandItem();
        int currentFill = state.getValue(FILL_LEVEL);

        // ===== GLASS 영역 클릭 =====
        if (glassHit) {
            // 빈손 → 음료 마시기
            if (heldItem.isEmpty()) {
                // An empty glass clicked with an empty hand falls through to PASS.
                if (currentFill > 0) {
                    // Effects are applied before the type may be reset below, so the last sip
                    // still counts as its drink.
                    applyDrinkEffects(player, placeSetting.getDrinkType());

                    int newFill = currentFill - 1;
                    level.setBlock(pos, state.setValue(FILL_LEVEL, newFill), 3);

                    // Keeps an empty glass paired with EMPTY.
                    if (newFill == 0) {
                        // 다 마시면 EMPTY로 변경
                        placeSetting.setDrinkType(DrinkType.EMPTY);
                    }

                    level.playSound(null, pos, SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1.0f, 1.0f);
                    return InteractionResult.SUCCESS;
                }
            } else if (currentFill == 0) {
                // 액체 아이템 → 리필
                DrinkType drinkType = getDrinkTypeFromItem(heldItem);
                // Refilling only happens at fill level 0, so a partly full glass can't be topped
                // up or mixed. Items outside DRINK_ITEMS map to EMPTY and end in PASS.
                if (drinkType != DrinkType.EMPTY) {
                    placeSetting.setDrinkType(drinkType);
                    // One drink item always fills the glass to its maximum of 4.
                    int newFill = 4;
                    level.setBlock(pos, state.setValue(FILL_LEVEL, newFill), 3);

                    // 아이템 반환 (양동이/병)
                    if (heldItem.is(Items.WATER_BUCKET) || heldItem.is(Items.MILK_BUCKET)) {
                        // The whole main-hand stack is replaced with one empty bucket.
                        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
                    } else if (heldItem.is(Items.HONEY_BOTTLE) || heldItem.is(Items.POTION)) {
                        // Bottles are consumed one at a time, and a glass bottle is handed back
                        // through the inventory.
                        heldItem.shrink(1);
                        player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
                    }

                    level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0f, 1.0f);
                    return InteractionResult.SUCCESS;
                }
            }
            // Glass clicks never fall through to the plate logic.
            return InteractionResult.PASS;
        }

        // ===== PLATE 영역 클릭 =====
        // 빈손 → 음식 회수 또는 먹기
        if (heldItem.isEmpty()) {
            if (placeSetting.hasFood()) {
                ItemStack food = placeSetting.getFoodItem();

                // If the item has no FoodProperties, or the player can't eat (canEat(false)
                // requires hunger), the else branch hands the food back instead.
                FoodProperties foodProps = food.getItem().getFoodProperties(food, player);
                if (foodProps != null && player.canEat(false)) {
                    // The player eats a copy, and the plate is then cleared explicitly.
                    player.eat(level, food.copy());
                    placeSetting.setFoodItem(ItemStack.EMPTY);
                    level.playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0f, 1.0f);
                    return InteractionResult.SUCCESS;
                } else {
                    // The main hand is known to be empty here, so nothing is overwritten.
                    player.setItemInHand(InteractionHand.MAIN_HAND, food.copy());
                    placeSetting.setFoodItem(ItemStack.EMPTY);
                    return InteractionResult.SUCCESS;
                }
            }
        }
        // 음식 아이템 → 음식 올리기
        else if (!placeSetting.hasFood() && isValidFood(heldItem)) {
            // Only one item goes on the plate; with five bread in hand, four stay in the hand.
            ItemStack foodToPlace = heldItem.copyWithCount(1);
            placeSetting.setFoodItem(foodToPlace);
            heldItem.shrink(1);
            level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.BLOCKS, 0.5f, 1.2f);
            return InteractionResult.SUCCESS;
        }

        // Reached when an empty hand meets an empty plate, or when the plate is full or the held
        // item isn't a valid food.
        return InteractionResult.PASS;
    }

    /**
     * EMPTY is the signal for an item that isn't a drink.
     */
    private DrinkType getDrinkTypeFromItem(ItemStack stack) {
        DrinkType type = DRINK_ITEMS.get(stack.getItem());
        return type != null ? type : DrinkType.EMPTY;
    }

    /**
     * EMPTY has no case, so it has no effect.
     */
    private void applyDrinkEffects(Player player, DrinkType drinkType) {
        switch (drinkType) {
            case WATER -> player.getFoodData().eat(0, 0.5f);
            case MILK -> player.removeAllEffects();
            case APPLE_JUICE -> player.heal(1.0f);
            // 200 ticks is 10 seconds; amplifier 0 is level I.
            case RED_WINE, WHITE_WINE -> player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
            case BEER -> {
                // Strength lasts 20 seconds (400 ticks) and slowness lasts 10 seconds, both at
                // level I.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
            }
        }
    }

    /**
     * Accepts any item with FoodProperties, plus every listed item even if it has none. No entity
     * is passed because none is at hand when this check runs.
     */
    public static boolean isValidFood(ItemStack stack) {
        // 요리된 음식(FoodProperties) 또는 명시적으로 등록된 식재료인 경우 허용
        return stack.getItem().getFoodProperties(stack, null) != null || VALID_FOODS.contains(stack.getItem());
    }

    /**
     * Does nothing if the block at pos isn't a place setting. The block entity is looked up after
     * the state is set.
     */
    public static void fillGlass(Level level, BlockPos pos, DrinkType drinkType) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof PlaceSettingBlock) {
            level.setBlock(pos, state.setValue(FILL_LEVEL, 4), 3);
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof PlaceSettingBlockEntity placeSetting) {
                placeSetting.setDrinkType(drinkType);
            }
        }
    }

    /**
     * Fill-level updates call onRemove with the same block, so food is dropped only when the block
     * really changes. Drinks are not dropped. The drop must come before super, which clears the
     * block entity.
     */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof PlaceSettingBlockEntity placeSetting && placeSetting.hasFood()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), placeSetting.getFoodItem());
            }
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
