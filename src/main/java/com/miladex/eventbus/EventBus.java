package com.miladex.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.miladex.util.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event bus. Each event goes to every registered subscriber's public
 * onEventMainThread(<event type>) method, on the main thread: at once when posted there, else
 * through the main looper. The last sticky event of each type also reaches later subscribers.
 */
public class EventBus {
    private static final String METHOD_NAME = "onEventMainThread";

    private static final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    /**
     * Base of anonymous subscribers; the bus finds their methods by name and parameter type.
     */
    public static class EventSubscriber {
    }

    public static void register(final Object subscriber) {
        if (subscribers.contains(subscriber)) {
            return;
        }
        subscribers.add(subscriber);
        for (final Object event : stickyEvents.values()) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    deliver(subscriber, event);
                }
            });
        }
    }

    public static void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public static void post(final Object event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object subscriber : subscribers) {
                    deliver(subscriber, event);
                }
            }
        });
    }

    public static void postSticky(Object event) {
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Calls each onEventMainThread of the subscriber's class and superclasses whose parameter
     * takes the event; a method overridden in a subclass runs once.
     */
    private static void deliver(Object subscriber, Object event) {
        if (!subscribers.contains(subscriber)) {
            return;
        }
        Set<Class<?>> done = new HashSet<>();
        for (Class<?> cls = subscriber.getClass(); cls != null && cls != Object.class;
                cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if (!METHOD_NAME.equals(method.getName()) || params.length != 1
                        || !params[0].isInstance(event) || !done.add(params[0])) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                } catch (InvocationTargetException e) {
                    ErrorReporter.report(e.getCause());
                } catch (IllegalAccessException e) {
                    ErrorReporter.report(e);
                }
            }
        }
    }
}
