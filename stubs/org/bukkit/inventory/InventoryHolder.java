// Stand-in for the Paper API, not the real one: the owner that tells one menu from another.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
