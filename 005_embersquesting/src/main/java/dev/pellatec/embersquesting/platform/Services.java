package dev.pellatec.embersquesting.platform;

import java.util.ServiceLoader;

/**
 * Holds the loader's implementations of the platform interfaces, found through
 * {@link ServiceLoader} the first time either is asked for.
 */
final class Services {
    static final PlatformHelper PLATFORM = load(PlatformHelper.class);
    static final NetworkHelper NETWORK = load(NetworkHelper.class);

    private Services() {
    }

    private static <T> T load(Class<T> type) {
        // The loader part lists its implementation in META-INF/services; a missing one is a
        // packaging fault, so it fails at once with the interface's name.
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
