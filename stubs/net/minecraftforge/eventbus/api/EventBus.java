// Stand-in for the host's event bus implementation (net.minecraftforge.eventbus.EventBus in the host; here beside its interface).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Listeners run by priority, then in registration order; cancelled events skip listeners that do not receive them. */
public class EventBus implements IEventBus {
    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        Class<?> type;            // null while a plain lambda's event type is still unknown
        final Consumer<Event> call;
        final long order;
        final Map<Class<?>, Boolean> fits = new HashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call, long order) {
            this.priority = priority; this.receiveCanceled = receiveCanceled; this.type = type; this.call = call; this.order = order;
        }
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private long counter;

    public EventBus(String name) { this.name = name; }

    @Override
    public String toString() { return "EventBus[" + name + "]"; }

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) continue;
                found.add(m);
            }
        }
        found.sort(Comparator.comparing(Method::getName));
        for (Method m : found) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event argument");
            }
            m.setAccessible(true);
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            Object receiver = statics ? null : target;
            add(a.priority(), a.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    /**
     * Forge works out the lambda's event type when the listener is added and throws if it cannot;
     * this stub accepts any lambda and leaves the type null for post to learn.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // A lambda does not say which event it takes; the type is learnt on the first post that fits it.
        add(priority, false, null, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, (Consumer<Event>) consumer);
    }

    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
        listeners.add(new Listener(priority, receiveCanceled, type, call, counter++));
        listeners.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(listeners); }
        for (Listener l : snapshot) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
                continue;
            }
            Boolean fits = l.fits.get(event.getClass());
            if (fits == Boolean.FALSE) continue;
            try {
                l.call.accept(event);
                l.fits.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException ex) {
                // The lambda's own argument cast failed before its body ran: the event is not its type.
                StackTraceElement[] st = ex.getStackTrace();
                if (fits == null && st.length > 0 && st[0].getClassName().equals(EventBus.class.getName())) {
                    l.fits.put(event.getClass(), Boolean.FALSE);
                } else {
                    throw ex;
                }
            }
        }
        return event.isCanceled();
    }
}
