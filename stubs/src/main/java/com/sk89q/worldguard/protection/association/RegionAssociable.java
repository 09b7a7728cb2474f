// Stand-in for WorldGuard: the subject a flag query is made for (membership is not modelled).
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
