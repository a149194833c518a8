package dev.pellatec.kubejsstudio.client.intel;

import com.mojang.logging.LogUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Builds a {@link SymbolIndex} from the <em>running</em> client by reflecting
 * over KubeJS's own runtime registries — the same objects KubeJS exports to
 * scripts. All KubeJS references are reflective, so this returns an empty
 * index if KubeJS isn't loaded.
 */
public final class Harvester {

    /**
     * The holder class defers creating the logger until the first warning is logged.
     */
    private static final class LogHolder {
        static final Logger LOG = LogUtils.getLogger();
    }

    /** Annotation FQNs as strings so we can tolerate them being absent. */
    private static final String INFO = "dev.latvian.mods.kubejs.typings.Info";
    /**
     * These are matched by name in ann(), so the annotations need not be on the compile classpath.
     */
    private static final String HIDE = "dev.latvian.mods.rhino.util.HideFromJS";
    private static final String REMAP = "dev.latvian.mods.rhino.util.RemapForJS";
    private static final String RETURNS_SELF = "dev.latvian.mods.rhino.util.ReturnsSelf";

    /**
     * Curated fallback globals, mapping the in-script name to a type FQN we
     * can index for members. Event groups are discovered separately from
     * {@code EventGroups.ALL}.
     */
    private static final String[][] GLOBALS = {
            {"console", "dev.latvian.mods.kubejs.script.ConsoleJS"},
            {"Item", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.ItemWrapper"},
            {"Block", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.BlockWrapper"},
            {"Ingredient", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.IngredientWrapper"},
            {"SizedIngredient", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.SizedIngredientWrapper"},
            {"Fluid", "dev.latvian.mods.kubejs.fluid.FluidWrapper"},
            {"Text", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.TextWrapper"},
            {"Component", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.TextWrapper"},
            {"Utils", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.UtilsWrapper"},
            {"NBT", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.NBTWrapper"},
            {"NBTIO", "dev.latvian.mods.kubejs.util.NBTIOWrapper"},
            {"JsonIO", "dev.latvian.mods.kubejs.util.JsonIO"},
            {"JsonUtils", "dev.latvian.mods.kubejs.util.JsonUtils"},
            {"Registry", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.RegistryWrapper"},
            {"Platform", "dev.latvian.mods.kubejs.script.PlatformWrapper"},
            {"KMath", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.KMath"},
            {"StringUtils", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.StringUtilsWrapper"},
            {"Java", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.JavaWrapper"},
            {"Direction", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.DirectionWrapper"},
            {"Facing", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.DirectionWrapper"},
            {"AABB", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.AABBWrapper"},
            {"Color", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.ColorWrapper"},
            {"UUID", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.UUIDWrapper"},
            {"EntitySelector", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.EntitySelectorWrapper"},
            {"ParticleOptions", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.ParticleOptionsWrapper"},
            {"DataMap", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.DataMapWrapper"},
            {"NativeEvents", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.NativeEventWrapper"},
            {"TextIcons", "dev.latvian.mods.kubejs.plugin.builtin.wrapper.TextIcons"},
            {"BlockStatePredicate", "dev.latvian.mods.kubejs.block.state.BlockStatePredicate"},
            {"ID", "dev.latvian.mods.kubejs.util.ID"},
            {"FluidAmounts", "dev.latvian.mods.kubejs.util.FluidAmounts"},
            {"Notification", "dev.latvian.mods.kubejs.util.NotificationToastData"},
            {"RotationAxis", "dev.latvian.mods.kubejs.util.RotationAxis"},
            {"MobEffectUtil", "dev.latvian.mods.kubejs.util.MobEffectUtil"},
            {"JavaMath", "java.lang.Math"},
            {"Duration", "java.time.Duration"},
            {"Blocks", "net.minecraft.world.level.block.Blocks"},
            {"Items", "net.minecraft.world.item.Items"},
            {"Stats", "net.minecraft.stats.Stats"},
            {"BlockPos", "net.minecraft.core.BlockPos"},
            {"Vec3d", "net.minecraft.world.phys.Vec3"},
            {"Vec3i", "net.minecraft.core.Vec3i"},
            {"DamageSource", "net.minecraft.world.damagesource.DamageSource"},
            {"SoundType", "net.minecraft.world.level.block.SoundType"},
            {"BlockProperties", "net.minecraft.world.level.block.state.properties.BlockStateProperties"},
    };

    /** Whether KubeJS is on the classpath — pure-Java users get an empty index. */
    public static boolean present() {
        try {
            // Catching Throwable also covers linkage errors raised while loading or initializing
            // the class, not only its absence.
            Class.forName("dev.latvian.mods.kubejs.event.EventGroups");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Harvest a fresh index. */
    public static SymbolIndex harvest() {
        if (!present()) return SymbolIndex.empty();
        SymbolIndex idx = new SymbolIndex();
        Map<String, String> globals = new LinkedHashMap<>();
        Map<String, String> events = new LinkedHashMap<>();
        Map<String, String> eventMeta = new LinkedHashMap<>();
        try {
            // Events run first so group names are in globals before the scope walk. That walk
            // skips names already present, so a group name is never rebound to a scope value.
            harvestEvents(globals, events, eventMeta, idx);
        } catch (Throwable t) {
            LogHolder.LOG.warn("KubeJS events harvest failed", t);
        }
        boolean scoped = false;
        try {
            // Pull the exact global set out of a live ScriptableObject scope so
            // anything we haven't enumerated still shows up with real members.
            scoped = harvestScopes(globals, idx);
        } catch (Throwable t) {
            LogHolder.LOG.warn("KubeJS scope harvest failed", t);
        }
        if (!scoped) {
            // No live scope yet — fall back to the curated list.
            // bindingsComplete stays false in that case.
            harvestGlobals(globals, idx);
        }
        idx.globals = globals;
        idx.events = events;
        idx.eventMeta = eventMeta;
        // This is true only when a live scope bound at least one name.
        idx.bindingsComplete = scoped;
        try {
            // A missing or unreadable VERSION leaves kubejsBuild untouched.
            Object version = Class.forName("dev.latvian.mods.kubejs.KubeJS").getField("VERSION").get(null);
            idx.kubejsBuild = String.valueOf(version);
        } catch (Throwable ignored) {
        }
        return idx;
    }

    /**
     * Walk each scope's real global object (the exact names a script can
     * touch) and bind every global to its type, so {@code Item.} gains the
     * real {@code ItemWrapper} members. Returns whether any were bound — false
     * means no live scope is up yet, so we fall back to the curated list.
     */
    private static boolean harvestScopes(Map<String, String> globals, SymbolIndex idx) {
        boolean any = false;
        // Earlier scopes win on a name collision: startup, then server, then client.
        Object startup = null, client = null;
        // Both lookups share one try, so a failure on the startup lookup leaves client null as
        // well.
        try {
            Class<?> kubejs = Class.forName("dev.latvian.mods.kubejs.KubeJS");
            startup = kubejs.getMethod("getStartupScriptManager").invoke(null);
            client = kubejs.getMethod("getClientScriptManager").invoke(null);
        } catch (Throwable ignored) {
        }
        Object server = null;
        try {
            Class<?> ssm = Class.forName("dev.latvian.mods.kubejs.server.ServerScriptManager");
            Field f = ssm.getDeclaredField("staticInstance");
            // The field is read as a declared field, so setAccessible is needed if it isn't
            // public.
            f.setAccessible(true);
            server = f.get(null);
        } catch (Throwable ignored) {
        }
        // Order matters because harvestScope skips names already in globals. A name seen in
        // startup keeps that binding over server and client. A null manager contributes nothing,
        // and a failing scope does not stop the others.
        for (Object manager : new Object[]{startup, server, client}) {
            try {
                any |= harvestScope(manager, globals, idx);
            } catch (Throwable ignored) {
            }
        }
        return any;
    }

    private static boolean harvestScope(Object manager, Map<String, String> globals, SymbolIndex idx) throws Exception {
        if (manager == null) return false;
        Object factory = manager.getClass().getField("contextFactory").get(manager);
        Object cx = factory.getClass().getMethod("enter").invoke(factory);
        Object scope = cx.getClass().getField("topLevelScope").get(cx);
        Class<?> cxCls = Class.forName("dev.latvian.mods.rhino.Context");
        Class<?> scCls = Class.forName("dev.latvian.mods.rhino.Scriptable");
        Object[] ids = (Object[]) scope.getClass().getMethod("getIds", cxCls).invoke(scope, cx);
        Method get = scope.getClass().getMethod("get", cxCls, String.class, scCls);
        boolean any = false;
        for (Object o : ids) {
            // Non-String ids are not bindable names, and names already bound earlier keep their
            // first binding.
            if (!(o instanceof String name) || globals.containsKey(name)) continue;
            try {
                Object value = get.invoke(scope, cx, name, scope);
                if (value == null) continue;
                // NativeJavaObject wraps a Java value; unwrap it so we can
                // resolve its class.
                if (value.getClass().getName().equals("dev.latvian.mods.rhino.NativeJavaObject")) {
                    // unwrap can itself yield null, which is skipped like a null value.
                    value = value.getClass().getMethod("unwrap").invoke(value);
                    if (value == null) continue;
                }
                // Event groups are indexed separately from EventGroups.ALL.
                String vc = value.getClass().getName();
                if (vc.endsWith("EventGroupWrapper")) continue;
                Class<?> cls;
                // The wrapper is matched by class name so the wrapped Class, not the wrapper, is
                // indexed, statics included.
                if (vc.equals("dev.latvian.mods.rhino.NativeJavaClass")) {
                    cls = (Class<?>) value.getClass().getMethod("getClassObject").invoke(value);
                } else if (value instanceof Class<?> c) {
                    cls = c;
                } else if (vc.startsWith("dev.latvian.mods.rhino.")) {
                    // A JS function/prototype/namespace. Type it as a Function
                    // rather than leaking the raw Rhino class name.
                    globals.put(name, "Function");
                    any = true;
                    continue;
                } else {
                    cls = value.getClass();
                }
                globals.put(name, cls.getSimpleName());
                indexClass(cls, idx, true);
                any = true;
            } catch (Throwable ignored) {
            }
        }
        return any;
    }

    // ---- events ----------------------------------------------------------

    private static void harvestEvents(Map<String, String> globals, Map<String, String> events,
                                      Map<String, String> eventMeta, SymbolIndex idx) throws Exception {
        Class<?> groupsCls = Class.forName("dev.latvian.mods.kubejs.event.EventGroups");
        Object lazy = groupsCls.getField("ALL").get(null);
        Object all = lazy.getClass().getMethod("get").invoke(lazy);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) all.getClass().getMethod("map").invoke(all);

        Object[] scriptTypes = scriptTypes();
        for (var e : map.entrySet()) {
            Object group = e.getValue();
            String groupName = (String) group.getClass().getField("name").get(group);
            @SuppressWarnings("unchecked")
            Map<String, Object> handlers = (Map<String, Object>) group.getClass().getMethod("getHandlers").invoke(group);

            List<SymbolIndex.Member> groupMembers = new ArrayList<>();
            for (var h : handlers.entrySet()) {
                try {
                    Object handler = h.getValue();
                    String hName = (String) handler.getClass().getField("name").get(handler);
                    Object sup = handler.getClass().getField("eventType").get(handler);
                    @SuppressWarnings("unchecked")
                    Class<?> evt = ((Supplier<Class<?>>) sup).get();
                    events.put(groupName + "." + hName, evt.getSimpleName());
                    indexClass(evt, idx, true);
                    // Sides + target decide how the handler is wrapped.
                    String sides = sidesOf(handler, scriptTypes);
                    String target = targetOf(handler);
                    // The value is "sides|target", e.g. "startup+server|optional", or "client|"
                    // when the handler has no target.
                    eventMeta.put(groupName + "." + hName, sides + "|" + target);
                    // Model the handler as a method with params (target?, handler);
                    // the target is optional unless the handler requires it.
                    List<SymbolIndex.Param> params = new ArrayList<>();
                    if (!target.isEmpty()) {
                        // A required target shows as "target" and an optional one as "target?".
                        params.add(new SymbolIndex.Param(target.equals("required") ? "target" : "target?", "String"));
                    }
                    params.add(new SymbolIndex.Param("handler", "(event: " + evt.getSimpleName() + ") => void"));
                    groupMembers.add(new SymbolIndex.Member(hName, SymbolIndex.Kind.METHOD, params, "void", ""));
                } catch (Throwable ignored) {
                }
            }
            // A group with no readable handlers gets neither a type nor a global.
            if (!groupMembers.isEmpty()) {
                // Expose the event group as a typed object of its handlers.
                groupMembers.sort(Comparator.comparing(SymbolIndex.Member::name));
                // put overwrites any type already registered under the group name.
                idx.types.put(groupName, new SymbolIndex.Type(groupName, "KubeJS event group", groupMembers));
                globals.put(groupName, groupName);
            }
        }
    }

    /** {@code ScriptType.STARTUP, .SERVER, .CLIENT} — the identity set the predicates test against. */
    private static Object[] scriptTypes() {
        try {
            Class<?> st = Class.forName("dev.latvian.mods.kubejs.script.ScriptType");
            // The order must match the names array in sidesOf. If any field is missing, the array
            // is empty and every handler's sides become "".
            return new Object[]{st.getField("STARTUP").get(null), st.getField("SERVER").get(null), st.getField("CLIENT").get(null)};
        } catch (Throwable t) {
            return new Object[0];
        }
    }

    /** Which script sides a handler is registered on, e.g. {@code client} or {@code startup+server}. */
    private static String sidesOf(Object handler, Object[] scriptTypes) {
        try {
            Object pred = handler.getClass().getField("scriptTypePredicate").get(handler);
            @SuppressWarnings("unchecked")
            Predicate<Object> test = (Predicate<Object>) pred;
            String[] names = {"startup", "server", "client"};
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < scriptTypes.length; i++) {
                if (test.test(scriptTypes[i])) {
                    if (b.length() > 0) b.append("+");
                    b.append(names[i]);
                }
            }
            return b.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** {@code required}/{@code optional} when the handler targets a name, else "". */
    private static String targetOf(Object handler) {
        try {
            Object target = handler.getClass().getField("target").get(handler);
            if (target == null) return "";
            // targetRequired is read only when a target exists. Any reflection failure yields "",
            // the same as no target.
            boolean required = handler.getClass().getField("targetRequired").getBoolean(handler);
            return required ? "required" : "optional";
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- globals fallback (no live scope yet) ----------------------------

    private static void harvestGlobals(Map<String, String> globals, SymbolIndex idx) {
        for (String[] g : GLOBALS) {
            try {
                Class<?> c = Class.forName(g[1]);
                // Names already bound by event groups are not overwritten.
                if (!globals.containsKey(g[0])) {
                    globals.put(g[0], c.getSimpleName());
                    indexClass(c, idx, true);
                }
            } catch (Throwable t) {
                // class absent — skip
            }
        }
        // KubeJS bindings beyond the event groups & wrappers above.
        globals.putIfAbsent("global", "Map");
        globals.putIfAbsent("SECOND", "long");
        globals.putIfAbsent("MINUTE", "long");
        globals.putIfAbsent("HOUR", "long");
    }

    // ---- reflection core -------------------------------------------------

    /**
     * Index a class's public members into a {@link SymbolIndex.Type} keyed by
     * its simple name, and register it. Returns the already registered type
     * if there is one.
     */
    public static SymbolIndex.Type indexClass(Class<?> c, SymbolIndex idx, boolean statics) {
        String name = c.getSimpleName();
        // Anonymous classes have an empty simple name and cannot be keyed, so callers may get
        // null.
        if (name.isEmpty()) return null;
        SymbolIndex.Type existing = idx.types.get(name);
        // Types are cached by simple name only, and the statics flag is not part of the key.
        // Whichever call indexes a name first decides its members, and a different class with the
        // same simple name gets that earlier type back.
        if (existing != null) return existing;
        idx.classNames.putIfAbsent(name, c.getName()); // resolve() for generics/casts

        List<SymbolIndex.Member> members = new ArrayList<>();
        Set<String> taken = new HashSet<>();

        // @ReturnsSelf is looked up through superclasses and their interfaces.
        boolean returnsSelf = annotatedInHierarchy(c, RETURNS_SELF);

        List<SymbolIndex.Member> methods = new ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.getDeclaringClass() == Object.class) continue;
            if (Modifier.isStatic(m.getModifiers()) && !statics) continue;
            if (m.isSynthetic() || m.isBridge()) continue;
            // Compiler-generated lambda and accessor methods are not script API.
            if (m.getName().startsWith("lambda$") || m.getName().startsWith("access$")) continue;
            if (hasAnn(m, HIDE)) continue;
            String mName = remapName(m);
            if (mName == null) continue;
            List<SymbolIndex.Param> params = paramsOf(m, idx);
            note(idx, m.getReturnType());
            // Return this type so call chains type through:
            //  - a return of the declaring superclass itself
            //  - @ReturnsSelf chainers returning a supertype of this class
            // Other returns stay literal.
            Class<?> ret = m.getReturnType();
            Class<?> decl = m.getDeclaringClass();
            // Example: Sub extends Base and Base.copy() returns Base, so on Sub it is typed as
            // Sub. With @ReturnsSelf on Sub or a supertype, a method returning an interface Sub
            // implements is also typed as Sub. Returns of c itself already carry its name, and
            // Object returns stay literal.
            boolean selfReturn = ret != c && ret != Object.class
                    && ((ret == decl && decl != c) || (returnsSelf && ret.isAssignableFrom(c)));
            String[] docs = paramDocs(m, params);
            methods.add(new SymbolIndex.Member(mName, SymbolIndex.Kind.METHOD,
                    params, selfReturn ? name : ret.getSimpleName(),
                    docs == null ? infoDoc(m) : docs[0], m.isVarArgs(),
                    m.isAnnotationPresent(Deprecated.class)));
            // Method names are reserved first, so a field or derived property with the same name
            // is dropped. Overloads are all kept as separate entries.
            taken.add(mName);
        }
        members.addAll(methods);

        // Public fields (kjs$-prefixed are first-class too).
        for (Field f : c.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !statics) continue;
            if (f.getName().indexOf('$') >= 0 && !f.getName().startsWith("kjs$")) continue;
            if (hasAnn(f, HIDE)) continue;
            String fName = f.getName().startsWith("kjs$") ? f.getName().substring(4) : f.getName();
            if (taken.contains(fName)) continue;
            members.add(new SymbolIndex.Member(fName, SymbolIndex.Kind.FIELD, List.of(),
                    f.getType().getSimpleName(), infoDoc(f), false, f.isAnnotationPresent(Deprecated.class)));
            taken.add(fName);
            note(idx, f.getType());
        }

        // One-way getter surface: getX()/isX() -> property x: T.
        for (SymbolIndex.Member m : methods) {
            String prop = getterProp(m);
            // taken.add fails for a used name. Getters run before setters, so a get/set pair
            // yields one entry typed by the getter's return.
            if (prop != null && taken.add(prop)) {
                members.add(new SymbolIndex.Member(prop, SymbolIndex.Kind.GETTER, List.of(), m.returnType(), m.doc()));
            }
        }
        // setX(v) -> property x: T.
        for (SymbolIndex.Member m : methods) {
            String prop = setterProp(m);
            // A setter-only property is still a GETTER entry, typed by its single parameter.
            // get(0) holds because setterProp requires exactly one param.
            if (prop != null && taken.add(prop)) {
                members.add(new SymbolIndex.Member(prop, SymbolIndex.Kind.GETTER, List.of(),
                        m.params().get(0).type(), m.doc()));
            }
        }

        members.sort(Comparator.comparing(SymbolIndex.Member::name));
        SymbolIndex.Type t = new SymbolIndex.Type(name, infoDoc(c), members, c.getName());
        idx.types.put(name, t);
        return t;
    }

    private static void note(SymbolIndex idx, Class<?> c) {
        // The first fully qualified name seen for a simple name wins.
        if (indexable(c)) idx.classNames.putIfAbsent(c.getSimpleName(), c.getName());
    }

    private static boolean annotatedInHierarchy(Class<?> c, String fqn) {
        // This walks superclasses and the interfaces each directly implements. Interfaces extended
        // by those interfaces are not checked.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            if (hasAnn(k, fqn)) return true;
            for (Class<?> i : k.getInterfaces()) if (hasAnn(i, fqn)) return true;
        }
        return false;
    }

    /**
     * Pull per-parameter names (and descriptions) from {@code @Info(params=…)},
     * and append each param description to the method's hover doc. Mutates
     * {@code params} names in place; returns the new doc, or {@code null} if the
     * method carries no {@code @Info} params or they can't be read.
     */
    private static String[] paramDocs(Method m, List<SymbolIndex.Param> params) {
        Annotation info = ann(m, INFO);
        if (info == null) return null;
        try {
            Object[] ps = (Object[]) info.annotationType().getMethod("params").invoke(info);
            if (ps.length == 0) return null;
            StringBuilder doc = new StringBuilder(infoDoc(m));
            for (int i = 0; i < ps.length && i < params.size(); i++) {
                String pn = (String) ps[i].getClass().getMethod("name").invoke(ps[i]);
                String pv = (String) ps[i].getClass().getMethod("value").invoke(ps[i]);
                // Only positional "argN" names are replaced. The params.size() bound covers
                // methods whose Context or TypeInfo params were dropped by paramsOf, leaving fewer
                // entries than @Info lists.
                if (pn != null && !pn.isEmpty() && params.get(i).name().startsWith("arg")) {
                    params.set(i, new SymbolIndex.Param(pn, params.get(i).type()));
                }
                if (pv != null && !pv.isEmpty()) {
                    // Example: base doc "Adds a recipe" with param a = "the id" gives "Adds a
                    // recipe\na: the id". With an empty base doc, the first line has no leading
                    // newline.
                    doc.append(doc.length() > 0 ? "\n" : "").append(pn).append(": ").append(pv);
                }
            }
            return new String[]{doc.toString()};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Static-only view of a class (static methods, static fields and static
     * nested classes), named by its real simple name. The type is built fresh
     * and not registered in the index.
     */
    public static SymbolIndex.Type staticView(String fqn, SymbolIndex idx) {
        Class<?> c;
        try {
            // initialize=false loads the class without running its static initializers. resolve
            // loads the same way.
            c = Class.forName(fqn, false, Harvester.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
        List<SymbolIndex.Member> members = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        for (Method m : c.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.isSynthetic() || m.isBridge()) continue;
            if (hasAnn(m, HIDE)) continue;
            String mName = remapName(m);
            if (mName == null) continue;
            List<SymbolIndex.Param> params = paramsOf(m, idx);
            note(idx, m.getReturnType());
            String[] docs = paramDocs(m, params);
            members.add(new SymbolIndex.Member(mName, SymbolIndex.Kind.METHOD, params,
                    m.getReturnType().getSimpleName(), docs == null ? infoDoc(m) : docs[0],
                    m.isVarArgs(), m.isAnnotationPresent(Deprecated.class)));
            taken.add(mName);
        }
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getName().indexOf('$') >= 0) continue;
            // Static field names are not kjs$-stripped here, and a method with the same name wins.
            if (hasAnn(f, HIDE) || !taken.add(f.getName())) continue;
            members.add(new SymbolIndex.Member(f.getName(), SymbolIndex.Kind.FIELD, List.of(),
                    f.getType().getSimpleName(), infoDoc(f), false, f.isAnnotationPresent(Deprecated.class)));
            note(idx, f.getType());
        }
        // Static nested classes/interfaces are reachable as members; their type
        // is tagged "Class:" plus the nested class's FQN.
        for (Class<?> n : c.getClasses()) {
            // Member interfaces are implicitly static, so nested interfaces are included, but
            // inner non-static classes are not.
            if (Modifier.isStatic(n.getModifiers()) && taken.add(n.getSimpleName())) {
                members.add(new SymbolIndex.Member(n.getSimpleName(), SymbolIndex.Kind.FIELD, List.of(),
                        "Class:" + n.getName(), infoDoc(n)));
            }
        }
        members.sort(Comparator.comparing(SymbolIndex.Member::name));
        return new SymbolIndex.Type(c.getSimpleName(), infoDoc(c), members, c.getName());
    }

    /**
     * Resolve a short type name to its full {@link SymbolIndex.Type} on demand
     * (e.g. a parameter type that no global binds). Only names already recorded
     * in the class-name index resolve.
     */
    public static SymbolIndex.Type resolve(String name, SymbolIndex idx) {
        String fqn = idx.classNames.get(name);
        if (fqn == null) return null;
        try {
            // Indexed without statics. If the name was already indexed, for example as a global
            // with statics, that cached type is returned unchanged.
            return indexClass(Class.forName(fqn, false, Harvester.class.getClassLoader()), idx, false);
        } catch (Throwable t) {
            return null;
        }
    }

    /** setX(v) -> x, requiring exactly one param and a name of the form set[A-Z]... */
    private static String setterProp(SymbolIndex.Member m) {
        String n = m.name();
        if (m.params().size() != 1) return null;
        // Example: setMaxStack gives maxStack, while "setup" and plain "set" are rejected.
        if (n.length() > 3 && n.startsWith("set") && Character.isUpperCase(n.charAt(3))) return decap(n.substring(3));
        return null;
    }

    private static String remapName(Method m) {
        String name = m.getName();
        Annotation remap = ann(m, REMAP);
        if (remap != null) {
            try {
                name = (String) remap.annotationType().getMethod("value").invoke(remap);
            } catch (Throwable ignored) {
            }
        }
        if (name.startsWith("kjs$")) name = name.substring(4);
        return name.isEmpty() ? null : name;
    }

    /** Params with SAM-typed (single-abstract-method) args folded to a function type. */
    private static List<SymbolIndex.Param> paramsOf(Method m, SymbolIndex idx) {
        Parameter[] ps = m.getParameters();
        Type[] gs = m.getGenericParameterTypes();
        List<SymbolIndex.Param> out = new ArrayList<>(ps.length);
        for (int i = 0; i < ps.length; i++) {
            String tn = ps[i].getType().getName();
            // KubeJS-injected params that no binding passes — never a real API arg.
            if (i == 0 && (tn.equals("dev.latvian.mods.rhino.Context")
                    || tn.equals("dev.latvian.mods.kubejs.script.KubeJSContext"))) continue;
            if (i == ps.length - 1 && tn.equals("dev.latvian.mods.rhino.type.TypeInfo")) continue;
            String type = ps[i].getType().getSimpleName();
            // The simple name of a varargs array is e.g. "String[]". The element type is shown,
            // and the varargs flag travels on the Member.
            if (m.isVarArgs() && i == ps.length - 1 && type.endsWith("[]")) {
                type = type.substring(0, type.length() - 2);
            }
            // This guards against the generic types array being shorter than the parameters.
            String fn = i < gs.length ? functionType(ps[i].getType(), gs[i], idx) : null;
            note(idx, ps[i].getType());
            out.add(new SymbolIndex.Param(ps[i].isNamePresent() ? ps[i].getName() : "arg" + i,
                    fn != null ? fn : type));
        }
        return out;
    }

    /**
     * If {@code raw} is a {@code void}-returning single-abstract-method
     * interface outside Rhino, render it as a TS function type using its erased
     * generic arg types. Value-returning interfaces are left as-is.
     */
    private static String functionType(Class<?> raw, Type generic, SymbolIndex idx) {
        Method sam = samOf(raw);
        // Example: a Consumer<ItemStack> parameter renders as "(ItemStack) => void", and a raw
        // Consumer as "(any) => void". Value-returning SAMs keep their plain simple name.
        if (sam == null || sam.getReturnType() != void.class) return null;
        Map<String, Type> args = typeArgs(raw, generic);
        StringBuilder b = new StringBuilder("(");
        for (Type pt : sam.getGenericParameterTypes()) {
            Class<?> c = erase(pt, args);
            if (b.length() > 1) b.append(", ");
            b.append(c == null ? "any" : c.getSimpleName());
            if (c != null) note(idx, c);
        }
        return b.append(") => void").toString();
    }

    /** The single abstract method of {@code c}, or null if it isn't a plain SAM. */
    private static Method samOf(Class<?> c) {
        if (!c.isInterface() || c.getName().startsWith("dev.latvian.mods.rhino.")) return null;
        Method found = null;
        for (Method m : c.getMethods()) {
            if (!Modifier.isAbstract(m.getModifiers()) || m.isSynthetic()) continue;
            try {
                // Abstract redeclarations of Object methods, such as equals on Comparator, do not
                // count. Default methods are not abstract and are ignored.
                Object.class.getMethod(m.getName(), m.getParameterTypes());
                continue; // inherited Object method
            } catch (NoSuchMethodException ignored) {
            }
            if (found != null) return null; // more than one abstract method
            found = m;
        }
        return found;
    }

    private static Map<String, Type> typeArgs(Class<?> raw, Type generic) {
        if (generic instanceof ParameterizedType pt) {
            TypeVariable<? extends Class<?>>[] vars = raw.getTypeParameters();
            Type[] actual = pt.getActualTypeArguments();
            Map<String, Type> out = new HashMap<>();
            // Variables and arguments are paired by position. A raw, non-parameterized use yields
            // an empty map, so every variable renders as "any".
            for (int i = 0; i < vars.length && i < actual.length; i++) out.put(vars[i].getName(), actual[i]);
            return out;
        }
        return Map.of();
    }

    /** Resolve a generic type to a concrete {@link Class}, substituting known type vars. */
    private static Class<?> erase(Type t, Map<String, Type> args) {
        if (t instanceof Class<?> c) return c;
        if (t instanceof ParameterizedType p) return erase(p.getRawType(), args);
        if (t instanceof TypeVariable<?> v) {
            Type a = args.get(v.getName());
            // Unbound -> null -> caller renders "any".
            return a == null ? null : erase(a, Map.of());
        }
        // A wildcard takes its first upper bound, so "? extends Item" gives Item.
        if (t instanceof WildcardType w) return w.getUpperBounds().length == 0 ? null : erase(w.getUpperBounds()[0], args);
        return null;
    }

    /** getX()/isX() with no params -> x; null if not a getter shape. */
    private static String getterProp(SymbolIndex.Member m) {
        String n = m.name();
        if (!m.params().isEmpty() || "void".equals(m.returnType())) return null;
        if (n.length() > 3 && n.startsWith("get") && Character.isUpperCase(n.charAt(3))) return decap(n.substring(3));
        // isX is accepted for any non-void return, not only boolean. The return type is compared
        // as a string because Member holds simple names.
        if (n.length() > 2 && n.startsWith("is") && Character.isUpperCase(n.charAt(2))) return decap(n.substring(2));
        return null;
    }

    private static String decap(String s) {
        // Only the first character is lowered, so "URL" becomes "uRL". The getter and setter
        // checks guarantee a non-empty string here.
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean indexable(Class<?> c) {
        if (c.isPrimitive() || c.isArray() || c == void.class) return false;
        String n = c.getName();
        // JDK classes never enter classNames through note, so their names do not resolve.
        // indexClass still records its own class directly, e.g. java.lang.Math from GLOBALS.
        return !n.startsWith("java.") && !n.startsWith("jdk.");
    }

    // ---- annotation helpers (resolve Info.value() by FQN at runtime) -----

    private static String infoDoc(AnnotatedElement el) {
        Annotation a = ann(el, INFO);
        if (a == null) return "";
        try {
            // Surrounding whitespace is removed, and an absent or unreadable @Info gives "".
            return ((String) a.annotationType().getMethod("value").invoke(a)).strip();
        } catch (Throwable t) {
            return "";
        }
    }

    private static Annotation ann(AnnotatedElement el, String fqn) {
        // Only runtime-retained annotations are visible. On classes, getAnnotations also returns
        // @Inherited ones from superclasses.
        for (Annotation a : el.getAnnotations()) {
            if (a.annotationType().getName().equals(fqn)) return a;
        }
        return null;
    }

    private static boolean hasAnn(AnnotatedElement el, String fqn) {
        return ann(el, fqn) != null;
    }
}
