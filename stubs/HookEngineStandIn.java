// Stand-in for the native method-hooking engine (not in the tree): a plain Java interceptor that reports calls made through it.
package stubs;

import android.content.Context;

import com.apptimize.MethodInterceptor;
import com.apptimize.ReflectionInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native method-hooking engine (not in the tree; it patches Android's own setters so that each call of a
 * registered method is reported to the SDK after the method ran). This plain Java engine cannot patch methods: a call goes
 * through it explicitly, with call(receiver, method, args): it runs the method and, when the SDK registered it, reports
 * the call to the SDK's ReflectionInvoker.invokeMethod with up to 8 arguments, as the native engine does.
 * Installed by the SDK's setup caller (HookRegistry.setInterceptor(new HookEngineStandIn())); no server, no network.
 */
public class HookEngineStandIn implements MethodInterceptor {
    private final Map<Method, Integer> registered = new ConcurrentHashMap<>();

    @Override
    public boolean checkPermission(Context context, boolean readOnly) {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void reset() {
        registered.clear();
    }

    @Override
    public void registerMethod(Method method, int nativeCallback, boolean synthesized) {
        registered.put(method, nativeCallback);
    }

    @Override
    public void unregisterMethod(Method method) {
        registered.remove(method);
    }

    @Override
    public String getTag() {
        return "HookEngineStandIn";
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /** Calls method on receiver as hooked code would run: the method itself, then the report of a registered method. */
    public Object call(Object receiver, Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        // Only calls made through here are reported. A setter called directly on a view runs
        // unreported, whereas the engine this imitates patches the setter itself.
        Object result = method.invoke(receiver, args);
        if (registered.containsKey(method)) {
            Object[] p = Arrays.copyOf(args, 8);
            ReflectionInvoker.invokeMethod(receiver, method, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
        }
        return result;
    }
}
