/*
 * Walks an effect's chain of hidden effects recursively and removes the first node the adapter
 * marks as owned, rebuilding only the nodes above it.
 */
package ft.keraune.funtalismans.effects;

/** Removes the first owned effect from an immutable nested-hidden-effect chain without assuming it is first. */
final class HiddenEffectChain {
    private HiddenEffectChain() {}

    static <N> Removal<N> removeFirst(N current, Adapter<N> adapter) {
        if (current == null) return new Removal<>(null, false);
        if (adapter.owns(current)) return new Removal<>(adapter.hidden(current), true);

        Removal<N> hiddenRemoval = removeFirst(adapter.hidden(current), adapter);
        // When nothing below is owned, the original node is returned so that no copies are made.
        if (!hiddenRemoval.removed()) return new Removal<>(current, false);
        return new Removal<>(adapter.copyWithHidden(current, hiddenRemoval.effect()), true);
    }

    interface Adapter<N> {
        boolean owns(N effect);
        N hidden(N effect);
        N copyWithHidden(N effect, N hiddenEffect);
    }

    record Removal<N>(N effect, boolean removed) {}
}
