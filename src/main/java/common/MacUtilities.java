/*
 * Reaches the macOS application API through reflection, so the code compiles without those
 * classes; when the classes are absent the lookups throw, which is why each method declares
 * Exception.
 */
package common;

import java.awt.Image;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MacUtilities
{
    private static Object getApplication() throws Exception
    {
        return Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke(null);
    }

    /**
     * The proxy answers every method called on it in the same way: it runs the runnable and then
     * cancels the quit through the second argument, the quit response. Quitting therefore never
     * proceeds by itself, and any exit must come from the runnable.
     */
    public static void setQuitHandler(final Runnable runnable) throws Exception
    {
        final Object application = getApplication();
        Class<?> quitHandlerClass = Class.forName("com.apple.eawt.QuitHandler");
        Object quitHandlerInstance =
               Proxy.newProxyInstance(MacUtilities.class.getClassLoader(), new Class[]{quitHandlerClass},
                        new InvocationHandler()
                        {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                            {
                                Class<?> quitResponseClass = Class.forName("com.apple.eawt.QuitResponse");
                                Method cancelQuitMethod = quitResponseClass.getMethod("cancelQuit");
                                runnable.run();
                                cancelQuitMethod.invoke(args[1]);
                                return null;
                            }
                        });
        Method setQuitHandlerMethod =
               Class.forName("com.apple.eawt.Application").getMethod("setQuitHandler", quitHandlerClass);
        setQuitHandlerMethod.invoke(application, quitHandlerInstance);
    }
    
    public static void setDockIconImage(Image image) throws Exception
    {
        Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage", Image.class)
                .invoke(getApplication(), image);
    }
}
