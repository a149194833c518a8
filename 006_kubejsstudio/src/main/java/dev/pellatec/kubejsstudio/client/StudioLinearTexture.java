package dev.pellatec.kubejsstudio.client;

/**
 * Duck interface implemented through a texture mixin to force linear filtering.
 */
public interface StudioLinearTexture {
    /**
     * The prefixed name keeps this from clashing with methods on the target texture class.
     */
    void kjs$forceLinear();
}
