/*
 * Finds the non-static fields of an owner's class and its superclasses that are saved or synced,
 * together with their condition methods, listener methods and any accessor that can be shared, and
 * on first use turns them into one reference per field for this owner. The references are sorted
 * into three arrays: synced, saved, and not lazy. A field may be in several. The scan result is
 * shared by every owner of the same class through a ClassValue, while each storage builds its own
 * references once, under its own lock.
 */
package com.lowdragmc.lowdraglib2.syncdata.storage;

import com.lowdragmc.lowdraglib2.syncdata.IManaged;
import com.lowdragmc.lowdraglib2.syncdata.accessor.Accessors;
import com.lowdragmc.lowdraglib2.syncdata.accessor.IAccessor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ConditionalSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.LazyManaged;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.annotation.UpdateListener;
import com.lowdragmc.lowdraglib2.syncdata.ref.IRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The managed fields of an owner, found by their annotations: {@link Persisted} and {@link DescSynced} fields of its
 * class and superclasses, superclass fields first. The fields are found, and their marks taken, on first use, so an
 * owner may make its storage before its own fields are set.
 */
public class FieldManagedStorage implements IManagedStorage {
    /** The managed fields of each class, found once. */
    private static final ClassValue<List<FieldInfo>> FIELDS = new ClassValue<>() {
        @Override
        protected List<FieldInfo> computeValue(Class<?> type) {
            // Runs on the first lookup for a class; an exception from scan, such as one for a
            // missing condition or listener method, reaches the caller of FIELDS.get.
            return scan(type);
        }
    };

    private final IManaged owner;
    /**
     * Null until first use; volatile, so a thread that reads it outside the lock sees the arrays
     * fully built.
     */
    @Nullable
    private volatile Fields fields;

    public FieldManagedStorage(IManaged owner) {
        this.owner = owner;
    }

    @Override
    public IRef<?>[] getSyncFields() {
        return fields().sync;
    }

    @Override
    public IRef<?>[] getPersistedFields() {
        return fields().persisted;
    }

    @Override
    public IRef<?>[] getNonLazyFields() {
        return fields().nonLazy;
    }

    private Fields fields() {
        // Double-checked: the unlocked read is the fast path, and under the lock the field is read
        // again so that two racing threads build the references only once.
        Fields current = fields;
        if (current == null) {
            synchronized (this) {
                current = fields;
                if (current == null) {
                    current = create();
                    fields = current;
                }
            }
        }
        return current;
    }

    private Fields create() {
        List<IRef<?>> sync = new ArrayList<>();
        List<IRef<?>> persisted = new ArrayList<>();
        List<IRef<?>> nonLazy = new ArrayList<>();
        // Each reference joins every array its flags call for, in scan order, and the sync array's
        // indexes follow that order. For example, A with saved x, and B extending A with synced y
        // and saved, synced z, give sync [y, z], persisted [x, z], nonLazy [x, y, z].
        for (FieldInfo info : FIELDS.get(owner.getClass())) {
            // Codec fields carry no shared accessor, so one is made for this owner.
            IAccessor<Object> accessor = info.accessor() != null ? info.accessor() : Accessors.forField(info.field(), owner);
            FieldRef ref = new FieldRef(owner, info, accessor);
            if (info.synced()) {
                sync.add(ref);
            }
            if (info.persisted()) {
                persisted.add(ref);
            }
            if (!info.lazy()) {
                nonLazy.add(ref);
            }
        }
        return new Fields(sync.toArray(IRef<?>[]::new), persisted.toArray(IRef<?>[]::new), nonLazy.toArray(IRef<?>[]::new));
    }

    private static List<FieldInfo> scan(Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>();
        // Walks up to, but not into, Object; addFirst puts the root-most class first, so
        // superclass fields come before subclass ones.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.addFirst(c);
        }
        List<FieldInfo> infos = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                boolean synced = field.isAnnotationPresent(DescSynced.class);
                boolean persisted = field.isAnnotationPresent(Persisted.class);
                // Only saved or synced instance fields count; lazy, condition or listener
                // annotations on any other field are ignored.
                if (Modifier.isStatic(field.getModifiers()) || !synced && !persisted) {
                    continue;
                }
                field.setAccessible(true);
                ConditionalSynced condition = field.getAnnotation(ConditionalSynced.class);
                UpdateListener listener = field.getAnnotation(UpdateListener.class);
                // A codec field's accessor may need the owner, whose codec methods may be instance methods.
                IAccessor<Object> accessor = field.isAnnotationPresent(ManagedCodec.class) ? null : Accessors.forField(field, null);
                // A condition takes the value and a listener the old and new values, hence one and
                // two parameters; both are looked up from the scanned class, so a subclass's
                // method can serve a superclass field.
                infos.add(new FieldInfo(field, synced, persisted, field.isAnnotationPresent(LazyManaged.class),
                        condition == null ? null : method(type, condition.methodName(), 1),
                        listener == null ? null : method(type, listener.methodName(), 2), accessor));
            }
        }
        // An unmodifiable copy, since every owner of the class shares this list.
        return List.copyOf(infos);
    }

    private static Method method(Class<?> type, String name, int parameters) {
        // Matches by name and parameter count only, in the class and then each superclass, Object
        // included; the first match is made accessible and returned.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " with " + parameters + " parameters in " + type.getName());
    }

    private record Fields(IRef<?>[] sync, IRef<?>[] persisted, IRef<?>[] nonLazy) {
    }

    /** What one managed field is: its flags, its condition and listener methods, and its accessor when shared. */
    record FieldInfo(Field field, boolean synced, boolean persisted, boolean lazy, @Nullable Method condition,
                     @Nullable Method listener, @Nullable IAccessor<Object> accessor) {
    }
}
