// Stand-in for Minecraft's pair.
package net.minecraft.util;

/**
 * Unlike the game's pair, this one has no setters.
 */
public class Tuple<A, B> {
    private A a;
    private B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
