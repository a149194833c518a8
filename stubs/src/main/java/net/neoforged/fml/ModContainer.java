// Stand-in for the loader's per-mod container: the mod's description and its mod event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jetbrains.annotations.Nullable;

public class ModContainer {

    private final IModInfo modInfo;
    @Nullable
    private final IEventBus eventBus;

    public ModContainer(IModInfo modInfo, @Nullable IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    @Nullable
    public IEventBus getEventBus() {
        return eventBus;
    }
}
