// Stand-in for NeoForge's connection type: whether the other side runs NeoForge.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE
}
