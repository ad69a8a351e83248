package com.garsavex.activities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * A host difference: on a device (ART) reflection may call a public method of a non-public class,
 * such as an anonymous EventBus subscriber; the JVM also checks the class. Opens the subscriber
 * methods EventBus has found so far as ART would.
 */
public final class ArtReflection {

    private ArtReflection() {
    }

    public static void openEventBusSubscribers() throws Exception {
        Class<?> finder = Class.forName("de.greenrobot.event.SubscriberMethodFinder");
        Field cache = finder.getDeclaredField("methodCache");
        cache.setAccessible(true);
        Field method = Class.forName("de.greenrobot.event.SubscriberMethod").getDeclaredField("method");
        method.setAccessible(true);
        Map<?, ?> methods = (Map<?, ?>) cache.get(null);
        synchronized (methods) {
            for (Object subscriberMethods : methods.values()) {
                for (Object subscriberMethod : (List<?>) subscriberMethods) {
                    ((Method) method.get(subscriberMethod)).setAccessible(true);
                }
            }
        }
    }
}
