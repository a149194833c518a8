package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.ThemeDock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Theme commands: /eq theme new, /eq theme edit and /eq theme list.
 */
public final class ThemeTools {

    private ThemeTools() {
    }

    /**
     * /eq theme new: writes a theme file into a resource pack named after the id,
     * enables the pack, applies the theme and opens it in the dock.
     * An existing theme file at that path is not overwritten.
     */
    public static int create(CommandSourceStack source, String id, String base) {
        // The id becomes a directory name, a resource path and an Identifier namespace, so it is
        // checked before any of them is built.
        if (!ScreenTools.ID.matcher(id).matches()) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.bad_id", id));
            return 0;
        }
        if (ScreenTools.RESERVED.contains(id)) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.reserved", id));
            return 0;
        }

        Map<String, String> palette = ThemePalettes.palette(base);
        if (palette.isEmpty()) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.bad_base", base, String.join(", ", ThemePalettes.bases())));
            return 0;
        }

        Minecraft mc = Minecraft.getInstance();
        Path pack = mc.getResourcePackDirectory().resolve(id);
        // Taken before anything is written, so a failure deletes the pack directory only when this
        // call created it.
        boolean fresh = !Files.exists(pack);
        // Namespace and path are both the id, matching assets/<id>/lss/themes/<id>.json below.
        String theme = id + ":" + id;

        try {
            Path mcmeta = ScreenTemplates.inside(pack, "pack.mcmeta");
            Path json = ScreenTemplates.inside(pack, "assets/" + id + "/lss/themes/" + id + ".json");

            // An existing pack.mcmeta is kept, so a pack that already exists keeps its own
            // metadata.
            if (!Files.exists(mcmeta)) {
                Files.createDirectories(pack);
                Files.write(mcmeta, ScreenTemplates.mcmeta(id + " quest theme"));
            }
            if (Files.exists(json)) {
                // Point at the file instead, and at the full id the edit command knows it by.
                source.sendFailure(Component.translatable("embersquesting.theme.new.exists", pack.relativize(json).toString().replace('\\', '/'), theme));
                return 0;
            }

            // Display name is the id, capitalised.
            String name = Character.toUpperCase(id.charAt(0)) + id.substring(1);
            Files.createDirectories(json.getParent());
            Files.writeString(json, ThemePalettes.json(new ThemePalettes.Palette(Identifier.fromNamespaceAndPath(id, id), name, base, palette, List.of(), "", json, null)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (fresh) ScreenTools.delete(pack);

            source.sendFailure(Component.translatable("embersquesting.theme.new.failed", id, String.valueOf(e.getMessage())));
            return 0;
        }

        PackRepository packs = mc.getResourcePackRepository();
        // The repository is rescanned first so a newly made pack directory is known before it is
        // added.
        packs.reload();
        // Read before addPack. If the pack was already selected, adding it changes no selection,
        // so resources are reloaded here to pick up the new file.
        boolean enabled = packs.getSelectedIds().contains("file/" + id);
        packs.addPack("file/" + id);
        mc.options.updateResourcePacks(packs);
        if (enabled) mc.reloadResourcePacks();

        // Make the new theme the active one.
        ClientSettings.set(ClientSettings.get().withTheme(theme));

        // Open the quest screen and the dock afterwards.
        ScreenTools.after(() -> {
            QuestScreen.open();
            ThemeDock.open(theme);
        });

        source.sendSuccess(() -> Component.translatable("embersquesting.theme.new.done", theme, base, id), false);
        return 1;
    }

    /**
     * /eq theme edit: applies the theme and opens it in the dock.
     *
     * <p>Only themes with a file can be edited; the message for one without
     * points at /eq theme new.
     */
    public static int edit(CommandSourceStack source, String id) {
        ThemePalettes.Palette theme = ThemePalettes.get(id);
        if (theme == null) {
            source.sendFailure(Component.translatable("embersquesting.theme.edit.unknown", id, String.join(", ", ThemePalettes.ids())));
            return 0;
        }
        // Only a theme backed by a file can be edited, so one without a file is sent to /eq theme
        // new.
        if (theme.file() == null) {
            source.sendFailure(Component.translatable("embersquesting.theme.edit.not_editable", id, "/eq theme new"));
            return 0;
        }

        // Settings are written only when the active theme actually changes.
        if (!ClientSettings.get().theme().equals(id)) ClientSettings.set(ClientSettings.get().withTheme(id));

        // Open the dock afterwards.
        ScreenTools.after(() -> ThemeDock.open(id));

        return 1;
    }

    /** /eq theme list: the themes this client knows, and where each came from. */
    public static int list(CommandSourceStack source) {
        List<String> ids = ThemePalettes.ids();
        if (ids.isEmpty()) {
            source.sendFailure(Component.translatable("embersquesting.theme.list.none"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("embersquesting.theme.list.header", ids.size()), false);

        for (String id : ids) {
            ThemePalettes.Palette theme = ThemePalettes.get(id);
            String pack = ThemePalettes.source(id);

            // Unqualified ids that do not come from a file pack are built in.
            Component from = id.indexOf(':') < 0 && (pack == null || !pack.startsWith("file/"))
                    ? Component.translatable("embersquesting.theme.list.built_in")
                    : Component.literal(String.valueOf(pack));

            source.sendSuccess(() -> Component.translatable("embersquesting.theme.list.line", id, ThemePalettes.displayName(id), theme.base(), from), false);
        }

        // The command result is the number of themes listed.
        return ids.size();
    }
}
