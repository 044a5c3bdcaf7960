// Stand-in for the System WebView's support-library glue, which androidx.webkit loads through the
// WebView provider's class loader; the System WebView is a host program that Robolectric lacks.
// It reports WEB_MESSAGE_LISTENER, keeps each WebView's message listeners, and lets the page side
// post a message to a registered listener and collect the replies sent through its reply proxy.
// install() makes it the WebView provider under Robolectric, which also parses file chooser results.
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Listener>> LISTENERS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Listener {
        final List<String> allowedOrigins;
        final InvocationHandler handler;

        Listener(String[] allowedOrigins, InvocationHandler handler) {
            this.allowedOrigins = Arrays.asList(allowedOrigins);
            this.handler = handler;
        }
    }

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit by name. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView": return provider((WebView) args[0]);
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            Map<String, Listener> listeners = LISTENERS.computeIfAbsent(view, key -> new HashMap<>());
            switch (method.getName()) {
                case "addWebMessageListener":
                    if (listeners.containsKey(args[0])) throw new IllegalArgumentException(args[0] + " is already registered");
                    listeners.put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener": listeners.remove(args[0]); return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * The page side: a frame of origin posts data to the object name. Returns the replies, which fill
     * as the app answers, or null when no listener of that name allows the origin.
     */
    public static List<String> postMessage(WebView view, String name, String data, String origin, boolean mainFrame) {
        Listener listener = LISTENERS.getOrDefault(view, Collections.emptyMap()).get(name);
        if (listener == null || !(listener.allowedOrigins.contains("*") || listener.allowedOrigins.contains(origin))) return null;
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                default: return new String[0];
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("postMessage")) {
                replies.add((String) args[0]);
                return null;
            }
            synchronized (peer) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return replies;
    }

    /**
     * Makes this glue the one that WebView.getWebViewClassLoader() finds under Robolectric, and
     * answers the provider's statics that the app calls: the file chooser's result.
     */
    public static void install() throws ReflectiveOperationException {
        Class<?> shadow = Class.forName("org.robolectric.shadows.ShadowWebView");
        Method getFactory = shadow.getDeclaredMethod("getFactory");
        getFactory.setAccessible(true);
        Object original = getFactory.invoke(null);
        Class<?> type = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> staticsType = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object statics = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {staticsType}, (proxy, method, args) -> {
            if (!method.getName().equals("parseFileChooserResult")) throw new UnsupportedOperationException(method.getName());
            Intent data = (Intent) args[1];
            if ((int) args[0] != Activity.RESULT_OK || data == null) return null;
            if (data.getClipData() == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int index = 0; index < uris.length; index++) uris[index] = data.getClipData().getItemAt(index).getUri();
            return uris;
        });
        Object provider = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getWebViewClassLoader": return SupportLibReflectionUtil.class.getClassLoader();
                case "getStatics": return statics;
                default: return method.invoke(original, args);
            }
        });
        for (Field field : new Field[] {shadow.getDeclaredField("webViewFactoryProvider"),
                Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")}) {
            field.setAccessible(true);
            field.set(null, provider);
        }
    }
}
