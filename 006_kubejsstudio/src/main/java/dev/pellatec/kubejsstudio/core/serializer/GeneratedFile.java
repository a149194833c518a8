package dev.pellatec.kubejsstudio.core.serializer;

import dev.pellatec.kubejsstudio.core.op.Backend;

/** A backend-aware file relative to that backend's root. */
public record GeneratedFile(Backend backend, String path, String content) {
}
