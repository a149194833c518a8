// Stand-in for Brigadier's message: text shown to a user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
