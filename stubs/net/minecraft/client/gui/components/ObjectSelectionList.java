// Stand-in for Minecraft's ObjectSelectionList: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    /**
     * Stays 0 in this stub, which has no scrolling.
     */
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return children; }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public E getSelected() { return selected; }

    public void setSelected(E entry) { this.selected = entry; }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Picks the row from y alone; the game also requires x to be within the row and subtracts
        // the header height and a 4-pixel top margin.
        int index = (int) ((mouseY - getY() + scrollAmount) / itemHeight);
        if (index < 0 || index >= children.size()) return false;
        E entry = children.get(index);
        setSelected(entry);
        entry.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick);

        public Component getNarration() { return Component.empty(); }

        @Override
        public void setFocused(boolean focused) {}

        @Override
        public boolean isFocused() { return false; }
    }
}
