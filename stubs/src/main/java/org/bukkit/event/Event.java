// Stand-in for the Paper API: base of all events; the stand-in server dispatches them by reflection over @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
}
