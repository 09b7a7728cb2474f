package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.utils.TextUtil;

import java.util.Map;

/** Texts from messages.conf; placeholders are written {name}. */
public final class MessageManager {
    private final FunTalismans plugin;
    private Config messages;

    public MessageManager(FunTalismans plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Takes messages.conf as the ConfigHandler last read it. */
    public void reload() {
        messages = plugin.getConfigHandler().getConfig("messages.conf");
    }

    /** The coloured text, or "" when the key is absent. */
    public String getMessage(String key) {
        String raw = getRawMessage(key, Map.of());
        return raw == null ? "" : TextUtil.color(raw);
    }

    /** The uncoloured text with every {placeholder} filled, or null when the key is absent. */
    public String getRawMessage(String key, Map<String, String> placeholders) {
        String text;
        try {
            if (key == null || !messages.hasPath(key)) return null;
            text = messages.getString(key);
        } catch (ConfigException.BadPath e) {
            return null;
        } catch (ConfigException e) {
            plugin.getLogger().warning("Message '" + key + "' in messages.conf is not a text: " + e.getMessage());
            return null;
        }
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        return text;
    }
}
