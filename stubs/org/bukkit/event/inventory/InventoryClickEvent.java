// Stand-in for the Paper API, not the real one: a left or right click on a slot of an open menu.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent {
    private final InventoryView view;
    private final Entity whoClicked;
    private final int rawSlot;
    private final boolean leftClick;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Entity whoClicked, int rawSlot, boolean leftClick) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.leftClick = leftClick;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public InventoryView getView() {
        return view;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isLeftClick() {
        return leftClick;
    }

    /**
     * Every click that is not left counts as right here; Bukkit has click types, such as middle,
     * that are neither.
     */
    public boolean isRightClick() {
        return !leftClick;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
