// Stand-in for the game's vector of three doubles: a point in the world.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    /** The length of the vector on the ground plane, leaving out its height. */
    public double horizontalDistance() {
        return Math.sqrt(x * x + z * z);
    }
}
