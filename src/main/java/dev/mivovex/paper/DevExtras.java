package dev.mivovex.paper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mivovex.paper.engine.PaperEditHost;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;

/**
 * Optional development surface, resolved by {@code ServiceLoader} and used only when present.
 */
public interface DevExtras {

  /** The enable finished; edits may be served from here on. */
  void started(PaperEditHost host);

  /** Offers the command tree to attach itself to. */
  void commands(LiteralArgumentBuilder<CommandSourceStack> root,
                Supplier<PaperEditHost> host);

  /** The plugin is disabling. */
  void disabling();

  /**
   * Empty when no provider is on the class path. With several providers, only the first one the
   * loader yields is used.
   */
  static Optional<DevExtras> find() {
    // The enabler's own loader, not the context one.
    return ServiceLoader.load(DevExtras.class, DevExtras.class.getClassLoader())
        .findFirst();
  }
}
