/*
 * Records init and activity lifecycle events in one process-wide instance and turns them into an
 * integration report. The on* methods set flags or bump counters under the instance lock; check
 * reads them under the same lock, then lists each module of the dispatcher with its version and
 * each server data state, and wraps the text through IntegrationResults. The status starts as
 * SUCCESS and becomes WARNING when init was called more than once or any state carries advice.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.LifecycleDispatcher;
import games.my.mrgs.internal.ServerDataRegistry;
import games.my.mrgs.internal.ServiceModule;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Collects what happened during init and the activity lifecycle, and reports it with the state of
 * each registered module.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IntegrationChecker {

    private static final IntegrationChecker instance = new IntegrationChecker();

    private String packageName;
    private boolean initStarted;
    private boolean initFinished;
    /**
     * Counts only the init calls after the first, which is why the report adds one.
     */
    private int duplicateInits;
    private int activitiesStarted;
    private int activitiesStopped;

    private IntegrationChecker() {
    }

    @NonNull
    public static IntegrationChecker getInstance() {
        return instance;
    }

    public synchronized void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public synchronized void onInitStarted() {
        initStarted = true;
    }

    public synchronized void onInitFinished() {
        initFinished = true;
    }

    public synchronized void onDuplicateInit() {
        duplicateInits++;
    }

    public synchronized void onActivityStarted() {
        activitiesStarted++;
    }

    public synchronized void onActivityStopped() {
        activitiesStopped++;
    }

    /**
     * Builds the result, logs it and gives it to the callback, if any, on the calling thread.
     * WARNING when init was repeated or a module gives advice, SUCCESS otherwise.
     */
    public void check(@NonNull MRGServiceParams params,
                      @NonNull LifecycleDispatcher dispatcher,
                      @Nullable Consumer<MRGSIntegrationCheckResult> callback) {
        MRGSIntegrationCheckResult.Status status = MRGSIntegrationCheckResult.Status.SUCCESS;
        StringBuilder message = new StringBuilder();

        // Only the recorded fields are read under the lock; the module list and server states are
        // gathered outside it, so the event methods are not held up meanwhile.
        synchronized (this) {
            message.append("MRGService integration check\n");
            message.append("package: ").append(packageName).append('\n');
            message.append("appId: ").append(params.getAppId()).append('\n');
            message.append("init started: ").append(initStarted)
                    .append(", finished: ").append(initFinished).append('\n');
            message.append("activities started: ").append(activitiesStarted)
                    .append(", stopped: ").append(activitiesStopped).append('\n');
            if (duplicateInits > 0) {
                status = MRGSIntegrationCheckResult.Status.WARNING;
                // Example: three init calls leave duplicateInits at 2, reported as called 3 times.
                message.append("MRGService initialization was called ").append(duplicateInits + 1)
                        .append(" times; only the first call counts. Call it once.\n");
            }
        }

        message.append("modules:\n");
        for (ServiceModule module : dispatcher.getModules()) {
            message.append('\t').append(module.getName()).append(' ')
                    .append(module.getVersionString()).append('\n');
        }

        for (ServerDataRegistry.ModuleData state : ServerDataRegistry.getInstance().getStates()) {
            message.append(state.getDescription()).append('\n');
            String advice = state.getAdvice();
            // Empty advice leaves the status unchanged; any other advice makes it WARNING and is
            // appended as it stands, with no newline added.
            if (!advice.isEmpty()) {
                status = MRGSIntegrationCheckResult.Status.WARNING;
                message.append(advice);
            }
        }

        MRGSIntegrationCheckResult result = IntegrationResults.create(status, message.toString());
        // The result is logged at debug level whether or not a callback was given.
        MRGSLog.d(result.toString());
        if (callback != null) {
            callback.accept(result);
        }
    }
}
