package dev.pellatec.kubejsstudio;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/** The NeoForge host services {@code core} needs (mod list, config
 *  directory, class index, reload-command name), kept as a small facade. */
public final class Platform {

    /** The game's {@code config/} directory. */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** Every loaded mod id, sorted. */
    public static List<String> modIds() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to or reorder it.
        return ModList.get().getMods().stream().map(IModInfo::getModId).sorted().toList();
    }

    /** Every class name across all scanned mod files, sorted. */
    public static List<String> classNames() {
        List<String> out = new ArrayList<>();
        for (ModFileScanData data : ModList.get().getAllScanData()) {
            // Entries from every scanned file are kept as found; nothing here removes duplicates.
            for (ModFileScanData.ClassData c : data.getClasses()) out.add(c.clazz().getClassName());
        }
        Collections.sort(out);
        return out;
    }

    /** The KubeJS reload command for a script side. */
    public static String kubejsReloadCommand(String type) {
        // For example "server" gives "kubejs reload server-scripts". No leading slash is added.
        return "kubejs reload " + type + "-scripts";
    }

    private Platform() {}
}
