/*
 * Records in public static flags which optional mods are loaded, using NeoForge's mod list at the
 * moment detect() runs. Every flag is false until detect() is called, and this class never calls
 * it itself. The cursor flag also checks the installed Ixeris version against 4.6.4.
 */
package dev.pellatec.kubejsstudio.compat;

import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Detects optional integrations once. */
public final class Compat {
    // first Ixeris version with which Studio's GLFW cursors are enabled
    private static final ArtifactVersion IXERIS_CURSOR_FIX = new DefaultArtifactVersion("4.6.4");

    /**
     * Each flag is true only if the mod id checked for it in detect() is in the mod list.
     */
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
    /** False on Ixeris installs older than 4.6.4. */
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
        // Stored like the other flags, so later reads reuse this result instead of checking the
        // version again.
        GLFW_CURSORS = cursorsSafe();
    }

    /** True without Ixeris, or with an Ixeris version of at least 4.6.4. */
    private static boolean cursorsSafe() {
        // With no Ixeris container the Optional is empty, and orElse gives true.
        return ModList.get().getModContainerById("ixeris").map(c -> {
            String raw = c.getModInfo().getVersion().toString();
            int build = raw.indexOf('+'); // drop build metadata
            // Example: "4.6.3+build5" becomes "4.6.3", which compares below 4.6.4, so cursors are
            // off; "4.6.4" compares equal and passes.
            String version = build < 0 ? raw : raw.substring(0, build);
            return new DefaultArtifactVersion(version).compareTo(IXERIS_CURSOR_FIX) >= 0;
        }).orElse(true);
    }

    private Compat() {}
}
