// Stand-in for the loader's list of loaded mods and their scan data, filled by the start.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

public final class ModList {

    private static ModList instance = new ModList(List.of(), List.of());

    private final List<ModContainer> mods;
    private final List<ModFileScanData> scanData;

    private ModList(List<ModContainer> mods, List<ModFileScanData> scanData) {
        this.mods = List.copyOf(mods);
        this.scanData = List.copyOf(scanData);
    }

    public static ModList get() {
        return instance;
    }

    /** Sets the loaded mods; the start calls this once, before constructing any mod. */
    public static ModList of(List<ModContainer> mods, List<ModFileScanData> scanData) {
        instance = new ModList(mods, scanData);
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

    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }
}
