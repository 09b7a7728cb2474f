// Stand-in for the Paper API: the instrument of a goat horn.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public interface MusicInstrumentMeta extends ItemMeta {
    MusicInstrument getInstrument();

    void setInstrument(MusicInstrument instrument);
}
