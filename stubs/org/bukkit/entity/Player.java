// Stand-in for the Paper API, not the real one: the one player, who prints what it is sent and shown.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender, Entity {
    private final UUID uniqueId;
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private Location location;
    private InventoryView openInventory;

    public Player(UUID uniqueId, Location location, PrintStream out) {
        this.uniqueId = uniqueId;
        this.location = location;
        this.out = out;
    }

    /** Drops the colour codes, which a terminal would show as plain characters. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    /** Walking: the server has already fired the move event. */
    public void setLocation(Location location) {
        this.location = location;
    }

    public void grant(String node) {
        permissions.add(node);
    }

    public boolean hasPermission(String node) {
        // Only nodes granted with perm count here; Bukkit also applies a permission's default from
        // plugin.yml and the op default.
        return permissions.contains(node);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[chat] " + plain(message));
    }

    public void sendActionBar(String message) {
        out.println("[action bar] " + plain(message));
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        out.println("[sound] " + sound);
    }

    /**
     * Fires no PlayerTeleportEvent and always returns true; Bukkit fires one and returns false
     * when it is cancelled.
     */
    public boolean teleport(Location to) {
        location = to;
        out.println("[teleport] " + to);
        return true;
    }

    /** Shows the title and each slot whose item has a visible name. */
    public InventoryView openInventory(Inventory inventory) {
        out.println("[menu] " + plain(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            String name = item == null ? null : item.getItemMeta().getDisplayName();
            if (name != null && !plain(name).isBlank()) {
                List<String> lines = new ArrayList<>(List.of(slot + ": " + item.getType(), plain(name)));
                item.getItemMeta().getLore().forEach(line -> lines.add(plain(line)));
                out.println("  " + String.join(" | ", lines));
            }
        }
        openInventory = new InventoryView(inventory);
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            out.println("[menu closed]");
        }
    }
}
