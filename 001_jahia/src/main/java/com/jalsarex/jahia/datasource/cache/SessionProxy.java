/*
 * Each call on the proxy looks up the current external session, fetches or creates the
 * implementation instance stored under this handler's key in that session's variables, and invokes
 * the same method on it reflectively.
 */
package com.jalsarex.jahia.datasource.cache;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jahia.modules.external.ExternalContentStoreProvider;
import org.jahia.modules.external.ExternalSessionImpl;

/**
 * Builds a proxy of an interface that serves each current external session with its own instance
 * of the implementation, created on first use and kept in the session variables. Calls made with
 * no current session share one instance.
 */
public class SessionProxy implements InvocationHandler {

    /**
     * Shared by all handlers, so two proxies over the same class get distinct keys and never share
     * stored instances.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    private final Class<?> implementation;
    private final String key;
    private Object noSessionInstance;

    private SessionProxy(Class<?> implementation) {
        this.implementation = implementation;
        // For example, the second handler made in the JVM over class a.b.Impl gets the key
        // __cf_sessionProxy_a.b.Impl_2.
        this.key = "__cf_sessionProxy_" + implementation.getName() + "_" + COUNTER.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    public static <T> T newProxy(Class<T> anInterface, Class<? extends T> implementation) {
        // The implementation is created later through Class.newInstance, so it needs an accessible
        // no-argument constructor.
        return (T) Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[] { anInterface },
                new SessionProxy(implementation));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(getTarget(), args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the implementation's own exception.
            throw e.getCause();
        }
    }

    private Object getTarget() throws ReflectiveOperationException {
        ExternalSessionImpl session = ExternalContentStoreProvider.getCurrentSession();
        if (session == null) {
            synchronized (this) {
                if (noSessionInstance == null) {
                    noSessionInstance = implementation.newInstance();
                }
                return noSessionInstance;
            }
        }
        Map<String, Object> variables = session.getSessionVariables();
        // Locking the variables map makes concurrent first calls in one session create a single
        // instance.
        synchronized (variables) {
            Object target = variables.get(key);
            if (target == null) {
                target = implementation.newInstance();
                variables.put(key, target);
            }
            return target;
        }
    }
}
