// Stand-in for the Paper API (implementation): the item meta kinds, chosen by material.
package standin.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;

public final class Metas {
    private Metas() {
    }

    /** A fresh meta of the kind the material uses. */
    public static BaseMeta forMaterial(Material material) {
        // Only the materials below get a specific meta kind. Every other material gets a plain
        // BaseMeta here, including the coloured shulker boxes, banners and enchanted books, where
        // Paper gives BlockStateMeta, BannerMeta and EnchantmentStorageMeta.
        String name = material.name();
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) return new Skull();
        if (name.matches(".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) {
            return name.startsWith("LEATHER_") ? new LeatherArmor() : new Armor();
        }
        return switch (material) {
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new Potion();
            case WRITTEN_BOOK, WRITABLE_BOOK -> new Book();
            case FIREWORK_ROCKET -> new Firework();
            case GOAT_HORN -> new Instrument();
            case BUNDLE -> new Bundle();
            case SHULKER_BOX, CHEST, BARREL -> new BlockStateHolder();
            default -> new BaseMeta();
        };
    }

    public static class Skull extends BaseMeta implements SkullMeta {
        @Override
        public PlayerProfile getPlayerProfile() {
            PlayerProfile profile = get("profile");
            return profile == null ? null : profile.clone();
        }

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            put("profile", profile == null ? null : profile.clone());
        }
    }

    public static class Armor extends BaseMeta implements ArmorMeta {
        @Override
        public boolean hasTrim() {
            return getTrim() != null;
        }

        @Override
        public ArmorTrim getTrim() {
            return get("trim");
        }

        @Override
        public void setTrim(ArmorTrim trim) {
            put("trim", trim);
        }
    }

    public static class LeatherArmor extends Armor implements LeatherArmorMeta {
        private static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

        @Override
        public Color getColor() {
            Color color = get("color");
            return color == null ? DEFAULT_LEATHER_COLOR : color;
        }

        @Override
        public void setColor(Color color) {
            put("color", color);
        }
    }

    public static class Potion extends BaseMeta implements PotionMeta {
        @Override
        public boolean hasColor() {
            return getColor() != null;
        }

        @Override
        public Color getColor() {
            return get("color");
        }

        @Override
        public void setColor(Color color) {
            put("color", color);
        }
    }

    public static class Book extends BaseMeta implements BookMeta {
        @Override
        public String getTitle() {
            return get("title");
        }

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            put("title", title);
            return true;
        }

        @Override
        public String getAuthor() {
            return get("author");
        }

        @Override
        public void setAuthor(String author) {
            put("author", author);
        }

        @Override
        public List<Component> pages() {
            List<Component> pages = get("pages");
            return pages == null ? new ArrayList<>() : new ArrayList<>(pages);
        }

        @Override
        public BookMeta pages(List<Component> pages) {
            put("pages", pages == null || pages.isEmpty() ? null : List.copyOf(pages));
            return this;
        }

        @Override
        public void setPages(List<String> pages) {
            pages(pages.stream().map(page -> (Component) LegacyComponentSerializer.legacySection().deserialize(page))
                    .toList());
        }
    }

    public static class Firework extends BaseMeta implements FireworkMeta {
        @Override
        public void addEffect(FireworkEffect effect) {
            List<FireworkEffect> effects = new ArrayList<>(getEffects());
            effects.add(java.util.Objects.requireNonNull(effect, "effect"));
            put("effects", List.copyOf(effects));
        }

        @Override
        public List<FireworkEffect> getEffects() {
            List<FireworkEffect> effects = get("effects");
            return effects == null ? List.of() : effects;
        }

        @Override
        public int getPower() {
            Integer power = get("power");
            return power == null ? 0 : power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power must be 0-255: " + power);
            put("power", power == 0 ? null : power);
        }
    }

    public static class Instrument extends BaseMeta implements MusicInstrumentMeta {
        @Override
        public MusicInstrument getInstrument() {
            return get("instrument");
        }

        @Override
        public void setInstrument(MusicInstrument instrument) {
            put("instrument", instrument);
        }
    }

    public static class Bundle extends BaseMeta implements BundleMeta {
        @Override
        public boolean hasItems() {
            return get("items") != null;
        }

        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> items = get("items");
            return items == null ? new ArrayList<>() : new ArrayList<>(items.stream().map(ItemStack::clone).toList());
        }

        @Override
        public void setItems(List<ItemStack> items) {
            put("items", items == null || items.isEmpty() ? null : items.stream().map(ItemStack::clone).toList());
        }
    }

    /** Holds the block state object as given (the state's own class decides equality). */
    public static class BlockStateHolder extends BaseMeta implements BlockStateMeta {
        @Override
        public boolean hasBlockState() {
            return get("blockState") != null;
        }

        /**
         * Gives null until a state is set, whereas Paper builds a default state for the item's
         * material when none was stored.
         */
        @Override
        public BlockState getBlockState() {
            return get("blockState");
        }

        /**
         * Any state, null included, is stored without checking it against the item's material,
         * while Paper rejects a null state or one that does not fit the material.
         */
        @Override
        public void setBlockState(BlockState blockState) {
            put("blockState", blockState);
        }
    }
}
