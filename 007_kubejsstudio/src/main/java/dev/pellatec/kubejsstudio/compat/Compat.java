/*
 * Calls ModList once in detect() and stores one loaded-or-not flag per optional mod ID in public
 * static fields for other code to read. Every flag stays false until detect() runs. GLFW_CURSORS
 * is set differently: it is true when ixeris is absent or its version is at least 4.6.4.
 */
package dev.pellatec.kubejsstudio.compat;

import net.minecraftforge.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Soft-dependency probe: records which optional mods are loaded.
 */
public final class Compat {

    /** Ixeris releases older than this are not treated as safe for GLFW cursor calls. */
    private static final ArtifactVersion IXERIS_CURSOR_FIX = new DefaultArtifactVersion("4.6.4");

    public static boolean KUBEJS;
    public static boolean CREATE;
    public static boolean JEI;
    public static boolean REI;
    public static boolean EMI;
    public static boolean FARMERSDELIGHT;
    public static boolean ARS_NOUVEAU;
    public static boolean THERMAL;
    public static boolean MEKANISM;
    public static boolean EMBERS_TEXT;
    /** Whether GLFW cursor calls (StudioCursor) are safe at runtime. */
    public static boolean GLFW_CURSORS;

    public static void detect() {
        ModList mods = ModList.get();
        KUBEJS = mods.isLoaded("kubejs");
        CREATE = mods.isLoaded("create");
        JEI = mods.isLoaded("jei");
        REI = mods.isLoaded("roughlyenoughitems");
        EMI = mods.isLoaded("emi");
        FARMERSDELIGHT = mods.isLoaded("farmersdelight");
        ARS_NOUVEAU = mods.isLoaded("ars_nouveau");
        THERMAL = mods.isLoaded("thermal");
        MEKANISM = mods.isLoaded("mekanism");
        EMBERS_TEXT = mods.isLoaded("emberstextapi");
        // StudioCursor.apply returns early while this is false, so the cursor never changes.
        GLFW_CURSORS = cursorsSafe();
    }

    private static boolean cursorsSafe() {
        return ModList.get().getModContainerById("ixeris")
                .map(container -> {
                    String raw = container.getModInfo().getVersion().toString();
                    int build = raw.indexOf('+');
                    // Build metadata after '+' is dropped before comparing, so "4.6.4+build"
                    // becomes "4.6.4". That equals the threshold, and compareTo returns 0, which
                    // passes.
                    String version = build < 0 ? raw : raw.substring(0, build);
                    return new DefaultArtifactVersion(version).compareTo(IXERIS_CURSOR_FIX) >= 0;
                })
                .orElse(true);
    }

    private Compat() {
    }
}
