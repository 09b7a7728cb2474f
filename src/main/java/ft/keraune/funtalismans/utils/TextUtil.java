package ft.keraune.funtalismans.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns &-codes and hex colours into legacy section-sign text. */
public final class TextUtil {
    private static final Pattern HEX = Pattern.compile("&?#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern STRIP = Pattern.compile("(?i)[&\u00a7]#[0-9a-f]{6}|[&\u00a7][0-9a-fk-orx]");

    private TextUtil() {
    }

    /** &#RRGGBB / #RRGGBB become §x§R§R§G§G§B§B and &c codes become §c; null gives "". */
    public static String color(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder legacy = new StringBuilder("\u00a7x");
            for (char c : hex.group(1).toLowerCase(Locale.ROOT).toCharArray()) {
                legacy.append('\u00a7').append(c);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(legacy.toString()));
        }
        hex.appendTail(out);
        return CODE.matcher(out).replaceAll(match -> "\u00a7" + Character.toLowerCase(match.group(1).charAt(0)));
    }

    /** Removes § and & colour/format codes (hex ones included); null gives "". */
    public static String stripColor(String text) {
        return text == null ? "" : STRIP.matcher(text).replaceAll("");
    }
}
