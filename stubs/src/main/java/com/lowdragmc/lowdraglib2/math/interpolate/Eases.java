// Stand-in for LDLib2's easing curves.
package com.lowdragmc.lowdraglib2.math.interpolate;

public enum Eases {
    QUAD_IN,
    QUAD_OUT
}
