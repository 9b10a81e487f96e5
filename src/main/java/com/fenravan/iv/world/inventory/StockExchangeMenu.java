/*
 * Holds the client-side state of a stock screen (stock rows, the player's balance, holdings and
 * orders, chart and news data, and which stock, tab and category are selected) and places the
 * player's 36 inventory slots. The stock lists are parallel: one index, selectedStockIndex, picks
 * the same stock from each list. The setters replace whole fields, and the getters read them
 * through that index. The menu has no slots of its own, and shift-clicking moves nothing.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class StockExchangeMenu extends AbstractContainerMenu {
	public final BlockPos pos;
	
	// === Stock Data ===
	public List<String> stockIds = new ArrayList<>();
	/**
	 * stockNames, stockTypes, currentPrices and priceChanges are read by the same index as
	 * stockIds. setStocks replaces all five together, while availableShares and totalShares keep
	 * their own contents.
	 */
	public List<String> stockNames = new ArrayList<>();
	public List<String> stockTypes = new ArrayList<>();
	public List<Double> currentPrices = new ArrayList<>();
	public List<Double> priceChanges = new ArrayList<>();
	public List<Double> availableShares = new ArrayList<>();
	public List<Double> totalShares = new ArrayList<>();
	
	// === Player Data ===
	public long playerBalance = 0;
	public Map<String, Double> playerPortfolio = new HashMap<>();
	public List<LimitOrder> playerLimitOrders = new ArrayList<>();
	
	// === Chart Data ===
	public List<Double> chartData = new ArrayList<>();
	public String chartTimeframe = "24h";
	
	// === News Data ===
	public List<CompoundTag> currentNewsTags = new ArrayList<>();
	public List<ListTag> archiveTags = new ArrayList<>();
	
	// === UI State ===
	public int selectedStockIndex = 0;
	public String selectedTab = "market";
	public String selectedCategory = "";
	public boolean showStockList = false;
	
	public StockExchangeMenu(int id, Inventory inv, BlockPos pos) {
		super(ModMenus.STOCK_EXCHANGE.get(), id);
		this.pos = pos;
		
		// The negative x puts the slots left of the menu origin. Hotbar column k sits at x = -180
		// + 18k, so k = 8 gives -36.
		int playerInvX = -180;
		
		// Player Hotbar (slots 0-8)
		for (int i = 0; i < 9; i++) {
			// Menu slots 0-8 map straight to inventory indices 0-8, so the hotbar comes first in
			// this menu.
			this.addSlot(new Slot(inv, i, playerInvX + i * 18, 142));
		}
		
		// Player Inventory (slots 9-35) 
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 9; ++col) {
				// Menu slots 9-35 map to inventory 9-35. For example, row 1, column 2 gives index
				// 2 + 9 + 9 = 20 at (-144, 102).
				this.addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, 84 + row * 18));
			}
		}
	}
	
	@Override
	public boolean stillValid(Player player) { 
		// Returning true keeps the menu open whatever the player's distance or the block's state.
		return true; 
	}
	
	@Override 
	public ItemStack quickMoveStack(Player player, int index) { 
		// Returning EMPTY makes a shift-click move no items between slots.
		return ItemStack.EMPTY; 
	}
	
	/**
	 * Get currently selected stock ID
	 */
	public String getSelectedStockId() {
		// Returns null for an empty list or an index out of range, such as index 0 before
		// setStocks has run.
		if (selectedStockIndex >= 0 && selectedStockIndex < stockIds.size()) {
			return stockIds.get(selectedStockIndex);
		}
		return null;
	}
	
	/**
	 * Get currently selected stock name
	 */
	public String getSelectedStockName() {
		// The bounds are checked against stockNames alone, and "Unknown" is returned whenever that
		// list has no entry at the index.
		if (selectedStockIndex >= 0 && selectedStockIndex < stockNames.size()) {
			return stockNames.get(selectedStockIndex);
		}
		return "Unknown";
	}
	
	/**
	 * Update stock market data
	 */
	public void setStocks(List<String> ids, List<String> names, List<String> types, 
						  List<Double> prices, List<Double> changes) {
		// The caller's lists are kept by reference, so later changes the caller makes to them show
		// up in this menu.
		this.stockIds = ids;
		this.stockNames = names;
		this.stockTypes = types;
		this.currentPrices = prices;
		this.priceChanges = changes;
	}
	
	/**
	 * Update player portfolio
	 */
	public void setPlayerPortfolio(Map<String, Double> portfolio) {
		// The map is copied, so later changes to the caller's map don't show up here. A null
		// argument makes the HashMap constructor throw NullPointerException.
		this.playerPortfolio = new HashMap<>(portfolio);
	}
	
	/**
	 * Update player balance
	 */
	public void setPlayerBalance(long balance) {
		this.playerBalance = balance;
	}
	
	/**
	 * Update limit orders
	 */
	public void setLimitOrders(List<LimitOrder> orders) {
		// Like setStocks, this keeps the caller's list by reference.
		this.playerLimitOrders = orders;
	}
	
	/**
	 * Get shares owned for selected stock
	 */
	public double getSelectedStockShares() {
		String stockId = getSelectedStockId();
		if (stockId != null) {
			// Returns 0.0 both when nothing is selected and when the selected stock isn't in the
			// portfolio.
			return playerPortfolio.getOrDefault(stockId, 0.0);
		}
		return 0.0;
	}
}
