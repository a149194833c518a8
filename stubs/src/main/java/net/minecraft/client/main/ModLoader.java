// Stand-in for the mod loader: reads the mod list, scans the class folders and constructs the @Mod classes.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Unlike the real loader, this one reads mods.toml lines with a pattern instead of a TOML parser,
 * scans only classpath folders and never jars, and keeps mods in the order their mods.toml files
 * list them, followed by the extra ids, with no sorting by dependencies.
 */
final class ModLoader {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern TOML_ENTRY = Pattern.compile("^\\s*(modId|version|config)\\s*=\\s*\"([^\"]*)\"");
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";

    private final ClassLoader loader;
    private final List<ModContainer> containers = new ArrayList<>();
    /** The mixin configs the mods.toml files name in their {@code [[mixins]]} entries. */
    private final List<String> mixinConfigs = new ArrayList<>();

    ModLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Builds the mod list from every mods.toml on the classpath plus {@code extraIds}, scans the class
     * folders, and constructs each listed @Mod class. Returns the mod ids in load order.
     */
    List<String> load(Collection<String> extraIds) throws IOException {
        Map<String, String> versions = declaredMods();
        Mixins.load(loader, mixinConfigs);
        for (String id : extraIds) {
            versions.putIfAbsent(id, standInVersion(id));
        }
        List<ModFileScanData> scans = new ArrayList<>();
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        Set<Path> roots = classFolders();
        for (Path root : roots) {
            scans.add(scan(root, modClasses));
        }
        for (Map.Entry<String, String> e : versions.entrySet()) {
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            IModInfo info = IModInfo.of(e.getKey(), new DefaultArtifactVersion(e.getValue()));
            containers.add(new ModContainer(info, bus));
        }
        ModList.of(containers, scans, List.copyOf(roots));
        ModRecipeTypes.register(versions.keySet());
        for (ModContainer container : containers) {
            Class<?> modClass = modClasses.get(container.getModId());
            if (modClass != null) {
                construct(modClass, container);
            }
        }
        return containers.stream().map(ModContainer::getModId).toList();
    }

    /** Posts a mod-bus event to every mod's bus, as the loader does for registration and setup. */
    <T extends Event & IModBusEvent> T postModBus(T event) {
        for (ModContainer container : containers) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /** The mod ids and versions declared in every mods.toml on the classpath, in classpath order. */
    private Map<String, String> declaredMods() throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            String id = null;
            try (InputStream in = tomls.nextElement().openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    Matcher m = TOML_ENTRY.matcher(line);
                    if (!m.find()) {
                        continue;
                    }
                    // Any quoted config line counts as a mixin config, whatever table it sits in,
                    // where the real loader reads it only from a mixins table.
                    if (m.group(1).equals("config")) {
                        mixinConfigs.add(m.group(2));
                    } else if (m.group(1).equals("modId")) {
                        id = m.group(2);
                        mods.put(id, "0");
                    } else if (id != null && !m.group(2).startsWith("$")) {
                        mods.put(id, m.group(2));
                    }
                }
            }
        }
        return mods;
    }

    /** The version a stand-in mod declares in {@code META-INF/stand-ins/<id>.mods.toml}, else "0". */
    private String standInVersion(String id) throws IOException {
        try (InputStream in = loader.getResourceAsStream("META-INF/stand-ins/" + id + ".mods.toml")) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    Matcher m = TOML_ENTRY.matcher(line);
                    if (m.find() && m.group(1).equals("version")) {
                        return m.group(2);
                    }
                }
            }
        }
        return "0";
    }

    /** The classpath entries that are folders (the project's class output, where this class lies too), not jars. */
    private Set<Path> classFolders() {
        Set<Path> roots = new LinkedHashSet<>();
        List<URL> urls = new ArrayList<>();
        urls.add(ModLoader.class.getProtectionDomain().getCodeSource().getLocation());
        if (loader instanceof URLClassLoader ucl) {
            urls.addAll(List.of(ucl.getURLs()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        for (URL url : urls) {
            try {
                if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).toAbsolutePath().normalize());
                }
            } catch (URISyntaxException ignored) {
                // not a local path
            }
        }
        roots.removeIf(p -> !Files.isDirectory(p));
        return roots;
    }

    /** Lists the classes under {@code root} with their class annotations, and notes the @Mod ones by their mod id. */
    private ModFileScanData scan(Path root, Map<String, Class<?>> modClasses) throws IOException {
        ModFileScanData data = new ModFileScanData();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String rel = root.relativize(file).toString().replace(File.separatorChar, '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                if (name.endsWith("module-info") || name.endsWith("package-info")) {
                    continue;
                }
                data.addClass(name);
                boolean[] annotated = {false};
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        data.addAnnotation(descriptor, name);
                        annotated[0] |= descriptor.equals(MOD_DESCRIPTOR);
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (annotated[0]) {
                    Class<?> c = load(name);
                    Mod mod = c == null ? null : c.getAnnotation(Mod.class);
                    if (mod != null) {
                        modClasses.put(mod.value(), c);
                    }
                }
            }
        }
        return data;
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            // A @Mod class that fails to load is skipped silently here, with no loading error
            // reported.
            return null;
        }
    }

    /** Calls the constructor the mod class declares, passing its bus, the client dist and its container. */
    private static void construct(Class<?> modClass, ModContainer container) {
        Constructor<?> ctor = Stream.of(modClass.getDeclaredConstructors())
                .filter(c -> Stream.of(c.getParameterTypes()).allMatch(t -> t == IEventBus.class || t == Dist.class || t == ModContainer.class))
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException(modClass.getName() + " declares no constructor the loader can call"));
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (types[i] == Dist.class) {
                // Always the client dist, where the real loader passes the dist it is running on.
                args[i] = Dist.CLIENT;
            } else {
                args[i] = container;
            }
        }
        try {
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
    }
}
