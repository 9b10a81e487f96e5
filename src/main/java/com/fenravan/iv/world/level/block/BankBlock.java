/*
 * Bank block backed by BankBlockEntity, which holds the owner, the banker ids, the bank level,
 * balances and the interest rate, and is ticked on the server. Placing records the placer as
 * owner. Using the block on the server gathers hireable citizens from CityHiringService and the
 * current bankers from WorkerRegistry. It sends them, together with the bank level, the user's
 * balance and the interest rate, in one OpenBankScreenS2C packet.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.logic.CityHiringService;
import com.fenravan.iv.net.s2c.bank.OpenBankScreenS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Bank building block. Using it opens the bank screen: banker hiring, the bank level, the
 * player's balance and the interest rate.
 */
public class BankBlock extends Block implements EntityBlock {

    public BankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BankBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking is server-only. The client gets no ticker.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // Ticks for a block entity at this position that is not a BankBlockEntity are skipped.
            if (be instanceof BankBlockEntity e) BankBlockEntity.serverTick(lvl, pos, st, e);
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placing player owns the building and may hire its staff.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof BankBlockEntity bank) {
            // There is no side check here, so the owner is set on the client copy of the block
            // entity as well as on the server.
            bank.setOwnerUUID(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The screen data is only gathered and sent on the server. Both sides report success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            openScreen(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Öffnet den Bank-Screen für den Spieler.
     */
    private void openScreen(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Without a BankBlockEntity at pos, nothing is sent and no screen opens.
        if (!(level.getBlockEntity(pos) instanceof BankBlockEntity bank)) return;

        // Bürger, die eingestellt werden können; die Einstellungsdaten kennen keine Stufe
        List<OpenBankScreenS2C.CitizenData> citizens = new ArrayList<>();
        for (CityHiringService.ScreenCitizenData sc
                : CityHiringService.getInstance().getAvailableCitizensForScreen(level, player, pos)) {
            // Every candidate gets the fixed level 1.
            citizens.add(new OpenBankScreenS2C.CitizenData(sc.uuid(), sc.name(), 1));
        }

        // Aktuelle Mitarbeiter; nicht geladene zeigen "Unknown" und gelten als nicht im Dienst
        List<OpenBankScreenS2C.WorkerData> staff = new ArrayList<>();
        for (UUID id : bank.getBankerIds()) {
            // An id that WorkerRegistry cannot resolve, or that resolves to something other than a
            // BankerEntity, counts as absent.
            BankerEntity w = WorkerRegistry.getInstance().getWorker(level, id) instanceof BankerEntity e ? e : null;
            // Absent bankers stay in the list with 0 transactions. So staff always has exactly one
            // row per id from getBankerIds, in that order.
            staff.add(new OpenBankScreenS2C.WorkerData(id.toString(), w != null ? w.getName().getString() : "Unknown",
                    w != null ? w.getTransactionsProcessed() : 0, w != null));
        }
        // The balance is looked up by the viewing player's UUID, so each player sees only their
        // own balance.
        PacketDistributor.sendToPlayer(player, new OpenBankScreenS2C(pos, citizens, staff, bank.getBankLevel(), bank.getPlayerBalance(player.getUUID()), bank.getInterestRate()));
    }
}
