// Stand-in for the Paper API, not the real one: what events name as the one acting or hurt.
package org.bukkit.entity;

public interface Entity {
}
