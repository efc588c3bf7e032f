// Stand-in of the platform's extension point proxy. Extensions registered for an extension point
// are classes named in settings "extensions": {"<extension point name>": ["<class name>", ...]};
// with none registered, the default implementation is called.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Session;

public class PluginProxy<T> {
    private final T defaultImpl;
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(T defaultImpl, Class<T> type, String extPointName) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl, type, extPointName);
    }

    private List<T> extensions() {
        List<T> list = new ArrayList<>();
        JSONArray names = Session.settingObject("extensions").getJSONArray(extPointName);
        if (names != null) {
            for (Object name : names) {
                try {
                    list.add(type.cast(Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException("Extension " + name + " of " + extPointName + " cannot be created: " + e);
                }
            }
        }
        return list;
    }

    /** The results of the registered extensions, or of the default implementation when there is none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> plugins = extensions();
        if (plugins.isEmpty() && defaultImpl != null) {
            plugins.add(defaultImpl);
        }
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
