package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one state object per module; the integration check reports them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ServerDataRegistry {

    private static final ServerDataRegistry instance = new ServerDataRegistry();

    private final Map<Class<? extends ModuleData>, ModuleData> states = new LinkedHashMap<>();

    private ServerDataRegistry() {
    }

    @NonNull
    public static ServerDataRegistry getInstance() {
        return instance;
    }

    /**
     * Returns the state of the given type, created through its no-argument constructor (which may
     * be private) at the first call.
     */
    @NonNull
    public static <T extends ModuleData> T getState(@NonNull Class<T> type) {
        synchronized (instance.states) {
            ModuleData state = instance.states.get(type);
            if (state == null) {
                try {
                    Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    state = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + type.getName(), e);
                }
                instance.states.put(type, state);
            }
            return type.cast(state);
        }
    }

    /**
     * The states of all registered modules, in registration order.
     */
    @NonNull
    public List<ModuleData> getStates() {
        synchronized (states) {
            return new ArrayList<>(states.values());
        }
    }

    /**
     * Called when the current user changes. The states describe the whole session, so they are
     * kept.
     */
    public void onUserChanged() {
        MRGSLog.d("ServerDataRegistry: user changed");
    }

    public abstract static class ModuleData {

        @NonNull
        public abstract String getDescription();

        @NonNull
        public abstract String getAdvice();
    }

    public static final class Registrar {

        private Registrar() {
        }

        public static void register(@NonNull Class<? extends ModuleData> type) {
            getState(type);
        }
    }
}
