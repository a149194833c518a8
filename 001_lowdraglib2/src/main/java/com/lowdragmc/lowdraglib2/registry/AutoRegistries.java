/*
 * registerAll walks each mod's scan data and passes the classes that apply to this side to
 * register. register loads the class and skips it if it is development-only outside a development
 * setup. Otherwise it builds the class and files it, and registry finds or creates the target
 * registry under the root registry. A failure with one class is logged, and the walk goes on.
 */
package com.lowdragmc.lowdraglib2.registry;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/**
 * Registers the classes that carry {@link LDLRegister} or {@link LDLRegisterClient}: the loader's scan data names
 * them, and each is made through its no-argument constructor and put, as {@code group:name}, into the registry its
 * annotation names. Those registries hang under the root registry, made when first named.
 */
public final class AutoRegistries {
    /**
     * These are ASM type descriptors, compared with the scan data's annotation types without
     * loading any scanned class.
     */
    private static final Type REGISTER = Type.getType(LDLRegister.class);
    private static final Type REGISTER_CLIENT = Type.getType(LDLRegisterClient.class);

    private AutoRegistries() {
    }

    /** Registers every annotated class of the loaded mods; client-only ones only on the client. */
    public static void registerAll(Dist dist) {
        for (ModFileScanData scan : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
                // A client annotation passes only on the client, and any other annotation passes
                // only if it is LDLRegister. So a LDLRegisterClient class is skipped on a
                // dedicated server, and unrelated annotations are ignored.
                boolean client = annotation.annotationType().equals(REGISTER_CLIENT);
                if (client ? dist == Dist.CLIENT : annotation.annotationType().equals(REGISTER)) {
                    register(annotation.clazz().getClassName());
                }
            }
        }
    }

    private static void register(String className) {
        try {
            // Passing true for initialization runs the class's static initializers here, through
            // this class's loader.
            Class<?> type = Class.forName(className, true, AutoRegistries.class.getClassLoader());
            LDLRegister common = type.getAnnotation(LDLRegister.class);
            LDLRegisterClient client = type.getAnnotation(LDLRegisterClient.class);
            // When a class carries both annotations, the values from LDLRegister are used.
            String name = common != null ? common.name() : client.name();
            String group = common != null ? common.group() : client.group();
            String registry = common != null ? common.registry() : client.registry();
            RegistrationEnvironment environment = common != null ? common.environment() : client.environment();
            // This check comes before construction, so a development-only class is never built
            // outside a development setup.
            if (environment == RegistrationEnvironment.DEV_ONLY && !Platform.isDevEnv()) {
                return;
            }
            // The class needs a no-argument constructor that this class can access; otherwise the
            // reflective failure is logged below.
            Object value = type.getDeclaredConstructor().newInstance();
            // A registry name without a namespace parses into the minecraft namespace. group
            // becomes the namespace and name the path, so group ldlib2 and name foo give
            // ldlib2:foo.
            Registry.register(registry(Identifier.parse(registry)), Identifier.fromNamespaceAndPath(group, name), value);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LDLib2.LOGGER.error("Failed to register {}", className, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Registry<Object> registry(Identifier id) {
        Registry<?> existing = BuiltInRegistries.REGISTRY.getValue(id);
        if (existing != null) {
            return (Registry<Object>) existing;
        }
        // The first class that names a registry creates it, stable and empty, and registers it
        // under the root registry. Every later class naming the same id then finds it above.
        Registry<Object> created = new MappedRegistry<>(ResourceKey.createRegistryKey(id), Lifecycle.stable());
        Registry.register(BuiltInRegistries.REGISTRY, id, created);
        return created;
    }
}
