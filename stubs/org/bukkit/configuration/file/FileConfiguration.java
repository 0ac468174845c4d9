// Stand-in for the Paper API, not the real one: a YAML file read with SnakeYAML, looked up by dotted path.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /** A missing or unreadable file reads as empty, so every lookup gives its default. */
    public static FileConfiguration load(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            return new FileConfiguration(null);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }
}
