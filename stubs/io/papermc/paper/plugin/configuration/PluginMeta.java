// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
