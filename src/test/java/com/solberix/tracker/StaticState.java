package com.solberix.tracker;

import java.lang.reflect.Field;

/** The app's singletons and caches are static and outlive a test: a test clears those it starts afresh. */
public final class StaticState {

    private StaticState() {
    }

    /** Sets the named static fields of the class to null. */
    public static void clear(Class<?> owner, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the fields are static. getDeclaredField finds only
            // fields this class declares itself.
            field.set(null, null);
        }
    }
}
