/*
 * Turns a transport event into an encoded upload job and hands it to the scheduler's executor.
 * Upload first derives a per-event config from the base config's key, the event's attribute and
 * the base config's extra value. It then builds an event from store and uploader readings, the log
 * source and the transformed payload bytes. Finally it queues an AlignScanTask with a new
 * callback. The job runs on the executor, so upload can return before the work is done.
 */
package unnamed;

import java.util.HashMap;

public final class TransportUploadTask {
    public final PayloadEncoding encoder;
    public final TransportConfig config;
    public final String logSource;
    public final AppDependencies storeConfig;
    public final PayloadTransformer transformer;

    public TransportUploadTask(TransportConfig config, String logSource, PayloadEncoding encoder, PayloadTransformer transformer, AppDependencies storeConfig) {
        this.config = config;
        this.logSource = logSource;
        this.encoder = encoder;
        this.transformer = transformer;
        this.storeConfig = storeConfig;
    }

    public final void upload(TransportEvent transportContext) {
        UploadCallback callback = new UploadCallback(25);
        AppDependencies appDependencies = this.storeConfig;
        UploadScheduler scheduler = appDependencies.clock;
        EventAttribute attribute = transportContext.attribute;
        ConfigBuilder builder = TransportConfig.builder();
        TransportConfig baseConfig = this.config;
        builder.setKey(baseConfig.key);
        // The event's attribute takes the primary slot and the base config's extra takes the
        // tertiary slot, so each event gets its own config that shares only the key with the base.
        builder.primary = attribute;
        builder.tertiary = baseConfig.extra;
        TransportConfig eventConfig = builder.build();
        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.metadata = new HashMap();
        // Both readings are taken once, when upload is called, not when the queued task runs.
        eventBuilder.eventValue = appDependencies.eventStore.read();
        eventBuilder.uploadValue = appDependencies.uploader.read();
        eventBuilder.source = this.logSource;
        Object payload = transportContext.payload;
        // The transformer's result must be a byte array, or the cast throws ClassCastException
        // before anything is queued.
        byte[] bytes = (byte[]) this.transformer.transform(payload);
        eventBuilder.encodedPayload = new EncodedPayload(this.encoder, bytes);
        eventBuilder.code = null;
        BuiltEvent event = eventBuilder.build();
        scheduler.executor.execute(new AlignScanTask(scheduler, eventConfig, callback, event));
    }
}
