package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GarageDoorBlock extends Block implements EntityBlock {
    
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty MASTER = BooleanProperty.create("master");
    public static final BooleanProperty CONNECTED_LEFT = BooleanProperty.create("connected_left");
    public static final BooleanProperty CONNECTED_RIGHT = BooleanProperty.create("connected_right");
    
    // Shape quand fermé
    private static final VoxelShape SHAPE_NS = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * Like SHAPE_NS, this is a 4-pixel slab from 6 to 10 centred in the block, turned for east and
     * west facing.
     */
    private static final VoxelShape SHAPE_EW = Block.box(6, 0, 0, 10, 16, 16);
    
    // Shape quand ouvert (vide)
    private static final VoxelShape SHAPE_OPEN = Shapes.empty();

    public GarageDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(MASTER, false)
            .setValue(CONNECTED_LEFT, false)
            .setValue(CONNECTED_RIGHT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MASTER, CONNECTED_LEFT, CONNECTED_RIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placing player, and left and right are then taken
        // relative to that facing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        
        // Vérifier les connexions avec les blocs adjacents
        Direction right = facing.getClockWise();
        Direction left = facing.getCounterClockWise();
        
        // Facing must match, so a perpendicular door placed next to this one is not joined.
        boolean connectedLeft = isGarageDoorWithFacing(level, pos.relative(left), facing);
        boolean connectedRight = isGarageDoorWithFacing(level, pos.relative(right), facing);
        
        // Le master est le bloc le plus à gauche (quand on regarde l'entrée)
        // Si le bloc à gauche n'existe pas, c'est le master
        boolean isMaster = !connectedLeft;
        
        return this.defaultBlockState()
            .setValue(FACING, facing)
            .setValue(MASTER, isMaster)
            .setValue(CONNECTED_LEFT, connectedLeft)
            .setValue(CONNECTED_RIGHT, connectedRight);
    }

    private boolean isGarageDoorWithFacing(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof GarageDoorBlock && state.getValue(FACING) == facing;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, 
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        Direction right = facing.getClockWise();
        Direction left = facing.getCounterClockWise();
        
        // Mettre à jour les états de connexion quand les voisins changent
        if (direction == left || direction == right) {
            boolean connectedLeft = isGarageDoor(level, pos.relative(left), facing);
            boolean connectedRight = isGarageDoor(level, pos.relative(right), facing);
            boolean isMaster = !connectedLeft;
            
            return state
                .setValue(CONNECTED_LEFT, connectedLeft)
                .setValue(CONNECTED_RIGHT, connectedRight)
                .setValue(MASTER, isMaster);
        }
        
        return state;
    }

    private boolean isGarageDoor(LevelAccessor level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof GarageDoorBlock && state.getValue(FACING) == facing;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Chercher l'entité master (soit ce bloc, soit un autre dans le groupe)
        GarageDoorBlockEntity gdbe = findMasterEntity(level, pos, state);
        
        // The open flag and progress live only in the master entity, so every block of the group
        // asks that one entity and the whole door turns passable at once. Past 0.9 progress the
        // block has no outline and no hitbox.
        if (gdbe != null && gdbe.getAnimationProgress(0) > 0.9f) {
            return SHAPE_OPEN;
        }
        
        Direction facing = state.getValue(FACING);
        return (facing == Direction.NORTH || facing == Direction.SOUTH) ? SHAPE_NS : SHAPE_EW;
    }
    
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision follows the outline, so an open door blocks nothing.
        return getShape(state, level, pos, context);
    }
    
    @Nullable
    private GarageDoorBlockEntity findMasterEntity(BlockGetter level, BlockPos pos, BlockState state) {
        // Chercher le master dans le groupe
        BlockPos masterPos = findStructureMasterPos(level, pos, state);
        // Null when the master position holds no GarageDoorBlockEntity. In that case getShape
        // keeps the closed shape, and the use and redstone handlers do nothing.
        if (masterPos != null) {
            BlockEntity be = level.getBlockEntity(masterPos);
            if (be instanceof GarageDoorBlockEntity gdbe) {
                return gdbe;
            }
        }
        return null;
    }
    
    // Trouve le bloc master de la structure 2D (coin bas-gauche)
    @Nullable
    public BlockPos findStructureMasterPos(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        
        // D'abord, trouver le bas de la colonne actuelle
        BlockPos bottomPos = pos;
        // Descends without limit to the lowest same-facing door under pos.
        while (isGarageDoor(level, bottomPos.below(), facing)) {
            bottomPos = bottomPos.below();
        }
        
        // Ensuite, aller vers la gauche pour trouver le bloc le plus à gauche
        BlockPos current = bottomPos;
        // Each step left lands on the bottom of the next column, even when that column is taller,
        // shorter or starts at another height, as long as a same-facing door lies within 16 blocks
        // above or below. The walk ends at the first position with none, and the result is the
        // bottom of the leftmost column reached.
        while (true) {
            BlockPos leftPos = current.relative(left);
            
            // Trouver le bas de la colonne à gauche
            BlockPos leftBottom = findBottomInColumn(level, leftPos, facing);
            if (leftBottom == null) {
                // Pas de colonne à gauche, on est sur le bloc le plus à gauche
                return current;
            }
            // Continuer vers la gauche depuis le bas de cette colonne
            current = leftBottom;
        }
    }
    
    // Trouve le bas d'une colonne de garage doors
    @Nullable
    private BlockPos findBottomInColumn(BlockGetter level, BlockPos pos, Direction facing) {
        // Vérifier si c'est une garage door
        if (isGarageDoor(level, pos, facing)) {
            BlockPos bottom = pos;
            while (isGarageDoor(level, bottom.below(), facing)) {
                bottom = bottom.below();
            }
            return bottom;
        }
        
        // Chercher dans une colonne voisine (essayer +Y puis -Y)
        BlockPos search = pos;
        // The vertical search is capped at 16 blocks each way, upward first. The first door found
        // wins, and its column is then followed down without limit.
        for (int i = 0; i < 16; i++) {
            search = search.above();
            if (isGarageDoor(level, search, facing)) {
                BlockPos bottom = search;
                while (isGarageDoor(level, bottom.below(), facing)) {
                    bottom = bottom.below();
                }
                return bottom;
            }
        }
        
        search = pos;
        for (int i = 0; i < 16; i++) {
            search = search.below();
            if (isGarageDoor(level, search, facing)) {
                BlockPos bottom = search;
                while (isGarageDoor(level, bottom.below(), facing)) {
                    bottom = bottom.below();
                }
                return bottom;
            }
        }
        
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The toggle happens only on the server. The client still reports success, so the hand
        // swings.
        if (!level.isClientSide) {
            GarageDoorBlockEntity gdbe = findMasterEntity(level, pos, state);
            if (gdbe != null) {
                boolean newOpenState = !gdbe.isOpen();
                gdbe.setOpen(newOpenState);
                
                // Mettre à jour tous les blocs du groupe
                propagateOpenState(level, pos, state, newOpenState);
                
                if (newOpenState) {
                    // Iron door sounds are played at pitch 0.5, deeper than a normal iron door.
                    level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.8F, 0.5F);
                } else {
                    level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.5F);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    
    // Envoie une mise à jour à tous les blocs connectés du groupe
    private void propagateOpenState(Level level, BlockPos startPos, BlockState startState, boolean open) {
        Direction facing = startState.getValue(FACING);
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> toVisit = new LinkedList<>();
        toVisit.add(startPos);
        
        while (!toVisit.isEmpty()) {
            BlockPos pos = toVisit.poll();
            // Positions are marked visited even when they turn out not to be doors, so none is
            // read twice and the flood stops at the group's edge. It walks only in the door's own
            // plane and has no size limit.
            if (visited.contains(pos)) continue;
            visited.add(pos);
            
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof GarageDoorBlock) || state.getValue(FACING) != facing) {
                continue;
            }
            
            // Forcer une mise à jour du bloc pour déclencher le re-render
            level.sendBlockUpdated(pos, state, state, 3);
            
            // Ajouter les voisins dans les 4 directions (2D)
            Direction left = facing.getCounterClockWise();
            Direction right = facing.getClockWise();
            toVisit.add(pos.relative(left));
            toVisit.add(pos.relative(right));
            toVisit.add(pos.above());
            toVisit.add(pos.below());
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Utiliser le renderer animé
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) {
            // Vérifier si le groupe entier est alimenté par un signal redstone
            boolean isPowered = isGarageDoorGroupPowered(level, pos, state);
            
            // Trouver le master et mettre à jour l'état
            GarageDoorBlockEntity gdbe = findMasterEntity(level, pos, state);
            if (gdbe != null) {
                // Redstone closes the door: powered means shut, unpowered means open. This is
                // rechecked on every neighbour change, so a state set by hand lasts only until the
                // next update finds it mismatching.
                boolean shouldBeOpen = !isPowered; // Ouvert si PAS de redstone
                // Acting only on a real change keeps repeated neighbour updates from replaying the
                // sound and resending the group.
                if (gdbe.isOpen() != shouldBeOpen) {
                    gdbe.setOpen(shouldBeOpen);
                    propagateOpenState(level, pos, state, shouldBeOpen);
                    
                    if (shouldBeOpen) {
                        level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.8F, 0.5F);
                    } else {
                        level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.5F);
                    }
                }
            }
        }
    }
    
    // Vérifie si au moins un bloc du groupe reçoit un signal redstone
    private boolean isGarageDoorGroupPowered(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        
        // Vérifier le bloc actuel
        if (level.hasNeighborSignal(pos)) {
            return true;
        }
        
        // Vérifier à gauche
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            BlockState neighborState = level.getBlockState(current);
            // The row walks stop at any non-door block, but unlike the column walks they do not
            // compare facing.
            if (!(neighborState.getBlock() instanceof GarageDoorBlock)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
            if (isColumnPowered(level, current, facing)) {
                return true;
            }
        }
        
        // Vérifier à droite
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            BlockState neighborState = level.getBlockState(current);
            if (!(neighborState.getBlock() instanceof GarageDoorBlock)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
            if (isColumnPowered(level, current, facing)) {
                return true;
            }
        }
        
        // Vérifier en haut (colonne)
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.above();
            if (!isGarageDoor(level, current, facing)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
        }
        
        // Vérifier en bas (colonne)
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.below();
            if (!isGarageDoor(level, current, facing)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
        }
        
        return false;
    }
    
    // Vérifie la colonne au-dessus et en dessous de pos (16 blocs max de chaque côté)
    private boolean isColumnPowered(Level level, BlockPos pos, Direction facing) {
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.above();
            if (!isGarageDoor(level, current, facing)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
        }
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.below();
            if (!isGarageDoor(level, current, facing)) break;
            if (level.hasNeighborSignal(current)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        
        // Only a fresh placement runs the redstone check. State changes of the same block coming
        // from updateShape skip it. With no signal, a newly placed door opens at once if its
        // master is closed.
        if (!level.isClientSide && !oldState.is(this)) {
            // Bloc nouvellement placé, vérifier la redstone
            neighborChanged(state, level, pos, this, pos, false);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GarageDoorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The cast relies on the type check. Other block entity types get no ticker.
        return type == ModBlockEntities.GARAGE_DOOR.get() 
            ? (lvl, pos, st, be) -> GarageDoorBlockEntity.tick(lvl, pos, st, (GarageDoorBlockEntity) be)
            : null;
    }
    
    // Utilitaire pour obtenir la largeur de la porte (nombre de blocs connectés)
    public int getConnectedWidth(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        
        // Counts this block plus up to 16 contiguous same-facing doors on each side, so the result
        // is 1 to 33.
        int width = 1;
        
        // Compter à gauche
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            if (!isGarageDoor(level, current, facing)) break;
            width++;
        }
        
        // Compter à droite
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            if (!isGarageDoor(level, current, facing)) break;
            width++;
        }
        
        return width;
    }
    
    private boolean isGarageDoor(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof GarageDoorBlock && state.getValue(FACING) == facing;
    }
    
    // Compte le nombre de blocs empilés verticalement à cette position
    public int getStackedHeight(BlockGetter level, BlockPos pos, BlockState state) {
        // Same bounds as the width: 1 to 33, counting up and then down.
        int height = 1;
        BlockPos current = pos;
        Direction facing = state.getValue(FACING);
        
        // Compter en haut
        for (int i = 0; i < 16; i++) {
            current = current.above();
            if (!isGarageDoor(level, current, facing)) break;
            height++;
        }
        
        // Compter en bas
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.below();
            if (!isGarageDoor(level, current, facing)) break;
            height++;
        }
        
        return height;
    }
    
    // Trouve la position dans la pile (0 = bas, height-1 = haut)
    public int getPositionInStack(BlockGetter level, BlockPos pos, BlockState state) {
        // Number of same-facing doors directly below: 0 for the bottom block, at most 16.
        int position = 0;
        BlockPos current = pos;
        Direction facing = state.getValue(FACING);
        
        // Compter combien de blocs sont en dessous
        for (int i = 0; i < 16; i++) {
            current = current.below();
            if (!isGarageDoor(level, current, facing)) break;
            position++;
        }
        
        return position;
    }
    
    /**
     * Vérifie si ce bloc est le bloc du haut de sa colonne
     */
    public boolean isTopBlock(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return !isGarageDoor(level, pos.above(), facing);
    }
    
    /**
     * Obtient la largeur de la rangée du haut de la porte à partir de ce bloc.
     * Parcourt horizontalement depuis le bloc TOP et compte chaque colonne
     * voisine contenant une garage door, quelle que soit sa hauteur.
     */
    public int getTopRowWidth(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        
        // D'abord, trouver le bloc TOP de la colonne actuelle
        BlockPos topPos = findTopBlock(level, pos, facing);
        int topY = topPos.getY();
        
        // La largeur commence par le bloc actuel
        int width = 1;
        
        // Compter vers la gauche depuis le bloc TOP
        BlockPos current = topPos;
        // A neighbour column counts whether or not its top matches topY. Only a position with no
        // door within 16 blocks ends the count, so the result is 1 to 33.
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            // Vérifier si cette position fait partie de la ligne TOP
            BlockPos checkPos = findTopBlockAtHorizontal(level, current, facing, topY);
            if (checkPos != null && checkPos.getY() == topY) {
                width++;
            } else if (checkPos == null) {
                break;
            } else {
                // Colonne de hauteur différente, comptée aussi
                width++;
            }
        }
        
        // Compter vers la droite depuis le bloc TOP
        current = topPos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            BlockPos checkPos = findTopBlockAtHorizontal(level, current, facing, topY);
            if (checkPos != null && checkPos.getY() == topY) {
                width++;
            } else if (checkPos == null) {
                break;
            } else {
                width++;
            }
        }
        
        return width;
    }
    
    /**
     * Trouve le bloc le plus haut de la colonne contenant pos
     */
    private BlockPos findTopBlock(BlockGetter level, BlockPos pos, Direction facing) {
        BlockPos current = pos;
        // No height limit here. The column is followed up until the first non-door or a door with
        // a different facing.
        while (isGarageDoor(level, current.above(), facing)) {
            current = current.above();
        }
        return current;
    }
    
    /**
     * Trouve le bloc du haut de la colonne à une position horizontale donnée,
     * en essayant d'abord la hauteur referenceY.
     * Retourne null si aucun bloc garage door n'est proche
     */
    private BlockPos findTopBlockAtHorizontal(BlockGetter level, BlockPos pos, Direction facing, int referenceY) {
        // Essayer d'abord à la même hauteur que le bloc de référence
        BlockPos atRef = new BlockPos(pos.getX(), referenceY, pos.getZ());
        // Starting at referenceY finds a same-height column directly. Otherwise the nearest door
        // above, then below, within 16 blocks decides which column is meant.
        if (isGarageDoor(level, atRef, facing)) {
            return findTopBlock(level, atRef, facing);
        }
        
        // Sinon chercher plus haut ou plus bas
        if (!isGarageDoor(level, pos, facing)) {
            // Chercher en haut
            BlockPos search = pos;
            for (int i = 0; i < 16; i++) {
                search = search.above();
                if (isGarageDoor(level, search, facing)) {
                    return findTopBlock(level, search, facing);
                }
            }
            // Chercher en bas
            search = pos;
            for (int i = 0; i < 16; i++) {
                search = search.below();
                if (isGarageDoor(level, search, facing)) {
                    return findTopBlock(level, search, facing);
                }
            }
            return null;
        }
        return findTopBlock(level, pos, facing);
    }
    
    /**
     * Obtient la hauteur de pile maximale dans la rangée de ce bloc.
     * Parcourt la rangée horizontalement depuis ce bloc jusqu'au premier
     * bloc qui n'est pas une garage door, puis renvoie la hauteur max trouvée.
     */
    public int getMaxStackHeightInRow(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        
        // Hauteur du bloc actuel
        int maxHeight = getStackedHeight(level, pos, state);
        
        // Parcourir vers la gauche
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            BlockState neighborState = level.getBlockState(current);
            if (!isGarageDoor(level, current, facing)) break;
            int h = getStackedHeight(level, current, neighborState);
            maxHeight = Math.max(maxHeight, h);
        }
        
        // Parcourir vers la droite
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            BlockState neighborState = level.getBlockState(current);
            if (!isGarageDoor(level, current, facing)) break;
            int h = getStackedHeight(level, current, neighborState);
            maxHeight = Math.max(maxHeight, h);
        }
        
        return maxHeight;
    }
}
