package dev.pellatec.embersquesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared constants of the mod: its id and its log. */
public final class Constants {
    /** The mod id, also the namespace of the mod's registry entries and translation keys. */
    public static final String MOD_ID = "embersquesting";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Constants() {
    }
}
