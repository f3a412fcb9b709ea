package com.zalvaza.hobbyfarmshow2;

import android.app.Activity;

import java.lang.reflect.Field;

/** Reaches the helpers that the app's marketing manager created, as the native core holds them. */
public final class Helpers {
    private Helpers() {
    }

    public static <T> T of(Activity activity, String name) throws ReflectiveOperationException {
        Object manager = ((ClientApplication) activity.getApplication()).marketingManager;
        Field field = manager.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(manager);
    }
}
