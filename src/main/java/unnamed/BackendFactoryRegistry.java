/*
 * Creates transport backends by name when first asked and caches them, so each name is built at
 * most once per registry. A resolver finds the factory for a name. The options object supplies a
 * Context and two time sources, which go into the BackendContext given to each new backend along
 * with the name.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendFactoryRegistry {
    public final BackendFactoryResolver factoryResolver;
    /**
     * Maps a backend name to the backend built for it, and is read and written only while holding
     * the registry's lock.
     */
    public final HashMap backendCache;
    public final ConfigBuilder options;

    public BackendFactoryRegistry(Context context, ConfigBuilder options) {
        BackendFactoryResolver factoryResolver = new BackendFactoryResolver(context, 28);
        HashMap hashMap = new HashMap();
        this.backendCache = hashMap;
        this.factoryResolver = factoryResolver;
        this.options = options;
    }

    public final TransportBackend getOrCreateBackend(String name) {
        // Holding the lock across the check, the create and the put means concurrent callers
        // asking for the same name share one backend.
        synchronized (this) {
            if (!this.backendCache.containsKey(name)) {
                CctBackendFactory backendFactory = this.factoryResolver.getFactory(name);
                // When no factory exists for the name, null is returned and nothing is cached, so
                // the next call for that name searches again.
                if (backendFactory == null) {
                    return null;
                }
                ConfigBuilder config = this.options;
                TransportBackend backend = backendFactory.create(new BackendContext((Context) config.primary, (TimeSource) config.secondary, (TimeSource) config.tertiary, name));
                this.backendCache.put(name, backend);
                return backend;
            }
            return (TransportBackend) this.backendCache.get(name);
        }
    }
}
