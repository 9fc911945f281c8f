// Stand-in for the Paper API: what a plugin's plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        name = required(yaml, "name");
        main = required(yaml, "main");
        version = required(yaml, "version");
        Object declared = yaml.get("commands");
        if (declared instanceof Map<?, ?> map) {
            map.forEach((key, value) -> commands.put(String.valueOf(key), value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        Object permissions = yaml.get("permissions");
        if (permissions instanceof Map<?, ?> map) {
            map.forEach((key, value) -> permissionDefaults.put(String.valueOf(key),
                value instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
    }

    private static String required(Map<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        // A missing key throws IllegalArgumentException here, where Bukkit throws its checked
        // InvalidDescriptionException.
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return String.valueOf(value);
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** The permission's "default" value (true, false, op, not op), or null when it is not declared. */
    public String getPermissionDefault(String permission) { return permissionDefaults.get(permission); }
}
