package com.lowdragmc.lowdraglib2;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's mod: its id, its logger, and its start on the loader.
 */
@Mod(LDLib2.MOD_ID)
public final class LDLib2 {
    public static final String MOD_ID = "ldlib2";
    public static final Logger LOGGER = LoggerFactory.getLogger("LDLib2");

    public LDLib2(IEventBus modBus, Dist dist) {
        CommonProxy.init(modBus, dist);
    }

    /** An id in the library's namespace, the one its registers use. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
