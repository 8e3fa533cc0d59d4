// Stand-in for the uni-app runtime (host): one page's instance. It loads the modules registered in
// assets/dcloud_uniplugins.json, calls their JS methods by name, and forwards activity results,
// permission answers and the page's end to them. Methods run on the calling thread, whatever
// their uiThread flag says.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKInstance {
    private final Context context;
    private final Map<String, WXModule> modules = new LinkedHashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** "_doc/..." is the app's document folder, under its files dir; other paths stay. */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.toString();
        if (path.startsWith("_doc/")) {
            return Uri.fromFile(new File(context.getFilesDir(), path));
        }
        return uri;
    }

    /** The module registered under name, made on first use for this page. */
    public WXModule getModule(String name) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            String className = null;
            try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
                JSONObject registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (Object plugin : registry.getJSONArray("nativePlugins")) {
                    for (Object entry : ((JSONObject) plugin).getJSONArray("plugins")) {
                        if (name.equals(((JSONObject) entry).getString("name"))) {
                            className = ((JSONObject) entry).getString("class");
                        }
                    }
                }
            }
            if (className == null) {
                throw new IllegalArgumentException("no module " + name);
            }
            module = (WXModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = this;
            module.mUniSDKInstance = this;
            module.mModuleName = name;
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Calls the JS method of that name and argument count; JSON values are cast to the parameter
     * types, and callbacks are passed as they are.
     */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) throws Exception {
        WXModule module = getModule(moduleName);
        for (Method method : module.getClass().getMethods()) {
            boolean exposed = method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class);
            if (exposed && method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = args[i] == null || types[i].isInstance(args[i]) ? args[i] : TypeUtils.castToJavaBean(args[i], types[i]);
                }
                try {
                    return method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName + " with " + args.length + " arguments");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityDestroy() {
        for (WXModule module : modules.values()) {
            if (module instanceof WXSDKEngine.DestroyableModule) {
                ((WXSDKEngine.DestroyableModule) module).destroy();
            }
        }
        modules.clear();
    }
}
