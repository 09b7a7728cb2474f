// Stand-in for the Paper API: title, author and pages of a written or writable book.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    String getTitle();

    /** False (and nothing set) when the title is longer than 32 characters. */
    boolean setTitle(String title);

    String getAuthor();

    void setAuthor(String author);

    List<Component> pages();

    BookMeta pages(List<Component> pages);

    /** Legacy-formatted (section sign) pages. */
    void setPages(List<String> pages);
}
