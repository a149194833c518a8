package com.lowdragmc.lowdraglib2.registry;

/**
 * Where an annotated class is registered: always, or only in a development setup.
 */
public enum RegistrationEnvironment {
    ALWAYS,
    DEV_ONLY
}
