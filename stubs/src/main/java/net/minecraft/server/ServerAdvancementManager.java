// Stand-in for Minecraft's loaded advancements of the server: read from the data packs' advancement folders.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    private static final String FOLDER = "advancement";

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    /** Reads every advancement file: its criteria's names and how it shows. */
    public void reload(ResourceManager resources) {
        advancements.clear();
        resources.listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only criterion names are kept; Minecraft also reads each trigger, the
                // requirements, rewards and parent.
                List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
                add(new AdvancementHolder(id, new Advancement(display(json.getAsJsonObject("display")), criteria)));
            } catch (IOException | RuntimeException e) {
                System.err.println("Couldn't parse advancement " + id + ": " + e);
            }
        });
    }

    private static Optional<DisplayInfo> display(@Nullable JsonObject display) {
        if (display == null) {
            return Optional.empty();
        }
        // Only the icon item, at count one, and the title are read, dropping Minecraft's
        // description, frame, background and flags; an unparsable title becomes empty where
        // Minecraft rejects the advancement.
        JsonElement icon = display.getAsJsonObject("icon").get("id");
        Component title = ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, display.get("title")).result()
                .orElse(Component.empty());
        return Optional.of(new DisplayInfo(new ItemStackTemplate(BuiltInRegistries.ITEM.getValue(Identifier.parse(icon.getAsString())), 1),
                title));
    }
}
