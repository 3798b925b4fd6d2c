// Stand-in for the Bukkit API: reads what SnakeYAML loaded, by dotted path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<?, ?> map;

    public ConfigurationSection(Map<?, ?> map) { this.map = map; }

    private Object get(String path) {
        Object o = map;
        for (String part : path.split("\\.")) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(part);
        }
        return o;
    }

    public String getString(String path) { return getString(path, null); }

    /**
     * A number or boolean at the path gives def here; Bukkit's getString returns such a value as
     * text.
     */
    public String getString(String path, String def) { return get(path) instanceof String s ? s : def; }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection(m) : null;
    }

    /**
     * deep is ignored, so nested paths are never listed, unlike Bukkit with true.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object k : map.keySet()) keys.add(String.valueOf(k));
        return keys;
    }
}
