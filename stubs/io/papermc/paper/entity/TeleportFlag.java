// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.entity;

public interface TeleportFlag {
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS
    }
}
