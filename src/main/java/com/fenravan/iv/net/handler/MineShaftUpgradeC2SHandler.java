package com.fenravan.iv.net.handler;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.mine.MineShaftUpgradeC2S;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler dla MineShaftUpgradeC2S.
 * Server odbiera ulepszenia szybów od GUI Katalogu Szybów.
 * Waliduje odległość gracza i research oraz obsługuje zakup Dixi Klo.
 */
public class MineShaftUpgradeC2SHandler {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MineShaftUpgradeC2SHandler.class);

    /** Koszt kupienia Dixi Klo w V */
    private static final int DIXI_KLO_COST = 10000;

    /**
     * Dispatches on upgradeType 0-9, and unknown types are logged and ignored. Only the unload and
     * transport levels are range- and research-checked here. Every other value goes to the
     * MineBlockEntity setters as received.
     */
    public static void handlePacket(MineShaftUpgradeC2S msg, IPayloadContext ctx) {
        final MineShaftUpgradeC2S packet = msg;
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            BlockPos minePos = packet.minePos();
            BlockEntity be = player.level().getBlockEntity(minePos);

            if (be instanceof MineBlockEntity mine) {
                // Sprawdz czy gracz jest w poblizu kopalni (max 64 bloki)
                if (!isPlayerNearMine(player, minePos)) {
                    LOGGER.warn("MineShaftUpgradeC2S: Player {} too far from mine at {}",
                        player.getName().getString(), minePos);
                    return;
                }

                String shaftId = packet.shaftId();
                int upgradeType = packet.upgradeType();
                int value = packet.value();

                MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
                if (shaft == null) {
                    LOGGER.warn("MineShaftUpgradeC2S: Shaft {} not found", shaftId);
                    return;
                }

                switch (upgradeType) {
                    case 0: // CONTAINER_SIZE
                        mine.setShaftContainerSize(shaftId, value);
                        LOGGER.info("Player {} set shaft {} container size to {}",
                            player.getName().getString(), shaftId, value);
                        break;
                    case 1: // UNLOAD_LEVEL
                        // The range is checked first, so the research lookup only ever sees levels
                        // 0-3. Level 0 always passes.
                        if (!isValidLevel(value) || !hasUnloadResearch(player, value)) {
                            LOGGER.warn("MineShaftUpgradeC2S: Player {} attempted locked/invalid unload level {}",
                                player.getName().getString(), value);
                            return;
                        }
                        mine.setShaftUnloadStationLevel(shaftId, value);
                        LOGGER.info("Player {} set shaft {} unload level to {}",
                            player.getName().getString(), shaftId, value);
                        break;
                    case 2: // TRANSPORT_LEVEL
                        if (!isValidLevel(value) || !hasTransportResearch(player, value)) {
                            LOGGER.warn("MineShaftUpgradeC2S: Player {} attempted locked/invalid transport level {}",
                                player.getName().getString(), value);
                            return;
                        }
                        mine.setShaftTransportLevel(shaftId, value);
                        LOGGER.info("Player {} set shaft {} transport level to {}",
                            player.getName().getString(), shaftId, value);
                        break;
                    case 3: // ASSIGN_CART_DRIVER
                        java.util.UUID minerUUID = packet.getMinerUUID();
                        mine.assignCartDriverMiner(shaftId, minerUUID);
                        LOGGER.info("Player {} assigned cart driver {} to shaft {}",
                            player.getName().getString(), minerUUID, shaftId);
                        break;
                    case 4: // ASSIGN_UNLOAD_CRANE_OPERATOR
                        java.util.UUID craneUUID = packet.getMinerUUID();
                        mine.assignUnloadCraneMiner(shaftId, craneUUID);
                        LOGGER.info("Player {} assigned unload crane operator {} to shaft {}",
                            player.getName().getString(), craneUUID, shaftId);
                        break;
                    case 5: // CLEAR_CART_DRIVER
                        // Clearing reuses the assign setter with a null UUID.
                        mine.assignCartDriverMiner(shaftId, null);
                        LOGGER.info("Player {} cleared cart driver from shaft {}",
                            player.getName().getString(), shaftId);
                        break;
                    case 6: // CLEAR_UNLOAD_CRANE_OPERATOR
                        mine.assignUnloadCraneMiner(shaftId, null);
                        LOGGER.info("Player {} cleared unload crane operator from shaft {}",
                            player.getName().getString(), shaftId);
                        break;
                    case 7: // CONTAINER_SIZE_X
                        mine.setShaftContainerSizeX(shaftId, value);
                        LOGGER.info("Player {} set shaft {} container size X to {}",
                            player.getName().getString(), shaftId, value);
                        break;
                    case 8: // CONTAINER_SIZE_Z
                        mine.setShaftContainerSizeZ(shaftId, value);
                        LOGGER.info("Player {} set shaft {} container size Z to {}",
                            player.getName().getString(), shaftId, value);
                        break;
                    case 9: // BUY_DIXI_KLO - Kup Dixi Klo
                        handleBuyDixiKlo(player, mine, shaft, shaftId);
                        break;
                    default:
                        LOGGER.warn("MineShaftUpgradeC2S: Unknown upgrade type {}", upgradeType);
                        break;
                }
            } else {
                LOGGER.warn("MineShaftUpgradeC2S: No MineBlockEntity at {}", minePos);
            }
        });
    }

    /**
     * Sprawdz czy gracz jest w poblizu kopalni (64 bloki).
     */
    private static boolean isPlayerNearMine(ServerPlayer player, BlockPos minePos) {
        // Compares squared distance to the block centre, which avoids a square root. 64 blocks
        // squared is 4096.
        double distSq = player.distanceToSqr(minePos.getX() + 0.5, minePos.getY() + 0.5, minePos.getZ() + 0.5);
        return distSq <= 64.0 * 64.0; // 4096 blokow kwadratowo = 64 bloki
    }

    /**
     * Ograniczone sprawdzenie poprawnosci poziomu (0-3).
     */
    private static boolean isValidLevel(int level) {
        return level >= 0 && level <= 3;
    }

    /**
     * Sprawdz czy gracz ma research na poziom transportu.
     */
    private static boolean hasTransportResearch(ServerPlayer player, int level) {
        // Research is checked around the player's position, not the mine's. Level 0 maps to null
        // and needs no research.
        String researchId = switch (level) {
            case 0 -> null; // zawsze odblokowany
            case 1 -> "transport_horsecart";
            case 2 -> "transport_rails";
            case 3 -> "transport_conveyor";
            default -> "";
        };
        return researchId == null || com.fenravan.iv.world.level.block.entity.ResearchCheckHelper
            .isResearchCompletedServerSide(player.level(), player.blockPosition(), researchId);
    }

    /**
     * Sprawdz czy gracz ma research na poziom rozladunku.
     */
    private static boolean hasUnloadResearch(ServerPlayer player, int level) {
        String researchId = switch (level) {
            case 0 -> null; // zawsze odblokowany
            case 1 -> "unload_primitive";
            case 2 -> "unload_miner";
            case 3 -> "unload_robotic";
            default -> "";
        };
        return researchId == null || com.fenravan.iv.world.level.block.entity.ResearchCheckHelper
            .isResearchCompletedServerSide(player.level(), player.blockPosition(), researchId);
    }

    /**
     * Obsluga zakupu Dixi Klo dla szybu.
     * Stawia blok obok szybu na jego poziomie i rejestruje w ShaftRegistry.
     */
    private static void handleBuyDixiKlo(ServerPlayer player, MineBlockEntity mine, MineBlockEntity.ShaftData shaft, String shaftId) {
        // The order matters. The existing-Dixi-Klo, balance and placement checks all run before
        // any money is taken, so a refused or unplaceable purchase costs nothing. Blocks change
        // only after removeBalance succeeds.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // 1. Sprawdz czy szyb nie ma juz Dixi Klo
        ShaftRegistry registry = ShaftRegistry.get(serverLevel);
        ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
        if (progress != null && progress.dixiKloPos != null) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.dixi_already_exists"));
            return;
        }

        // 2. Sprawdz bilans gracza
        long balance = OnlineSafeCurrencyV39.getBalance(player);
        // This is an early rejection. removeBalance is still checked below, and its result decides
        // whether anything is placed.
        if (balance < DIXI_KLO_COST) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.not_enough_money", DIXI_KLO_COST, balance));
            return;
        }

        // 3. Znajdz miejsce na Dixi Klo obok szybu
        BlockPos dixiKloPos = findDixiKloPlacement(serverLevel, shaft, progress);
        if (dixiKloPos == null) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.no_dixi_placement"));
            LOGGER.warn("Could not find placement for DixiKlo near shaft {}", shaftId);
            return;
        }

        // 4. Zabierz koszt
        if (!OnlineSafeCurrencyV39.removeBalance(player, DIXI_KLO_COST, "MINE_DIXI_KLO_BUY")) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.not_enough_money", DIXI_KLO_COST, balance));
            return;
        }

        // 5. Oblicz kierunek FACING (przod bloku patrzy w strone szybu)
        Direction facing = calculateDixiKloFacing(shaft, progress);

        // 6. Wyczysc obszar dla bloku: DESTROY + WSTAW FIZYCZNY BLOK STONE
        // Wyczysc miejsce gdzie stanie DixiKlo (dixiKloPos i dixiKloPos+UP)
        clearAreaForDixiKlo(serverLevel, dixiKloPos, facing);

        // 7. Umiesc blok Dixi Klo
        BlockState dixiState = ModBlocks.DIXI_KLO.get().defaultBlockState()
            .setValue(com.fenravan.iv.world.level.block.DixiKloBlock.FACING, facing);
        // Flag 3 notifies neighbours and sends the change to clients.
        serverLevel.setBlock(dixiKloPos, dixiState, 3);

        // 8. Zarejestruj w ShaftRegistry
        registry.registerDixiKlo(shaftId, dixiKloPos);

        LOGGER.info("Player {} bought DixiKlo for shaft {} at {} (cost: {}V)",
            player.getName().getString(), shaftId, dixiKloPos, DIXI_KLO_COST);
        player.sendSystemMessage(Component.translatable(
            "message.intelligentvillagers.dixi_placed", dixiKloPos.toShortString()));
    }

    /**
     * Znajdz miejsce na Dixi Klo obok szybu.
     * Zwraca pierwsza zaladowana pozycje obok szybu na jego poziomie.
     */
    private static BlockPos findDixiKloPlacement(ServerLevel level, MineBlockEntity.ShaftData shaft, ShaftRegistry.ShaftProgress progress) {
        // A null start position means no placement. Candidates go backOffset 1..3 in the outer
        // loop and side offset 1..2 in the inner one, and the first loaded one wins. Example:
        // start (0, 64, 0), direction 0 (EAST): behind is WEST and right is SOUTH, so the first
        // candidate is (-1, Y, 1).
        BlockPos startPos = shaft.startPos;
        if (startPos == null) return null;

        Direction shaftDir = getShaftDirection(shaft.direction);
        Direction behindLadder = shaftDir.getOpposite(); // za drabina
        // Y is startPos.getY() plus targetDepth exactly as stored.
        int shaftLevel = startPos.getY() + shaft.targetDepth;  // poziom szybu (bottom)

        // Strona: palletSide z ShaftRegistry, inaczej prawo od kierunku szybu
        Direction right = progress != null && progress.palletSide != null
            ? progress.palletSide : shaftDir.getClockWise();

        // Szukaj 1-3 bloki za drabina i 1-2 bloki w bok od szybu
        // Preferuj pozycje blisko szybu
        for (int backOffset = 1; backOffset <= 3; backOffset++) {
            for (int rightOffset = 1; rightOffset <= 2; rightOffset++) {
                BlockPos candidate = startPos
                    .relative(behindLadder, backOffset)
                    .relative(right, rightOffset)
                    .atY(shaftLevel);

                // Akceptuj dowolny blok w poziomie szybu - obszar jest czyszczony przed postawieniem
                if (level.isLoaded(candidate)) {
                    return candidate;
                }
            }
        }

        // Fallback: po prostu za szybiem na jego poziomie
        BlockPos fallback = startPos.relative(behindLadder, 2).atY(shaftLevel);
        if (level.isLoaded(fallback)) {
            return fallback;
        }

        return null;
    }

    /**
     * Wyczysc obszar dla bloku Dixi Klo i pole stania przed nim; pod spodem postaw STONE, jesli pusto.
     */
    private static void clearAreaForDixiKlo(ServerLevel level, BlockPos pos, Direction facing) {
        // Niszcz co bylo na pozycji bloku i nad nim
        level.destroyBlock(pos, true);
        // destroyBlock with true drops the broken blocks as items. Clearing pos and pos.above()
        // gives a two-block-tall space.
        level.destroyBlock(pos.above(), true);

        // Umieść fizyczny blok STONE pod blokiem (zeby nie stal w powietrzu)
        BlockPos below = pos.below();
        // Stone is placed only where the block below is empty. Existing ground is left as it is.
        if (level.isEmptyBlock(below)) {
            level.setBlock(below, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        }

        // Wyczysc pole stania (facing + 1 blok od bloku)
        BlockPos standPos = pos.relative(facing);
        level.destroyBlock(standPos, true);
        level.destroyBlock(standPos.above(), true);
        BlockPos standBelow = standPos.below();
        if (level.isEmptyBlock(standBelow)) {
            level.setBlock(standBelow, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        }
    }

    /**
     * Oblicz kierunek FACING dla bloku Dixi Klo.
     */
    private static Direction calculateDixiKloFacing(MineBlockEntity.ShaftData shaft, ShaftRegistry.ShaftProgress progress) {
        // progress is not used. FACING always equals the shaft direction.
        return getShaftDirection(shaft.direction); // FACING = kierunek szybu
    }

    private static Direction getShaftDirection(int direction) {
        // Direction codes: 0 is east, 1 is west, 2 is south, and any other value is north.
        return switch (direction) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }
}
