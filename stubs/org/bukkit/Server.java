// Stand-in for a Paper server, not Minecraft: loads the plug-in and drives one player from typed lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    // Fixed, so the player's homes outlive a restart.
    private static final UUID PLAYER_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final int TICKS_PER_SECOND = 20;

    private final PrintStream out;
    private final Map<String, Object> description;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console;
    private final Player player;
    private JavaPlugin plugin;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        console = message -> out.println("[console] " + Player.plain(message));
        startPlugin();
        player = new Player(PLAYER_ID, new Location(world, 0, 64, 0), out);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Echo piped lines, so the output reads as a transcript.
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            try {
                server.type(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** One line of input: a command, or something that happens to the player. */
    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "console" -> command(console, line.trim().substring("console".length()));
            case "perm" -> player.grant(words[1]);
            case "move" -> {
                Location to = new Location(world, Double.parseDouble(words[1]),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                player.setLocation(to);
            }
            case "damage" -> pluginManager.callEvent(new EntityDamageEvent(player));
            case "click" -> {
                InventoryView view = player.getOpenInventory();
                if (view == null) {
                    out.println("No menu is open.");
                } else {
                    pluginManager.callEvent(new InventoryClickEvent(view, player, Integer.parseInt(words[1]),
                            words[2].equalsIgnoreCase("left")));
                }
            }
            case "wait" -> {
                for (long tick = Math.round(Double.parseDouble(words[1]) * TICKS_PER_SECOND); tick > 0; tick--) {
                    scheduler.tick();
                }
            }
            case "restart" -> {
                stop();
                startPlugin();
            }
            default -> {
                if (line.trim().startsWith("/")) {
                    command(player, line);
                } else {
                    out.println("Unknown line: " + line);
                }
            }
        }
    }

    public void stop() {
        pluginManager.disablePlugin(plugin);
    }

    private void startPlugin() {
        String name = (String) description.get("name");
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load " + name, e);
        }
        plugin.init(this, Path.of("plugins", name), logger(name));
        plugin.setEnabled(true);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Routes a command named in plugin.yml to the plug-in, as a server does. */
    private void command(CommandSender sender, String text) {
        String[] words = text.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        Map<?, ?> commands = (Map<?, ?>) description.get("commands");
        // Only a command's own name is looked up, so an alias listed in plugin.yml gives Unknown
        // command here, unlike Bukkit, which registers aliases too.
        Map<?, ?> info = (Map<?, ?>) commands.get(label);
        if (info == null) {
            sender.sendMessage("Unknown command: /" + label);
        } else if (!plugin.isEnabled()) {
            // Here the sender gets a message; Bukkit instead throws a CommandException when the
            // owning plug-in is disabled.
            sender.sendMessage("Cannot run /" + label + ": " + description.get("name") + " is disabled.");
        } else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
            // Bukkit sends the usage text with <command> replaced by the label and no prefix; here
            // the text is sent as written after "Usage: ".
            sender.sendMessage("Usage: " + info.get("usage"));
        }
    }
}
