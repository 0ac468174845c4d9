// Stand-in for the Paper API, not the real one: the materials DonutHome uses.
package org.bukkit;

public enum Material {
    BARRIER, COMPASS, GRAY_BED, GRAY_STAINED_GLASS_PANE, LIME_BED, LIME_CONCRETE, RED_CONCRETE
}
