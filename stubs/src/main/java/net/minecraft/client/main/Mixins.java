// Stand-in for the mixin transformer: reads the mods' mixin configs and, at the injection points the stand-ins call, runs the handlers reflectively.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A handler runs as its annotation asks: {@code @Inject} at HEAD or RETURN with the target's arguments and a
 * CallbackInfo(Returnable), {@code @ModifyVariable(argsOnly)} at HEAD with the argument it replaces. An instance
 * handler runs on an instance of its mixin class whose {@code @Shadow} fields are copied from the target object.
 * When the target object's class implements interfaces the mixin class does not, that instance implements them
 * too, each method calling the target's, so a handler's {@code (Object) this instanceof SomeInterface} sees the target.
 */
public final class Mixins {

    private static final String CALLBACK_INFO = "org.spongepowered.asm.mixin.injection.callback.CallbackInfo";

    /** Handlers by target class, method and injection point: "HEAD", "RETURN", or "HEAD variable" for @ModifyVariable. */
    private static final Map<String, List<Method>> HANDLERS = new HashMap<>();
    private static final Map<Class<?>, Object> RECEIVERS = new HashMap<>();
    /** Per mixin class and target class: the constructor of the receiver that answers for the target's interfaces. */
    private static final Map<List<Class<?>>, MethodHandle> FACADES = new HashMap<>();

    private Mixins() {
    }

    /** Reads each mixin config (the common and client lists) and notes the handlers of its mixin classes. */
    static void load(ClassLoader loader, Collection<String> configs) {
        if (configs.isEmpty()) {
            return;
        }
        try {
            Class.forName(CALLBACK_INFO, false, loader);
        } catch (ClassNotFoundException e) {
            System.out.println("mixins not applied: the mixin library is not on the classpath");
            return;
        }
        for (String config : configs) {
            try (InputStream in = loader.getResourceAsStream(config)) {
                if (in == null) {
                    System.out.println("mixin config " + config + " not found");
                    continue;
                }
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String pkg = json.get("package").getAsString();
                for (String list : List.of("mixins", "client")) {
                    if (json.has(list)) {
                        for (JsonElement name : json.getAsJsonArray(list)) {
                            register(Class.forName(pkg + "." + name.getAsString(), false, loader));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("mixin class of " + config + " not found", e);
            }
        }
    }

    private static void register(Class<?> mixin) {
        List<String> targets = targets(mixin);
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
            String[] methods = inject != null ? inject.method() : modify != null ? modify.method() : new String[0];
            At[] at = inject != null ? inject.at() : modify != null ? new At[] {modify.at()} : new At[0];
            handler.setAccessible(true);
            for (String target : targets) {
                for (String method : methods) {
                    String name = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
                    for (At point : at) {
                        String key = target + "." + name + "@" + point.value() + (inject != null ? "" : " variable");
                        HANDLERS.computeIfAbsent(key, k -> new ArrayList<>()).add(handler);
                    }
                }
            }
        }
    }

    /** The classes a mixin targets, read from its class file: @Mixin is kept there only, not at run time. */
    private static List<String> targets(Class<?> mixin) {
        List<String> targets = new ArrayList<>();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
            new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(Type.getDescriptor(Mixin.class))) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String unused, Object value) {
                                    targets.add(value instanceof Type t ? t.getClassName() : (String) value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return targets;
    }

    /** Runs the @Inject handlers at the HEAD of a void method; true when one cancelled the method. */
    public static boolean cancelsAtHead(Class<?> target, String method, @Nullable Object self, Object... args) {
        for (Method handler : handlers(target, method, "HEAD")) {
            CallbackInfo ci = new CallbackInfo(method, handler.getAnnotation(Inject.class).cancellable());
            call(handler, self, args, ci);
            if (ci.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the @Inject handlers at the HEAD of a method with a value: the value one returned by cancelling, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <R> R returnAtHead(Class<?> target, String method, @Nullable Object self, Object... args) {
        for (Method handler : handlers(target, method, "HEAD")) {
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, handler.getAnnotation(Inject.class).cancellable());
            call(handler, self, args, cir);
            if (cir.isCancelled()) {
                return cir.getReturnValue();
            }
        }
        return null;
    }

    /** Runs the @Inject handlers at the RETURN of a void method (or constructor, {@code "<init>"}). */
    public static void atReturn(Class<?> target, String method, @Nullable Object self, Object... args) {
        for (Method handler : handlers(target, method, "RETURN")) {
            call(handler, self, args, new CallbackInfo(method, handler.getAnnotation(Inject.class).cancellable()));
        }
    }

    /** Runs the @ModifyVariable(argsOnly) handlers at the HEAD of a method on one argument; returns its new value. */
    @SuppressWarnings("unchecked")
    public static <T> T modifyArg(Class<?> target, String method, @Nullable Object self, T value) {
        T result = value;
        for (Method handler : handlers(target, method, "HEAD variable")) {
            result = (T) invoke(handler, self, new Object[] {result});
        }
        return result;
    }

    /** The handlers at a point; none when the mixin library is missing, so its classes are never touched then. */
    private static List<Method> handlers(Class<?> target, String method, String at) {
        return HANDLERS.getOrDefault(target.getName() + "." + method + "@" + at, List.of());
    }

    /** An @Inject handler takes the target's arguments then the callback, or the callback alone. */
    private static void call(Method handler, @Nullable Object self, Object[] args, Object callback) {
        Object[] all;
        if (handler.getParameterCount() == 1) {
            all = new Object[] {callback};
        } else {
            all = new Object[args.length + 1];
            System.arraycopy(args, 0, all, 0, args.length);
            all[args.length] = callback;
        }
        invoke(handler, self, all);
    }

    private static Object invoke(Method handler, @Nullable Object self, Object[] args) {
        try {
            if (Modifier.isStatic(handler.getModifiers())) {
                return handler.invoke(null, args);
            }
            Object receiver = receiver(handler.getDeclaringClass(), self);
            copyShadows(handler.getDeclaringClass(), self, receiver, true);
            try {
                return handler.invoke(receiver, args);
            } finally {
                copyShadows(handler.getDeclaringClass(), self, receiver, false);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException("mixin handler " + handler + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object an instance handler runs on: the mixin class itself, or a plain subclass when it is abstract. */
    private static Object receiver(Class<?> mixin) {
        return RECEIVERS.computeIfAbsent(mixin, c -> {
            try {
                if (Modifier.isAbstract(c.getModifiers())) {
                    return facade(c, List.of()).invoke((Object) null);
                }
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(c, MethodHandles.lookup());
                return lookup.findConstructor(c, MethodType.methodType(void.class)).invoke();
            } catch (Throwable e) {
                throw new IllegalStateException("cannot make an instance of mixin " + c.getName(), e);
            }
        });
    }

    /** The receiver for one call: the shared one, or one answering for the interfaces of {@code self}'s class. */
    private static Object receiver(Class<?> mixin, @Nullable Object self) {
        List<Class<?>> interfaces = self == null ? List.of() : interfaces(self.getClass()).stream()
                .filter(i -> !i.isAssignableFrom(mixin) && Modifier.isPublic(i.getModifiers()))
                .toList();
        if (interfaces.isEmpty()) {
            return receiver(mixin);
        }
        MethodHandle constructor;
        synchronized (FACADES) {
            constructor = FACADES.computeIfAbsent(List.of(mixin, self.getClass()), key -> facade(mixin, interfaces));
        }
        try {
            return constructor.invoke(self);
        } catch (Throwable e) {
            throw new IllegalStateException("cannot make a receiver of mixin " + mixin.getName(), e);
        }
    }

    private static Set<Class<?>> interfaces(Class<?> type) {
        Set<Class<?>> all = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                all.add(i);
                all.addAll(interfaces(i));
            }
        }
        return all;
    }

    /**
     * Defines a subclass of the mixin class that implements the interfaces by calling the target held in a field;
     * with no interfaces it is the plain subclass an abstract mixin class runs its handlers on.
     */
    private static MethodHandle facade(Class<?> mixin, List<Class<?>> interfaces) {
        String parent = Type.getInternalName(mixin);
        String name = parent + "$Facade";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, parent,
                interfaces.stream().map(Type::getInternalName).toArray(String[]::new));
        cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "target", "Ljava/lang/Object;", null, null).visitEnd();
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Ljava/lang/Object;)V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, "target", "Ljava/lang/Object;");
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        Set<String> done = new HashSet<>();
        for (Class<?> i : interfaces) {
            for (Method m : i.getMethods()) {
                String descriptor = Type.getMethodDescriptor(m);
                if (Modifier.isStatic(m.getModifiers()) || !done.add(m.getName() + descriptor)) {
                    continue;
                }
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.getName(), descriptor, null, null);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, name, "target", "Ljava/lang/Object;");
                mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(m.getDeclaringClass()));
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(m)) {
                    mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(m.getDeclaringClass()), m.getName(), descriptor, true);
                mv.visitInsn(Type.getReturnType(m).getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }
        cw.visitEnd();
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup())
                    .defineHiddenClass(cw.toByteArray(), true);
            return lookup.findConstructor(lookup.lookupClass(), MethodType.methodType(void.class, Object.class))
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make a receiver of mixin " + mixin.getName(), e);
        }
    }

    /** Copies each @Shadow field between the target object and the handler's receiver, by name. */
    private static void copyShadows(Class<?> mixin, @Nullable Object self, Object receiver, boolean toReceiver)
            throws IllegalAccessException {
        if (self == null) {
            return;
        }
        for (Field shadow : mixin.getDeclaredFields()) {
            if (!shadow.isAnnotationPresent(Shadow.class) || (!toReceiver && Modifier.isFinal(shadow.getModifiers()))) {
                continue;
            }
            Field field = field(self.getClass(), shadow.getName());
            shadow.setAccessible(true);
            field.setAccessible(true);
            if (toReceiver) {
                shadow.set(receiver, field.get(self));
            } else {
                field.set(self, shadow.get(receiver));
            }
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("shadowed field " + name + " not found in " + type.getName());
    }
}
