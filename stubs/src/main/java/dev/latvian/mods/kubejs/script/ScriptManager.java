// Stand-in for KubeJS's script manager: binds its scope's globals, loads a type's .js files (syntax only, through the Rhino stand-in) and filters classes.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.block.state.BlockStatePredicate;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupWrapper;
import dev.latvian.mods.kubejs.event.EventGroups;
import dev.latvian.mods.kubejs.fluid.FluidWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.AABBWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.BlockWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.ColorWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.DataMapWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.DirectionWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.EntitySelectorWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.IngredientWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.ItemWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.JavaWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.KMath;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.NBTWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.NativeEventWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.ParticleOptionsWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.RegistryWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.SizedIngredientWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.StringUtilsWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.TextIcons;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.TextWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.UUIDWrapper;
import dev.latvian.mods.kubejs.plugin.builtin.wrapper.UtilsWrapper;
import dev.latvian.mods.kubejs.util.FluidAmounts;
import dev.latvian.mods.kubejs.util.ID;
import dev.latvian.mods.kubejs.util.JsonIO;
import dev.latvian.mods.kubejs.util.JsonUtils;
import dev.latvian.mods.kubejs.util.MobEffectUtil;
import dev.latvian.mods.kubejs.util.NBTIOWrapper;
import dev.latvian.mods.kubejs.util.NotificationToastData;
import dev.latvian.mods.kubejs.util.RotationAxis;
import dev.latvian.mods.rhino.CompilerEnvirons;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.ContextFactory;
import dev.latvian.mods.rhino.NativeJavaClass;
import dev.latvian.mods.rhino.NativeJavaObject;
import dev.latvian.mods.rhino.Parser;
import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.ast.ErrorCollector;
import dev.latvian.mods.rhino.ast.ParseProblem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Only parses each script for syntax problems and never runs it, unlike KubeJS, which evaluates
 * every script it loads.
 */
public class ScriptManager {
    /** The built-in plugin's class bindings: the name a script uses, the class whose statics it reaches. */
    private static final Map<String, Class<?>> BINDINGS = bindings();

    public final ScriptType scriptType;
    public final ContextFactory contextFactory = new ContextFactory();
    /** The loaded script files, relative to the type's script folder, in load order. */
    public final List<String> scripts = new ArrayList<>();
    private final List<String> deniedClassPrefixes = new ArrayList<>();

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    /**
     * Binds the scope's globals, then reads every .js file under the type's script folder again; syntax problems go
     * to the type's console.
     */
    public void reload() {
        ConsoleJS console = scriptType.console();
        console.clear();
        scripts.clear();
        bindGlobals();
        Path root = scriptType.path();
        if (!Files.isDirectory(root)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Files load in plain path order here, unlike KubeJS, which also sorts scripts by a
            // priority header in each file.
            files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".js")).sorted().toList();
        } catch (IOException e) {
            console.error("Could not list " + root, e);
            return;
        }
        for (Path file : files) load(console, root, file);
    }

    private void load(ConsoleJS console, Path root, Path file) {
        String name = root.relativize(file).toString().replace('\\', '/');
        String source = scriptType.folder() + ":" + name;
        String text;
        try {
            text = Files.readString(file);
        } catch (IOException e) {
            console.error("Could not read " + source, e).withSourceLine(source, 0);
            return;
        }
        Context cx = contextFactory.enter();
        CompilerEnvirons environs = new CompilerEnvirons();
        environs.initFromContext(cx);
        ErrorCollector problems = new ErrorCollector();
        try {
            new Parser(cx, environs, problems).parse(text, source, 1);
        } catch (RuntimeException e) {
            // the collected problems below describe what stopped the parser
        }
        for (ParseProblem p : problems.getErrors()) {
            ConsoleLine line = p.getType() == ParseProblem.Type.Error ? console.error(p.getMessage()) : console.warn(p.getMessage());
            line.withSourceLine(source, lineOf(text, p.getFileOffset()));
        }
        scripts.add(name);
    }

    /** Binds into the top-level scope what a loaded script sees: the event groups, its console and the bindings. */
    private void bindGlobals() {
        Context cx = contextFactory.enter();
        Scriptable scope = cx.topLevelScope;
        for (EventGroup group : EventGroups.ALL.get().map().values()) {
            scope.put(cx, group.name, scope, new EventGroupWrapper(scriptType, group));
        }
        scope.put(cx, "console", scope, new NativeJavaObject(scriptType.console()));
        // Only this fixed list is bound, unlike KubeJS, which also binds what every installed
        // plugin registers.
        BINDINGS.forEach((name, type) -> scope.put(cx, name, scope, new NativeJavaClass(type)));
    }

    private static Map<String, Class<?>> bindings() {
        Map<String, Class<?>> map = new LinkedHashMap<>();
        map.put("Item", ItemWrapper.class);
        map.put("Block", BlockWrapper.class);
        map.put("Ingredient", IngredientWrapper.class);
        map.put("SizedIngredient", SizedIngredientWrapper.class);
        map.put("Fluid", FluidWrapper.class);
        map.put("Text", TextWrapper.class);
        map.put("Component", TextWrapper.class);
        map.put("Utils", UtilsWrapper.class);
        map.put("NBT", NBTWrapper.class);
        map.put("NBTIO", NBTIOWrapper.class);
        map.put("JsonIO", JsonIO.class);
        map.put("JsonUtils", JsonUtils.class);
        map.put("Registry", RegistryWrapper.class);
        map.put("Platform", PlatformWrapper.class);
        map.put("KMath", KMath.class);
        map.put("StringUtils", StringUtilsWrapper.class);
        map.put("Java", JavaWrapper.class);
        map.put("Direction", DirectionWrapper.class);
        map.put("Facing", DirectionWrapper.class);
        map.put("AABB", AABBWrapper.class);
        map.put("Color", ColorWrapper.class);
        map.put("UUID", UUIDWrapper.class);
        map.put("EntitySelector", EntitySelectorWrapper.class);
        map.put("ParticleOptions", ParticleOptionsWrapper.class);
        map.put("DataMap", DataMapWrapper.class);
        map.put("NativeEvents", NativeEventWrapper.class);
        map.put("TextIcons", TextIcons.class);
        map.put("BlockStatePredicate", BlockStatePredicate.class);
        map.put("ID", ID.class);
        map.put("FluidAmounts", FluidAmounts.class);
        map.put("Notification", NotificationToastData.class);
        map.put("RotationAxis", RotationAxis.class);
        map.put("MobEffectUtil", MobEffectUtil.class);
        map.put("JavaMath", Math.class);
        map.put("Duration", Duration.class);
        map.put("Blocks", Blocks.class);
        map.put("Items", Items.class);
        map.put("BlockPos", BlockPos.class);
        map.put("Vec3i", Vec3i.class);
        return map;
    }

    /** One-based line of a character offset. */
    private static int lineOf(String text, int offset) {
        int line = 1;
        for (int i = 0; i < Math.min(offset, text.length()); i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return line;
    }

    /**
     * No prefix is ever added to deniedClassPrefixes here, so every class is allowed, unlike
     * KubeJS, whose class filter denies some classes to scripts.
     */
    public boolean isClassAllowed(String name) {
        for (String prefix : deniedClassPrefixes) {
            if (name.startsWith(prefix)) return false;
        }
        return true;
    }
}
