/*
 * Holds the app's event sinks, clock and task executor, and gives process-wide access to them
 * through a lazily built AppComponent. initialize must run first: it builds the component once
 * under a class lock. After that, getInstance asks the component's runtimeProvider for the
 * AppDependencies object; before that it logs an error and returns null. createEventTarget turns
 * an event descriptor into an EventTarget bound to this object.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;

public final class AppDependencies {
    /**
     * Volatile so that the double-checked test in initialize sees a fully built component from any
     * thread.
     */
    public static volatile AppComponent instance;
    public final EventSink eventStore;
    public final EventSink uploader;
    public final Clock clock;
    public final TaskExecutor executor;

    public AppDependencies(EventSink eventSink, EventSink eventSink2, Clock clock, TaskExecutor taskExecutor, ExecutorHolder executorHolder) {
        this.eventStore = eventSink;
        this.uploader = eventSink2;
        this.clock = clock;
        this.executor = taskExecutor;
        ((Executor) executorHolder.executor).execute(new ExecutorWrapper(executorHolder, 4));
    }

    public static AppDependencies getInstance() {
        AppComponent appComponent = instance;
        if (appComponent != null) {
            return (AppDependencies) appComponent.runtimeProvider.get();
        }
        Logger.logError("Not initialized!");
        return null;
    }

    public static void initialize(Context context) {
        // Once a component exists, later calls return without work. A null context throws
        // NullPointerException and leaves instance unset.
        if (instance == null) {
            synchronized (AppDependencies.class) {
                if (instance == null) {
                    AppComponentBuilder builder = new AppComponentBuilder();
                    if (context != null) {
                        builder.context = context;
                        instance = builder.build();
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
        }
    }

    public final EventTarget createEventTarget(EventDescriptor eventDescriptor) {
        Object unused = EventTarget.DEFAULT;
        // For any non-null descriptor the instanceof test is true, so the set is an unmodifiable
        // view of EventDescriptor.ENCODINGS.
        Set set = eventDescriptor instanceof EventDescriptor ? Collections.unmodifiableSet(EventDescriptor.ENCODINGS) : Collections.singleton(new ReplicationEvent("proto"));
        EventTarget builder = EventContext.builder();
        eventDescriptor.getClass();
        builder.name = "";
        String name = eventDescriptor.name;
        String extras = eventDescriptor.extras;
        // A null extras value adds nothing after the backslash: name "clicks" with null extras
        // gives the UTF-8 bytes of "1$clicks\".
        builder.extras = ("1$" + name + "\\" + (extras == null ? "" : extras)).getBytes(Charset.forName("UTF-8"));
        EventContext eventContext = builder.build();
        return new EventTarget(set, eventContext, this, 26);
    }
}
