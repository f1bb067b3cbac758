// Stand-in for the maker's core library (package fm): multicast listeners, as .NET delegates.
package fm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class Delegate {
    /**
     * Returns a listener that calls current's listeners, then listener, in order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T combine(T current, T listener) {
        if (current == null) {
            return listener;
        }
        if (listener == null) {
            return current;
        }
        ArrayList<Object> listeners = listenersOf(current);
        listeners.addAll(listenersOf(listener));
        return (T) multicast(listeners);
    }

    /**
     * Drops the last occurrence of listener; null when nothing is left, current when it isn't there.
     */
    @SuppressWarnings("unchecked")
    public static <T> T remove(T current, T listener) {
        if (current == null || listener == null) {
            return current;
        }
        ArrayList<Object> listeners = listenersOf(current);
        // Only a single listener can be removed here. A combined listener is a proxy compared by
        // identity, so it is never found and current comes back unchanged. .NET Delegate.Remove
        // instead takes out the last run of that listener's whole invocation list.
        int index = listeners.lastIndexOf(listener);
        if (index < 0) {
            return current;
        }
        listeners.remove(index);
        if (listeners.isEmpty()) {
            return null;
        }
        return (T) (listeners.size() == 1 ? listeners.get(0) : multicast(listeners));
    }

    private static ArrayList<Object> listenersOf(Object listener) {
        if (Proxy.isProxyClass(listener.getClass()) && Proxy.getInvocationHandler(listener) instanceof Multicast) {
            return new ArrayList<Object>(((Multicast) Proxy.getInvocationHandler(listener)).listeners);
        }
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(listener);
        return list;
    }

    private static Object multicast(ArrayList<Object> listeners) {
        // Interfaces inherited from superclasses count too, so a subclassed listener still casts.
        Class<?> type = listeners.get(0).getClass();
        LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        return Proxy.newProxyInstance(type.getClassLoader(), interfaces.toArray(new Class<?>[0]), new Multicast(listeners));
    }

    private static class Multicast implements InvocationHandler {
        final ArrayList<Object> listeners;

        Multicast(ArrayList<Object> listeners) {
            this.listeners = listeners;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "Multicast" + listeners;
                }
            }
            Object result = null;
            for (Object listener : listeners) {
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
            return result;
        }
    }
}
