package com.amazon.gamelab.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TreatmentCommandHandle implementation
 */
final class TreatmentCommandHandleImpl extends Loggable implements TreatmentCommandHandle {
    private static final String TAG = "TreatmentCmdHandleImpl";
    /**
     * Shared by all handles. addAndGet makes IDs unique within the process, starting at 1.
     */
    private static AtomicLong handleIdGenerator;

    static {
        handleIdGenerator = new AtomicLong();
    }

    /**
     * the unique ID and application key taken from the associated command object
     */
    private String uniqueId;
    private String applicationKey;

    /**
     * the unique ID assigned to this handle
     */
    private Long handleId = handleIdGenerator.addAndGet(1);

    /**
     * the latest status of the command
     */
    private TreatmentCommandStatus status;

    /**
     * the future object that is associated with this treatment command handle if the associated command was executed
     */
    private Future<?> task;

    /**
     * the callback object to call if the allocation has finished
     */
    private TreatmentCommandCallback callback;

    /**
     * list of experiment names found in the associated command object
     */
    private Set<String> experimentNames;

    /**
     * list of allocated treatments
     */
    private Map<String, Treatment> allocatedTreatments;

    /**
     * Constructs an TreatmentCommandHandle object from the specified {@link InternalInterfaces.TreatmentCommand} command object.
     *
     * @param treatmentCommand the associated {@link InternalInterfaces.TreatmentCommand} command object
     */
    TreatmentCommandHandleImpl(final InternalInterfaces.TreatmentCommand treatmentCommand,
                               final TreatmentCommandCallback callback) {
        //save the callback function, if any
        this.callback = callback;

        //copy of the experiment names
        this.experimentNames = new HashSet<>();

        // A null command still yields a usable handle with no experiments and empty unique ID and
        // application key. getTreatment answers such a handle with defaults.
        if (treatmentCommand != null) {
            //add all of the command experiment names
            if (treatmentCommand.getExperimentNames() != null) {
                this.experimentNames.addAll(treatmentCommand.getExperimentNames());
            }

            //snag the unique id from the command
            setUniqueId(treatmentCommand.getUniqueId());

            //snag the application key from the command
            setApplicationKey(treatmentCommand.getApplicationKey());

            //set the status
            setStatus(TreatmentCommandStatus.PENDING);
        } else {
            //empty string by default
            setUniqueId("");

            //empty string by default
            setApplicationKey("");

            //set the status
            setStatus(TreatmentCommandStatus.PENDING);
        }
    }

    /**
     * Gets the handle ID. Use this ID by the SDK to associate a set of treatments to the command that was used to allocate those treatments
     *
     * @return the handle ID
     */
    @Override
    public long getHandleId() {
        return this.handleId;
    }

    /**
     * Returns the set of experiment names found in the associated command object
     *
     * @return experiment names found in the associated command object
     */
    @Override
    public Set<String> getExperimentNames() {
        // Returns the handle's own set, filled once in the constructor.
        return this.experimentNames;
    }

    /**
     * Gets the application key
     *
     * @return applicationKey
     */
    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Sets the application key
     *
     * @param applicationKey the application key
     */
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    /**
     * Gets the unique ID
     *
     * @return uniqueId
     */
    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Sets the unique ID
     *
     * @param uniqueId the unique ID
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Sets the status
     *
     * @param status latest status of the command
     */
    public void setStatus(final TreatmentCommandStatus status) {
        // Status and results are written on the worker thread and read from callers, hence the
        // lock on this.
        synchronized (this) {
            this.status = status;
        }
    }

    /**
     * Returns the latest status of the Treatment allocating operation:<ul> <li>PENDING - The specified treatments are still in the process of
     * being allocated</li> <li>RUNNING - The specified treatments are currently being allocated, this may include making requests to the
     * GameLab Service</li> <li>FINISHED - The allocation has finished, however GameLab does not guarantee that a valid (i.e. non-default)
     * treatment will have been allocated.</li></ul>
     *
     * @return status of the associated command operation
     */
    @Override
    public TreatmentCommandStatus getStatus() {
        synchronized (this) {
            return this.status;
        }
    }

    /**
     * Sets the allocated treatments when the HTTP request to the GameLab Service has finished
     *
     * @param treatments List of allocated treatments
     */
    void setAllocatedTreatments(final Map<String, Treatment> treatments) {
        synchronized (this) {
            this.allocatedTreatments = treatments;
        }
    }

    /**
     * Retrieves the list of treatments that was allocated from the associated command object, if this method is called before the allocation
     * is finished, this method will wait for the task to finish.
     *
     * @return the list of treatments that was allocated
     */
    Map<String, Treatment> getAllocatedTreatments() {
        //check if the task is still running
        if (task != null) {
            // Blocks the calling thread until the task ends, unless the status is already
            // FINISHED, as it is by the time the callback runs.
            try {
                if (getStatus() != TreatmentCommandStatus.FINISHED) {
                    try {
                        task.get();
                    } catch (ExecutionException executionException) {
                        log(TAG, Log.ERROR, "Error getting the results from the task", executionException);
                    }
                }
            } catch (CancellationException cancelEx) {
                // A cancelled or interrupted wait is logged, and an interrupt is kept for the caller.
                // The map returned may then be null if the task never set it.
                log(TAG, Log.WARN, cancelEx.toString());
            } catch (InterruptedException interruptEx) {
                log(TAG, Log.WARN, interruptEx.toString());
                Thread.currentThread().interrupt();
            }
        }

        synchronized (this) {
            return this.allocatedTreatments;
        }
    }

    /**
     * Retrieves the {@link Treatment} object that was allocated from the associated command object.
     *
     * @param experimentName the experiment name that was used to allocate the treatment
     * @return the {@link Treatment} object that was allocated
     */
    @Override
    public Treatment getTreatment(String experimentName) {
        Treatment t;

        //wait for the all treatments to be allocated
        final Map<String, Treatment> treatments = getAllocatedTreatments();
        // A null name, missing results or an unallocated experiment yields a fresh DEFAULT-group
        // treatment carrying this handle's keys, instead of null.
        if (experimentName == null || treatments == null || !treatments.containsKey(experimentName)) {
            //create a default basic treatment
            t = new Treatment();
            t.setApplicationKey(getApplicationKey());
            t.setExperimentName(experimentName);
            t.setUniqueId(getUniqueId());
        } else {
            t = treatments.get(experimentName);
        }

        return t;
    }

    /**
     * Executes the callback with this handle on the main thread
     */
    public void doCallback() {
        if (callback != null) {
            // Posting to the main looper runs the callback on the UI thread after the worker has
            // set the results, so the callback can call getTreatment without waiting.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCommandComplete(TreatmentCommandHandleImpl.this);
                }
            });
        }
    }

    /**
     * Sets the task associated with this treatment command handle.
     *
     * @param task Future object that is associated with this treatment command handle if the associated command was executed
     */
    public void setTask(final Future<?> task) {
        // Set by the executor right after submitting. While it is null, getAllocatedTreatments
        // returns whatever results exist without waiting.
        this.task = task;
    }
}
