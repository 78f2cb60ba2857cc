// Stand-in for Mojang brigadier: a small working parser and dispatcher.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
