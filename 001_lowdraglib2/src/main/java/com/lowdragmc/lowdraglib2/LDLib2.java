package com.lowdragmc.lowdraglib2;
// PLACEHOLDER until branch ldl lands: ldl writes this class; at merge take ldl's version and drop this one.
public final class LDLib2 {
    public static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("ldlib2");
    public static net.minecraft.resources.Identifier id(String path) { return net.minecraft.resources.Identifier.fromNamespaceAndPath("ldlib2", path); }
}
