// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
