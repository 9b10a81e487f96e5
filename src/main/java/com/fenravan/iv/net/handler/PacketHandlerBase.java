/*
 * Template for server-bound packet handlers. handle queues work on the server thread, fills the
 * player, level and handlerName fields, then runs validate, logStart, execute and logSuccess in
 * that order. Exceptions are sorted by type: an online economy abort sends a prefixed error and a
 * critical log, a NetworkPacketException goes to handleError, and null pointers and any other
 * exception are first wrapped in a NetworkPacketException. The fields are per-call instance state
 * that subclasses read from validate and execute, so each packet should get its own handler
 * instance.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.globalmarket.v33.OnlineEconomyAbortExceptionV33;
import com.fenravan.iv.net.exception.NetworkPacketException;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public abstract class PacketHandlerBase<T extends CustomPacketPayload> {
    
    /**
     * Null until handle has run; subclasses may rely on it only inside validate, execute and the
     * logging hooks.
     */
    protected ServerPlayer player;
    protected ServerLevel level;
    protected String handlerName;

    @SuppressWarnings("null")
    public final void handle(T msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Standard initialization
                if (!(ctx.player() instanceof ServerPlayer)) return;
                
                // The instanceof guard above already rejects a null player, so a non-server player
                // returns quietly without any error message.
                this.player = (ServerPlayer) ctx.player();
                if (this.player == null) throw new NetworkPacketException(getHandlerName(), "Player context is null");

                this.level = this.player.serverLevel();
                if (this.level == null) throw new NetworkPacketException(getHandlerName(), "Server level context is null");

                // Set only after player and level are known; exceptions thrown before this point
                // get their name directly from getHandlerName.
                this.handlerName = getHandlerName();

                // Pre-Validation
                if (!validate(msg)) return;

                // Execute
                logStart(msg);
                // If validate returned false, neither this nor any logging runs, so rejected
                // packets leave no start or success log entry.
                execute(msg);
                logSuccess(msg);

            } catch (OnlineEconomyAbortExceptionV33 e) {
                // The player sees the abort message after a German prefix that names the online
                // economy.
                MessageUtil.sendError(player, "Online-Wirtschaft: " + e.getMessage(), e);
                PacketLogger.logPacketCritical(this.handlerName, player, "Online economy action aborted", e);
            } catch (NetworkPacketException e) {
                handleError(msg, e);
            } catch (NullPointerException e) {
                // A null pointer with no message yields the text "Null pointer in packet handler:
                // null".
                handleError(msg, new NetworkPacketException(getHandlerName(), "Null pointer in packet handler: " + e.getMessage()));
            } catch (Exception e) {
                handleError(msg, new NetworkPacketException(getHandlerName(), "Unexpected error: " + e.getMessage()));
            }
        });
    }

    /**
     * The default accepts every message; subclasses return false after telling the player why.
     */
    protected boolean validate(T msg) { return true; }
    protected abstract void execute(T msg) throws Exception;
    protected abstract String getHandlerName();
    
    protected void logStart(T msg) {
        // Logs BlockPos.ZERO as the position; subclasses that act on a location can override this
        // to log it.
        PacketLogger.logPacketStart(this.handlerName, player, BlockPos.ZERO);
    }

    protected void logSuccess(T msg) {
        PacketLogger.logPacketSuccess(this.handlerName, player, "Executed");
    }

    protected void handleError(T msg, Exception e) {
        // Exceptions without a message are reported to the player as "Unknown Error".
        String errorMsg = e.getMessage() != null ? e.getMessage() : "Unknown Error";
        MessageUtil.sendError(player, errorMsg, e);
        PacketLogger.logPacketCritical(this.handlerName, player, "Error", e);
    }
}
