package app.uicommand;

import app.utils.LogManagerControl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets UI objects call each other by class and method name. A target registers itself with the
 * names and parameter types of the methods it offers; a call names the target's class, the
 * method and the arguments, and the method is invoked on the registered instance by reflection.
 * A later registration of the same class replaces the earlier one.
 */
public class UiCommandManager {

    private static UiCommandManager instance;

    private final Map<Class<?>, Object> targets = new HashMap<Class<?>, Object>();
    private final Map<Class<?>, Map<String, Method>> methods = new HashMap<Class<?>, Map<String, Method>>();

    private UiCommandManager() {
    }

    public static synchronized UiCommandManager getInstance() {
        if (instance == null) {
            instance = new UiCommandManager();
        }
        return instance;
    }

    /**
     * Registers target under its class, with its public methods named in methodTypes (name to
     * parameter types). A name with no such public method is logged and left out.
     */
    public synchronized void initClassAndMethod(Object target, Map<String, Class[]> methodTypes) {
        Class<?> cls = target.getClass();
        Map<String, Method> found = new HashMap<String, Method>();
        for (Map.Entry<String, Class[]> entry : methodTypes.entrySet()) {
            try {
                found.put(entry.getKey(), cls.getMethod(entry.getKey(), entry.getValue()));
            } catch (NoSuchMethodException e) {
                LogManagerControl.ShowLog("UiCommandManager", "no method " + cls.getName() + "." + entry.getKey());
            }
        }
        targets.put(cls, target);
        methods.put(cls, found);
    }

    /**
     * Invokes the method registered as name on the registered instance of cls with args. An
     * unregistered class or name is logged and nothing is called; an exception of the method is
     * printed.
     */
    public void dealClassAndMethod(Class<?> cls, String name, Object[] args) {
        Object target;
        Method method = null;
        synchronized (this) {
            target = targets.get(cls);
            Map<String, Method> registered = methods.get(cls);
            if (registered != null) {
                method = registered.get(name);
            }
        }
        if (target == null || method == null) {
            LogManagerControl.ShowLog("UiCommandManager", "not registered: " + cls.getName() + "." + name);
            return;
        }
        try {
            method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
