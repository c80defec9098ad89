/*
 * Stand-in for Otto's Bus (com.squareup.otto), which no registry serves. A small working event bus:
 * register finds the object's @Subscribe methods with one parameter, post calls those whose
 * parameter type accepts the event, unregister removes them.
 */
package com.squareup.otto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bus {

    private static final class Handler {
        final Object target;
        final Method method;

        Handler(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object object) {
        unregister(object);
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
                handlers.add(new Handler(object, method));
            }
        }
    }

    public void unregister(Object object) {
        List<Handler> removed = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.target == object) {
                removed.add(handler);
            }
        }
        handlers.removeAll(removed);
    }

    public void post(Object event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.target, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
