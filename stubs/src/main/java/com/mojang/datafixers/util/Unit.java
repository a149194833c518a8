// Stand-in for DataFixerUpper's unit value: the one value of a type that carries nothing.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE
}
