// Stand-in for Minecraft's answer to whether a structure starts in a chunk: yes, no, or only known once the chunk is loaded.
package net.minecraft.world.level.levelgen.structure;

public enum StructureCheckResult {
    START_PRESENT,
    START_NOT_PRESENT,
    CHUNK_LOAD_NEEDED
}
