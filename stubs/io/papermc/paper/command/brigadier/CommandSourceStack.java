// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.command.brigadier;

public interface CommandSourceStack {
}
