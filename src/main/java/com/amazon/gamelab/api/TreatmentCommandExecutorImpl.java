package com.amazon.gamelab.api;

import android.content.Context;
import android.util.Log;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.util.Web;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * TreatmentCommandExecutor implementation
 */
final class TreatmentCommandExecutorImpl extends Loggable implements InternalInterfaces.TreatmentCommandExecutor {
    private static final String TAG = "TreatmentCmdExecutor";

    /**
     * Context
     */
    private Context context;
    /**
     * One pool of four threads is shared by every executor instance. Further commands queue, and
     * their handles stay PENDING until a thread frees up.
     */
    private static ExecutorService executor;

    private TreatmentCommandProcessor pipeline;

    static {
        executor = Executors.newFixedThreadPool(4);
    }

    /**
     * Constructor
     *
     * @param context
     * @param treatmentCache
     * @param web
     * @param endpoint
     */
    TreatmentCommandExecutorImpl(final Context context,
                                 final InternalInterfaces.TreatmentCache treatmentCache,
                                 final Web web,
                                 final String endpoint) {
        setContext(context);

        //build pipeline for processing
        pipeline = new AllocateDefaultsProcessor();
        // chainProcessor returns the processor it was given, so each call links onto the previous
        // one. The stages run defaults, cache, applied date, then HTTP.
        pipeline
                .chainProcessor(new RetrieveFromCacheProcessor(treatmentCache))
                .chainProcessor(new SetAppliedDateProcessor())
                .chainProcessor(new HttpRequestProcessor(context, treatmentCache, web, endpoint));
    }

    /**
     * Creates a command object for allocating and recording treatments.
     *
     * @return the command object
     */
    @Override
    public InternalInterfaces.TreatmentCommand createCommand() {
        return new TreatmentCommandImpl();
    }

    /**
     * App context setter
     *
     * @param context
     */
    void setContext(final Context context) {
        this.context = context;
    }

    /**
     * App context getter
     *
     * @return app context
     */
    Context getContext() {
        return this.context;
    }

    /**
     * Executes the provided {@link InternalInterfaces.TreatmentCommand} and invokes the provided {@link TreatmentCommandCallback} callback
     * function after the command has finished executing.
     *
     * @param command  the command object that will provide the instructions for what to execute
     * @param callback callback function that will be called after the allocation and recording has finished executing
     * @return the handle that provides various ways to query the state of the execution
     */
    @Override
    public TreatmentCommandHandle executeCommand(final InternalInterfaces.TreatmentCommand command,
                                                 final TreatmentCommandCallback callback) {
        //new treatment command handle
        final TreatmentCommandHandleImpl handle = new TreatmentCommandHandleImpl(command, callback);

        //make sure that the command isn't null
        if (command != null) {
            //we use a thread safe map to collect the allocated treatments
            final Map<String, Treatment> result = new ConcurrentHashMap<>();
            // The processors get their own copy of the names, so the command's set and the running
            // task never share one collection.
            final Set<String> experiments = new HashSet<>(command.getExperimentNames());

            //submit the task
            final Future<?> task = executor.submit(new Runnable() {
                @Override
                public void run() {
                    //update the status
                    handle.setStatus(TreatmentCommandStatus.RUNNING);

                    //execute the processor pipeline to perform the allocate treatment request
                    try {
                        pipeline.doProcess(command, experiments, result);
                    } catch (Exception ex) {
                        // Failures are only logged, so the partial result, the FINISHED status and
                        // the callback still happen.
                        log(TAG, Log.ERROR, "Error occurred while executing the command", ex);
                    }

                    //set the results
                    handle.setAllocatedTreatments(result);

                    //update the status
                    handle.setStatus(TreatmentCommandStatus.FINISHED);

                    //call back to the caller when we finish the treatment command
                    if (!executor.isShutdown() && !Thread.currentThread().isInterrupted()) {
                        // Status is already FINISHED when the callback fires. The callback is
                        // skipped if the pool is shut down or the task thread was interrupted, as
                        // by Future.cancel(true).
                        handle.doCallback();
                    }
                }
            });

            //save the task
            handle.setTask(task);
        }

        // With a null command no task is submitted: the handle stays PENDING and its getTreatment
        // returns defaults.
        return handle;
    }
}
