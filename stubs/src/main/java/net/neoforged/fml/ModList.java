// Stand-in for the loader's list of loaded mods and their scan data, filled by the start.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.neoforged.neoforgespi.locating.IModFile;

public final class ModList {

    private static ModList instance = new ModList(List.of(), List.of(), List.of());

    private final List<ModContainer> mods;
    private final List<ModFileScanData> scanData;
    /** The folders every mod's classes and resources are read from; the start builds all mods into the same ones. */
    private final List<Path> roots;

    private ModList(List<ModContainer> mods, List<ModFileScanData> scanData, List<Path> roots) {
        this.mods = List.copyOf(mods);
        this.scanData = List.copyOf(scanData);
        this.roots = List.copyOf(roots);
    }

    public static ModList get() {
        return instance;
    }

    /** Sets the loaded mods; the start calls this once, before constructing any mod. */
    public static ModList of(List<ModContainer> mods, List<ModFileScanData> scanData, List<Path> roots) {
        instance = new ModList(mods, scanData, roots);
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    /** The file of a listed mod: its declared version and the folders it is read from. */
    public IModFileInfo getModFileById(String modId) {
        ModContainer mod = getModContainerById(modId).orElseThrow(() -> new IllegalArgumentException("No mod " + modId));
        return new IModFileInfo(mod.getModInfo().getVersion().toString(), new IModFile(new JarContents(roots)));
    }

    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }
}
