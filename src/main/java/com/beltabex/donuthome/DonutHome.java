/*
 * Keeps numbered home locations per player in memory, limited by permission, and lets players set,
 * delete and teleport to them through commands or a chest menu. Homes are read from a SQL table
 * once at enable and written back once at disable, only when database.enabled is true. Commands
 * and menu clicks both end in setHome, deleteHome or startTeleport. openHomeGUI and
 * onInventoryClick compute the same slot layout and must stay in step. A teleport is a per-second
 * repeating task whose id and target live in two maps keyed by player UUID, and moving to another
 * block or taking damage cancels it and clears both entries.
 */
package com.beltabex.donuthome;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as the event listener in onEnable, so the plugin object both serves commands
 * and receives move, damage and inventory-click events.
 */
public class DonutHome extends JavaPlugin implements Listener {
    /**
     * Outer map is concurrent, inner maps are plain HashMaps keyed by home number. An entry
     * appears through computeIfAbsent while loading or through the put-back in setHome and
     * deleteHome, and may remain as an empty map after deletions.
     */
    private Map<UUID, Map<Integer, Location>> playerHomes;
    /**
     * A key here marks the player as mid-countdown: startTeleport refuses a second countdown, and
     * the move and damage handlers cancel only when a key is present. The value is the scheduler
     * task id used to cancel it.
     */
    private Map<UUID, Integer> teleportTasks;
    /**
     * The countdown task reads the target from here at the end, rather than using its own captured
     * argument, so removing the entry means the final run teleports nobody.
     */
    private Map<UUID, Location> teleportTargets;
    // 玩家在确认菜单中待删除的家编号
    private Map<UUID, Integer> pendingDeletions;
    
    /**
     * The order matters: the default config must exist before initializeDatabase and
     * loadHomesFromDatabase read database settings, and the maps must exist before loading writes
     * into playerHomes.
     */
    @Override
    public void onEnable() {
        // 加载配置文件
        saveDefaultConfig();
        // 注册事件监听器
        getServer().getPluginManager().registerEvents(this, this);
        // 初始化数据结构
        playerHomes = new ConcurrentHashMap<>();
        teleportTasks = new ConcurrentHashMap<>();
        teleportTargets = new ConcurrentHashMap<>();
        pendingDeletions = new ConcurrentHashMap<>();
        // 初始化数据库
        initializeDatabase();
        // 从数据库加载玩家家数据
        loadHomesFromDatabase();
        getLogger().info("DonutHome has been enabled!");
    }
    
    /**
     * Returns at once unless database.enabled is true (default false). The table is named
     * table-prefix plus "homes", and its primary key on (uuid, home_number) allows at most one row
     * per player per number.
     */
    private void initializeDatabase() {
        if (!getConfig().getBoolean("database.enabled", false)) {
            return;
        }
        
        try (Connection conn = getConnection()) {
            // 创建表
            String createTableSQL = "CREATE TABLE IF NOT EXISTS " + getConfig().getString("database.table-prefix") + "homes (" +
                    "uuid VARCHAR(36) NOT NULL, " +
                    "home_number INT NOT NULL, " +
                    "world VARCHAR(255) NOT NULL, " +
                    "x DOUBLE NOT NULL, " +
                    "y DOUBLE NOT NULL, " +
                    "z DOUBLE NOT NULL, " +
                    "PRIMARY KEY (uuid, home_number)" +
                    ")";
            try (PreparedStatement stmt = conn.prepareStatement(createTableSQL)) {
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            // Any SQLException here, including an unsupported database.type from getConnection,
            // logs the error and disables the plugin.
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            if (getConfig().getBoolean("database.enabled", false)) {
                getServer().getPluginManager().disablePlugin(this);
            }
        }
    }
    
    /**
     * Opens a fresh connection on each call, and every caller closes its own with
     * try-with-resources. The type is lowercased, so "MySQL" matches. SQLite uses a fixed relative
     * path resolved from the server's working directory. Any other type throws SQLException, which
     * the callers catch and log. Settings are read from the current config, so after a reload the
     * next save uses the new connection details.
     */
    private Connection getConnection() throws SQLException {
        String type = getConfig().getString("database.type", "sqlite").toLowerCase();
        if (type.equals("mysql")) {
            return DriverManager.getConnection(
                    "jdbc:mysql://" + getConfig().getString("database.host") + ":" + 
                            getConfig().getString("database.port") + "/" + getConfig().getString("database.database"),
                    getConfig().getString("database.username"),
                    getConfig().getString("database.password")
            );
        } else if (type.equals("sqlite")) {
            return DriverManager.getConnection("jdbc:sqlite:plugins/DonutHome/database.db");
        } else {
            throw new SQLException("Unsupported database type: " + type);
        }
    }
    
    /**
     * Rebuilds the in-memory homes from every row in the table. Each Location's world is looked up
     * by name at this moment, so the stored Location refers to a world only if one with that name
     * is already loaded when the plugin enables.
     */
    private void loadHomesFromDatabase() {
        if (!getConfig().getBoolean("database.enabled", false)) {
            return;
        }
        
        try (Connection conn = getConnection()) {
            String sql = "SELECT * FROM " + getConfig().getString("database.table-prefix") + "homes";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // A value that is not a valid UUID string makes UUID.fromString throw
                    // IllegalArgumentException, which the SQLException handler below does not
                    // catch.
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    int homeNumber = rs.getInt("home_number");
                    String world = rs.getString("world");
                    double x = rs.getDouble("x");
                    double y = rs.getDouble("y");
                    double z = rs.getDouble("z");
                    Location location = new Location(Bukkit.getWorld(world), x, y, z);
                    // 使用 computeIfAbsent 避免重复创建 HashMap
                    Map<Integer, Location> homes = playerHomes.computeIfAbsent(uuid, k -> new HashMap<>());
                    // The table's primary key means each (uuid, number) pair arrives once, so no
                    // earlier home is overwritten here.
                    homes.put(homeNumber, location);
                }
            }
        } catch (SQLException e) {
            getLogger().warning("Failed to load homes from database: " + e.getMessage());
        }
    }
    
    /**
     * Replaces the table rows of every player present in playerHomes. It first deletes all their
     * rows, then inserts their current homes as one batch. Rows of players not in the map are left
     * alone. A player whose inner map is empty has rows deleted and none inserted, which is how
     * deletions reach the table. With JDBC's default auto-commit each statement is committed on
     * its own, so an exception in the insert step leaves the deleted rows gone.
     */
    private void saveHomesToDatabase() {
        if (!getConfig().getBoolean("database.enabled", false)) {
            return;
        }
        
        try (Connection conn = getConnection()) {
            // 删除这些玩家已有的记录
            String deleteSQL = "DELETE FROM " + getConfig().getString("database.table-prefix") + "homes WHERE uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(deleteSQL)) {
                for (Map.Entry<UUID, Map<Integer, Location>> entry : playerHomes.entrySet()) {
                    UUID uuid = entry.getKey();
                    // One prepared statement is reused for every player by rebinding its single
                    // parameter before each execution.
                    stmt.setString(1, uuid.toString());
                    stmt.executeUpdate();
                }
            }
            
            // 插入数据
            String insertSQL = "INSERT INTO " + getConfig().getString("database.table-prefix") + "homes (uuid, home_number, world, x, y, z) VALUES (?, ?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = conn.prepareStatement(insertSQL)) {
                for (Map.Entry<UUID, Map<Integer, Location>> entry : playerHomes.entrySet()) {
                    UUID uuid = entry.getKey();
                    for (Map.Entry<Integer, Location> homeEntry : entry.getValue().entrySet()) {
                        int homeNumber = homeEntry.getKey();
                        Location loc = homeEntry.getValue();
                        stmt.setString(1, uuid.toString());
                        stmt.setInt(2, homeNumber);
                        // Needs a non-null world on every stored Location, since its name is what
                        // gets saved.
                        stmt.setString(3, loc.getWorld().getName());
                        stmt.setDouble(4, loc.getX());
                        stmt.setDouble(5, loc.getY());
                        stmt.setDouble(6, loc.getZ());
                        stmt.addBatch();
                    }
                }
                // All home rows go to the database in this single call. When no player has any
                // home, the batch is empty.
                stmt.executeBatch();
            }
        } catch (SQLException e) {
            getLogger().warning("Failed to save homes to database: " + e.getMessage());
        }
    }
    
    /**
     * Saving runs before the tasks are cancelled. Pending countdowns are dropped without
     * teleporting.
     */
    @Override
    public void onDisable() {
        // 保存玩家家数据到数据库
        saveHomesToDatabase();
        // 取消所有传送任务
        for (Map.Entry<UUID, Integer> entry : teleportTasks.entrySet()) {
            getServer().getScheduler().cancelTask(entry.getValue());
        }
        getLogger().info("DonutHome has been disabled!");
    }
    
    /**
     * Only players may use these commands; other senders get a message and true. Dispatch uses
     * command.getName() rather than the typed label, so aliases reach the same handler. Returning
     * false for any other name lets Bukkit print the usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (command.getName().equalsIgnoreCase("home")) {
            return handleHomeCommand(player, args);
        } else if (command.getName().equalsIgnoreCase("delhome")) {
            return handleDelhomeCommand(player, args);
        } else if (command.getName().equalsIgnoreCase("sethome")) {
            return handleSetHomeCommand(player, args);
        } else if (command.getName().equalsIgnoreCase("donuthome")) {
            return handleReloadCommand(player, args);
        }
        return false;
    }
    
    /**
     * With no argument it opens the menu. With one argument it parses the number, checks it
     * against 1..getMaxHomes, and starts the countdown for that home. Any other argument count
     * prints usage. Every branch returns true.
     */
    private boolean handleHomeCommand(Player player, String[] args) {
        if (args.length == 0) {
            // 打开GUI
            openHomeGUI(player);
            return true;
        } else if (args.length == 1) {
            try {
                int homeNumber = Integer.parseInt(args[0]);
                int maxHomes = getMaxHomes(player);
                if (homeNumber < 1 || homeNumber > maxHomes) {
                    // The range appears only in the built-in fallback text. For example, with a
                    // maximum of 3, "/home 4" gives "Available: 1-3". A configured message is sent
                    // unchanged with no placeholder replaced.
                    player.sendMessage(getConfig().getString("messages.invalid-home-number", "§cInvalid home number! Available: 1-" + maxHomes));
                    return true;
                }
                
                // The fresh default map only stands in for "no homes" and is never stored, so
                // looking up a player with no entry adds nothing to playerHomes.
                Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
                if (!homes.containsKey(homeNumber)) {
                    player.sendMessage(getConfig().getString("messages.home-not-set", "§cHome %home% is not set!")
                            .replace("%home%", String.valueOf(homeNumber)));
                    return true;
                }
                
                // 开始传送倒计时
                startTeleport(player, homes.get(homeNumber), homeNumber);
                return true;
            } catch (NumberFormatException e) {
                player.sendMessage(getConfig().getString("messages.invalid-number", "§cPlease enter a valid number!"));
                return true;
            }
        } else {
            player.sendMessage(getConfig().getString("messages.home-usage", "§cUsage: /home [number]"));
            return true;
        }
    }
    
    /**
     * Deletes at once with no confirmation menu, unlike a right-click in the menu. Arguments after
     * the first are ignored.
     */
    private boolean handleDelhomeCommand(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(getConfig().getString("messages.delhome-usage", "§cUsage: /delhome <number>"));
            return true;
        }
        
        try {
            int homeNumber = Integer.parseInt(args[0]);
            int maxHomes = getMaxHomes(player);
            if (homeNumber < 1 || homeNumber > maxHomes) {
                player.sendMessage(getConfig().getString("messages.invalid-home-number", "§cInvalid home number! Available: 1-" + maxHomes));
                return true;
            }
            
            Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
            if (!homes.containsKey(homeNumber)) {
                player.sendMessage(getConfig().getString("messages.home-not-set", "§cHome %home% is not set!")
                        .replace("%home%", String.valueOf(homeNumber)));
                return true;
            }
            
            // Because the containsKey check passed, homes is the map already held in playerHomes,
            // so this removal edits stored state directly. The emptied map stays there so the next
            // save clears that player's rows.
            homes.remove(homeNumber);
            playerHomes.put(player.getUniqueId(), homes);
            
            player.sendMessage(getConfig().getString("messages.home-deleted", "§aHome %home% has been deleted!")
                    .replace("%home%", String.valueOf(homeNumber)));
            return true;
        } catch (NumberFormatException e) {
            player.sendMessage(getConfig().getString("messages.invalid-number", "§cPlease enter a valid number!"));
            return true;
        }
    }
    
    /**
     * With no argument it picks the lowest free number. For example, with a maximum of 3 and homes
     * {1, 3}, the loop leaves homeNumber at 2. When every number is taken, homeNumber ends at
     * maxHomes and the existing-home check reports that number. If maxHomes is 0 or less the loop
     * never runs, homeNumber stays 1, and no range check applies on this path.
     */
    private boolean handleSetHomeCommand(Player player, String[] args) {
        int homeNumber = 1; // 默认设置home 1
        
        if (args.length == 0) {
            // 不带参数：找到第一个空闲的home
            Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
            int maxHomes = getMaxHomes(player);
            for (int i = 1; i <= maxHomes; i++) {
                if (!homes.containsKey(i)) {
                    homeNumber = i;
                    break;
                }
                // Follows the last occupied number, so a full set leaves homeNumber at maxHomes,
                // not at the initial 1.
                homeNumber = i;
            }
        } else {
            // 带参数：使用指定的home编号
            try {
                // With an argument, only the first is used and it must fall within 1..getMaxHomes.
                homeNumber = Integer.parseInt(args[0]);
                int maxHomes = getMaxHomes(player);
                if (homeNumber < 1 || homeNumber > maxHomes) {
                    player.sendMessage(getConfig().getString("messages.invalid-home-number", "§cInvalid home number! Available: 1-" + maxHomes));
                    return true;
                }
            } catch (NumberFormatException e) {
                player.sendMessage(getConfig().getString("messages.invalid-number", "§cPlease enter a valid number!"));
                return true;
            }
        }
        
        Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
        
        // 检查是否已有该家，如果有则提示删除
        if (homes.containsKey(homeNumber)) {
            player.sendMessage(getConfig().getString("messages.home-already-exists", "§cHome %home% already exists! Use §e/delhome %home% §cto delete it first.")
                    .replace("%home%", String.valueOf(homeNumber)));
            return true;
        }
        
        setHome(player, homeNumber);
        return true;
    }
    
    /**
     * Requires donuthome.admin. No argument or "reload" re-reads config.yml, which changes
     * messages, GUI titles, limits and the connection used by the next save. Table creation and
     * loading happen only at enable, so a reload does not repeat them.
     */
    private boolean handleReloadCommand(Player player, String[] args) {
        // 检查管理员权限
        if (!player.hasPermission("donuthome.admin")) {
            player.sendMessage(getConfig().getString("messages.no-permission", "§cYou don't have permission to use this command."));
            return true;
        }
        
        if (args.length == 0 || args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            player.sendMessage(getConfig().getString("messages.config-reloaded", "§aDonutHome configuration reloaded!"));
            return true;
        } else {
            player.sendMessage(getConfig().getString("messages.reload-usage", "§cUsage: /donuthome reload"));
            return true;
        }
    }
    
    /**
     * Builds a 54-slot menu, fills every slot with glass, then overwrites one slot per allowed
     * home starting at 22 - maxHomes / 2 (integer division), followed by the compass at 4 and the
     * close button at 49. For example, a maximum of 5 starts at 20 and fills 20..24, and a maximum
     * of 1 uses 22 only. A large default-homes value can push home slots onto 4 or 49, where they
     * are overwritten, or beyond slot 53.
     */
    private void openHomeGUI(Player player) {
        String title = getConfig().getString("gui.title", "§6§lYour Homes");
        // Both menus use HomeHolder, which is how onInventoryClick recognises them. Only the title
        // tells the main menu from the confirm menu.
        Inventory inv = Bukkit.createInventory(new HomeHolder(), 54, title);
        
        // 填充边框
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createBorderItem());
        }
        
        // 获取最大家数量
        int maxHomes = getMaxHomes(player);
        
        // 获取玩家家
        Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
        
        // 计算家的位置（中间排列）
        int startSlot = 22 - (maxHomes / 2); // 居中起始位置
        
        // 填充家（数量为最大家数量）
        for (int i = 0; i < maxHomes; i++) {
            int homeNumber = i + 1;
            Location home = homes.get(homeNumber);
            // Home n sits at startSlot + n - 1; onInventoryClick inverts this as slot - startSlot
            // + 1.
            int slot = startSlot + i;
            
            if (home != null) {
                // 创建已设置的家物品
                inv.setItem(slot, createHomeItem(homeNumber, home));
            } else {
                // 创建未设置的家物品
                inv.setItem(slot, createEmptyHomeItem(homeNumber));
            }
        }
        
        // 添加标题物品（简洁说明）
        inv.setItem(4, createTitleItem());
        
        // 添加关闭按钮（居中底部）
        inv.setItem(49, createCloseItem());
        
        player.openInventory(inv);
    }
    
    /**
     * Opens a 27-slot menu with confirm at slot 11 and cancel at slot 15. The home number is
     * recorded in pendingDeletions before the menu opens, because the click handler reads it from
     * there, not from the item. Opening another confirm menu overwrites the earlier pending
     * number.
     */
    private void openConfirmGUI(Player player, int homeNumber) {
        String title = getConfig().getString("gui.confirm-title", "§c§lDelete Home?");
        Inventory inv = Bukkit.createInventory(new HomeHolder(), 27, title);
        
        // 确认删除按钮
        inv.setItem(11, createConfirmItem(homeNumber, true));
        
        // 取消按钮
        inv.setItem(15, createConfirmItem(homeNumber, false));
        
        // 填充空隙
        for (int i = 0; i < 27; i++) {
            if (i != 11 && i != 15) {
                inv.setItem(i, createBorderItem());
            }
        }
        
        pendingDeletions.put(player.getUniqueId(), homeNumber);
        player.openInventory(inv);
    }
    
    /**
     * Builds a lime bed with fixed English lore. Coordinates are shown as block coordinates, so x
     * 12.7 appears as 12 and -0.5 as -1. The home's world must be non-null for its name to be
     * shown.
     */
    private ItemStack createHomeItem(int homeNumber, Location home) {
        ItemStack item = new ItemStack(Material.LIME_BED);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getConfig().getString("gui.home-name", "§a§lHome %home%").replace("%home%", String.valueOf(homeNumber)));
            
            // 添加位置信息作为lore
            String world = home.getWorld().getName();
            int x = home.getBlockX();
            int y = home.getBlockY();
            int z = home.getBlockZ();
            
            meta.setLore(Arrays.asList(
                "§7World: §f" + world,
                "§7X: §f" + x + " §7Y: §f" + y + " §7Z: §f" + z,
                "",
                "§eLeft Click §7to teleport",
                "§cRight Click §7to delete"
            ));
            
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Builds a gray bed for an unset number. In the menu, only a left-click on it sets the home.
     */
    private ItemStack createEmptyHomeItem(int homeNumber) {
        ItemStack item = new ItemStack(Material.GRAY_BED);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getConfig().getString("gui.empty-home-name", "§7§lHome %home%").replace("%home%", String.valueOf(homeNumber)));
            meta.setLore(Arrays.asList(
                "§7Click to set this home",
                "§7at your current location"
            ));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Builds lime concrete for confirm and red concrete for cancel. The name and lore are fixed,
     * not taken from config. Only the confirm lore holds the %home% placeholder, so the replace
     * changes nothing for cancel.
     */
    private ItemStack createConfirmItem(int homeNumber, boolean confirm) {
        ItemStack item = confirm ? new ItemStack(Material.LIME_CONCRETE) : new ItemStack(Material.RED_CONCRETE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = confirm ? "§a§lConfirm" : "§c§lCancel";
            String lore = confirm ? "§7Click to delete home %home%" : "§7Click to cancel deletion";
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore.replace("%home%", String.valueOf(homeNumber))));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * The "§r" name is only a formatting reset, so the pane shows a blank name instead of the
     * item's default name.
     */
    private ItemStack createBorderItem() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§r");
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Builds the menu's title item, a compass whose lore lists the click actions.
     */
    private ItemStack createTitleItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lHome Management");
            meta.setLore(Arrays.asList(
                "§7Left click: Teleport to home",
                "§7Right click: Delete home",
                "§7Click empty slot to set home"
            ));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Builds the close button; the click handler treats slot 49 as close, whatever item sits
     * there.
     */
    private ItemStack createCloseItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§c§lClose");
            meta.setLore(Arrays.asList("§7Click to close menu"));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Refuses if the player already has a countdown. Otherwise it reads settings.teleport-delay
     * (default 5), announces it, stores the target, schedules the task and records its id. The
     * last run reads the id back from teleportTasks to cancel itself, so the id must be stored by
     * then.
     */
    private void startTeleport(Player player, Location target, int homeNumber) {
        if (teleportTasks.containsKey(player.getUniqueId())) {
            player.sendMessage(getConfig().getString("messages.already-teleporting", "§cYou are already teleporting!"));
            return;
        }
        
        int delay = getConfig().getInt("settings.teleport-delay", 5);
        
        player.sendMessage(getConfig().getString("messages.teleport-start", "§7Teleporting to home %home% in %delay% seconds...")
                .replace("%home%", String.valueOf(homeNumber))
                .replace("%delay%", String.valueOf(delay)));
        player.playSound(player.getLocation(), "block.note_block.chime", 1.0f, 1.0f);
        
        // 存储目标位置
        teleportTargets.put(player.getUniqueId(), target);
        
        // 开始倒计时
        // The run is scheduled with no initial delay and a 20-tick period, so it fires once per
        // second; with delay 5 it shows 5, 4, 3, 2, 1 and teleports on the sixth run, 100 ticks
        // (about 5 seconds) after the command. A delay of 0 or less teleports on the first run.
        int taskId = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            // Each scheduled task gets its own countdown, copied from delay when the task is
            // created.
            private int countdown = delay;
            
            @Override
            public void run() {
                // The target comes from teleportTargets rather than the captured argument. The
                // move and damage handlers also cancel the task, so a missing target here only
                // skips the teleport.
                if (countdown <= 0) {
                    // 传送玩家
                    Location targetLoc = teleportTargets.get(player.getUniqueId());
                    if (targetLoc != null) {
                        player.teleport(targetLoc);
                        player.sendMessage(getConfig().getString("messages.teleport-success", "§aYou teleported to home %home%!")
                                .replace("%home%", String.valueOf(homeNumber)));
                        player.playSound(player.getLocation(), "entity.enderman.teleport", 1.0f, 1.0f);
                        player.sendActionBar("§r");
                    }
                    // 清除任务和目标
                    getServer().getScheduler().cancelTask(teleportTasks.get(player.getUniqueId()));
                    teleportTasks.remove(player.getUniqueId());
                    teleportTargets.remove(player.getUniqueId());
                    return;
                }
                
                // 显示倒计时
                player.sendActionBar(getConfig().getString("messages.teleport-countdown", "§6Teleporting in §e%seconds% §6seconds...")
                        .replace("%seconds%", String.valueOf(countdown)));
                player.playSound(player.getLocation(), "block.note_block.hat", 0.5f, 1.0f);
                // Decrements after the display, so the last number shown is 1 and the following
                // run teleports.
                countdown--;
            }
        }, 0L, 20L); // 每秒执行一次
        
        teleportTasks.put(player.getUniqueId(), taskId);
    }
    
    /**
     * Compares block coordinates only, so turning the head or moving within the same block keeps
     * the countdown. For example, moving from x 10.2 to 10.9 stays in block 10, while moving to
     * 11.0 cancels.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // 检查是否在传送中
        if (teleportTasks.containsKey(playerId)) {
            // 检查玩家是否移动
            Location from = event.getFrom();
            Location to = event.getTo();
            
            if (from.getBlockX() != to.getBlockX() || 
                from.getBlockY() != to.getBlockY() || 
                from.getBlockZ() != to.getBlockZ()) {
                // 玩家移动，取消传送
                getServer().getScheduler().cancelTask(teleportTasks.get(playerId));
                teleportTasks.remove(playerId);
                teleportTargets.remove(playerId);
                player.sendMessage(getConfig().getString("messages.teleport-cancelled", "§cTeleportation cancelled!"));
                player.sendActionBar("§r");
            }
        }
    }
    
    /**
     * Any damage to a player mid-countdown cancels it, whatever the cause. The handler does not
     * check whether another plugin already cancelled the damage event.
     */
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getEntity();
        UUID playerId = player.getUniqueId();
        
        // 检查是否在传送中
        if (teleportTasks.containsKey(playerId)) {
            // 取消传送
            getServer().getScheduler().cancelTask(teleportTasks.get(playerId));
            teleportTasks.remove(playerId);
            teleportTargets.remove(playerId);
            player.sendMessage(getConfig().getString("messages.teleport-cancelled", "§cTeleportation cancelled!"));
            player.sendActionBar("§r");
        }
    }
    
    /**
     * Checks from 5 downward so the highest granted node wins. For example, holding homes.2 and
     * homes.4 gives 4. Without any node it returns settings.default-homes (default 1), which is
     * not capped at 5. It is evaluated on every call, so homes above a lowered limit stay stored
     * but cannot be reached by command or shown in the menu.
     */
    private int getMaxHomes(Player player) {
        // 检查权限节点以获取最大家数量
        if (player.hasPermission("donuthome.homes.5")) {
            return 5;
        } else if (player.hasPermission("donuthome.homes.4")) {
            return 4;
        } else if (player.hasPermission("donuthome.homes.3")) {
            return 3;
        } else if (player.hasPermission("donuthome.homes.2")) {
            return 2;
        } else if (player.hasPermission("donuthome.homes.1")) {
            return 1;
        }
        // 如果没有指定权限，则使用配置中的默认值
        return getConfig().getInt("settings.default-homes", 1);
    }
    
    /**
     * Cancels every click while either menu is open, including clicks in the player's own
     * inventory below it, so no item can be moved. Raw slots below the menu size belong to the
     * menu; higher slots belong to the player's inventory and match none of the checks.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // 检查是否是我们的GUI
        if (!(event.getInventory().getHolder() instanceof HomeHolder)) {
            return;
        }
        
        event.setCancelled(true);
        
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        String title = event.getView().getTitle();
        
        // 检查是否是确认菜单
        if (title.equals(getConfig().getString("gui.confirm-title", "§c§lDelete Home?"))) {
            // 检查是否点击确认或取消
            if (slot == 11) { // 确认删除
                // Removing the pending number as it is read makes a second click on confirm find
                // nothing and delete nothing.
                Integer homeNumber = pendingDeletions.remove(player.getUniqueId());
                if (homeNumber != null) {
                    deleteHome(player, homeNumber);
                }
                player.closeInventory();
                // Reopening the main menu shows the updated homes after a deletion or a cancel.
                openHomeGUI(player);
            } else if (slot == 15) { // 取消
                pendingDeletions.remove(player.getUniqueId());
                player.closeInventory();
                openHomeGUI(player);
            }
            return;
        }
        
        // 检查是否点击关闭按钮（底部中间位置）
        if (slot == 49) {
            player.closeInventory();
            return;
        }
        
        // 计算家的位置（根据最大家数量）
        int maxHomes = getMaxHomes(player);
        // Uses the same formula as openHomeGUI. For example, a maximum of 3 gives slots 21..23, so
        // clicking 22 means home 2. Border, title and out-of-range slots fall through with no
        // action.
        int startSlot = 22 - (maxHomes / 2); // 居中起始位置
        boolean isHomeSlot = slot >= startSlot && slot < (startSlot + maxHomes);
        
        if (isHomeSlot) {
            int homeNumber = slot - startSlot + 1;
            
            Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
            Location home = homes.get(homeNumber);
            
            if (home != null) {
                // 已设置的家
                if (event.isLeftClick()) {
                    // 左键传送
                    startTeleport(player, home, homeNumber);
                    // The menu closes even when startTeleport refuses because a countdown is
                    // already running.
                    player.closeInventory();
                } else if (event.isRightClick()) {
                    // 右键删除
                    openConfirmGUI(player, homeNumber);
                }
            } else if (event.isLeftClick()) {
                // 未设置的家，左键设置
                setHome(player, homeNumber);
                // 设置了HOME之后，重新打开GUI以显示更新的HOME信息
                player.closeInventory();
                openHomeGUI(player);
            }
        }
    }
    
    /**
     * Stores the player's current location under homeNumber, replacing any existing one; both
     * callers check for an existing home first. The put-back is what registers the map for a
     * player with no entry yet, because getOrDefault's fresh map is not stored.
     */
    private void setHome(Player player, int homeNumber) {
        Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
        homes.put(homeNumber, player.getLocation());
        playerHomes.put(player.getUniqueId(), homes);
        
        player.sendMessage(getConfig().getString("messages.home-set", "§aHome %home% has been set at your current location!")
                .replace("%home%", String.valueOf(homeNumber)));
        player.playSound(player.getLocation(), "block.note_block.bell", 1.0f, 1.0f);
    }
    
    /**
     * Removes the number even if it is absent. The put-back keeps a possibly empty map in
     * playerHomes, so the next save still deletes that player's rows.
     */
    private void deleteHome(Player player, int homeNumber) {
        Map<Integer, Location> homes = playerHomes.getOrDefault(player.getUniqueId(), new HashMap<>());
        homes.remove(homeNumber);
        playerHomes.put(player.getUniqueId(), homes);
        
        player.sendMessage(getConfig().getString("messages.home-deleted", "§aHome %home% has been deleted!")
                .replace("%home%", String.valueOf(homeNumber)));
    }
    
    // 自定义背包持有者，用于识别本插件的GUI
    private static class HomeHolder implements InventoryHolder {
        /**
         * Returns null; the class serves only as a type for the instanceof check in
         * onInventoryClick, and each menu gets a new instance.
         */
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
