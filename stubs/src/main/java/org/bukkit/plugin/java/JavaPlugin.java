// Stand-in for the Bukkit API: a plug-in with its name, data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private String name;
    private File dataFolder;
    private ConfigurationSection config;

    public void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public String getName() { return name; }

    public Logger getLogger() { return Logger.getLogger(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Bukkit also sets the jar's config.yml as defaults, but this stub reads only the data-folder
     * file and gives an empty section when it is missing.
     */
    public ConfigurationSection getConfig() {
        if (config != null) return config;
        File file = new File(dataFolder, "config.yml");
        Map<?, ?> map = Map.of();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                Object loaded = new Yaml().load(in);
                if (loaded instanceof Map<?, ?> m) map = m;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config = new ConfigurationSection(map);
    }
}
