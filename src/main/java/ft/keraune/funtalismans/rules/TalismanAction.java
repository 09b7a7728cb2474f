package ft.keraune.funtalismans.rules;

/**
 * Talisman action categories used for WorldGuard custom flag checks.
 */
public enum TalismanAction {
    USE,
    PASSIVE
}
