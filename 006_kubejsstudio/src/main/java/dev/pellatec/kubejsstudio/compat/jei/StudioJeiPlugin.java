package dev.pellatec.kubejsstudio.compat.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

@JeiPlugin
public class StudioJeiPlugin implements IModPlugin {
    /**
     * Id that JEI uses to tell this plugin apart from others.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("kubejsstudio", "jei");
    // minimum JEI version for which the recipe edit buttons are registered
    private static final ArtifactVersion BUTTON_API = new DefaultArtifactVersion("19.27.0.335");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        if (buttonApiPresent()) EditButtons.register(registration);
    }

    private static boolean buttonApiPresent() {
        // Gives false when there is no JEI container; otherwise the mod's declared version must
        // compare at or above BUTTON_API.
        return ModList.get().getModContainerById("jei")
                .map(c -> c.getModInfo().getVersion().compareTo(BUTTON_API) >= 0)
                .orElse(false);
    }
}
