package com.amazon.gamelab.api;

import android.content.Context;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;

/**
 * Static class to access the GameLab manager.
 * The Treatment Manager is the crux of GameLab.
 * This manager is the class that handles retrieving Treatments from the GameLab Treatment Service,
 * recording what treatments have been applied to the Game so that we can measure the outcome of the test,
 * and returning a Treatment with basic defaults if it can't retrieve a previous Treatment or from the GameLab Service.
 */
public final class TreatmentManager {

    /**
     * Null until one of the initialize methods runs. The getters and setUniqueId call through it
     * without a null check; the allocate and record methods throw GameLabInitializationException.
     */
    private static InternalInterfaces.TreatmentManager treatmentManager;

    private static InternalInterfaces.TreatmentManager initialized() throws GameLabInitializationException {
        if (treatmentManager == null) {
            throw new GameLabInitializationException("The TreatmentManager has not been initialized");
        }
        return treatmentManager;
    }

    /**
     * Static initialize method needs to be called to create the manager or reset Application and Private key.
     * If this method is called after the manager is created, it will update the application and private keys.
     * @param context Android context
     * @param applicationKey Application key
     * @param privateKey Application private key
     */
    public static void initialize(Context context, String applicationKey, String privateKey) {
        // Only the first call builds the manager and keeps its context. Later calls only swap the
        // two keys and ignore the context passed in.
        if (treatmentManager == null) {
            treatmentManager = new TreatmentManagerImpl(context, applicationKey, privateKey);
        } else {
            treatmentManager.setApplicationKey(applicationKey);
            treatmentManager.setPrivateKey(privateKey);
        }
    }

    /**
     * Package-private method used for testing.  Allows you to explicitly initialize the TreatmentManager with a mock.
     * @param manager mock of TreatmentManager
     */
    static void initialize(final InternalInterfaces.TreatmentManager manager) {
        // Replaces any existing manager outright, including one built by the public initialize.
        treatmentManager = manager;
    }

    /**
     * Getter for application key.  Can be used to verify that the key is properly set.
     * @return Application key
     */
    public static String getApplicationKey() {
        return treatmentManager.getApplicationKey();
    }

    /**
     * The unique id represents the current treatment allocating device.
     * GameLab will use this as the primary method of identifying this current device.
     * @return the unique ID that will be used by GameLab to identify the current treatment allocating device
     */
    public static String getUniqueId() {
        return treatmentManager.getUniqueId();
    }

    /**
     * Set the unique id that represents the current treatment allocating device.  Should be called every time the app starts up to make sure
     * that GameLab is tracking the correct unique ID and doesn't go out of sync.
     * @param uniqueId the unique ID of the current device
     */
    public static void setUniqueId(final String uniqueId) {
        treatmentManager.setUniqueId(uniqueId);
    }

    /**
     * The allocate treatment call that will retrieve the client's currently applied treatments if they are not expired,
     * or request an update to currently allocated treatments based on the configured Unique ID.
     * If previously allocated Treatments have not expired, they are returned from the Local Cache,
     * otherwise the Treatment Allocation Server is contacted to request the required Treatment information.
     * @param callback Callback that will be invoked when the allocation is complete.
     * @param testNames Names of the test(s) that are to be allocated.
     * @return The treatment command handle that can be used to poll the status of the treatment allocation.
     * @throws GameLabInitializationException if the TreatmentManager was not initialized.
     */
    public static TreatmentCommandHandle allocateTreatments(final TreatmentCommandCallback callback, final String... testNames) throws GameLabInitializationException {
        return initialized().allocateTreatments(callback, testNames);
    }

    /**
     * This call will retrieve the client's currently applied treatment(s) if they are not expired, or request an update
     * to currently allocated treatments based on the configured uniqueID.
     * If previously allocated Treatments have not expired, they are returned from the Local Cache,
     * otherwise the treatment allocation server is contacted in order to get the appropriate treatment information.
     * This method automatically records which treatments were applied to GameLab so we can measure the results.
     * It should be used whenever a Game applies a Treatment.
     * @param callback Callback that will be invoked when the allocation is complete.
     * @param testNames Names of the test(s) that are to be allocated.
     * @return The treatment command handle that can be used to poll the status of the treatment allocation.
     * @throws GameLabInitializationException if the TreatmentManager was not initialized.
     */
    public static TreatmentCommandHandle allocateAndRecordTreatments(final TreatmentCommandCallback callback, final String... testNames) throws GameLabInitializationException {
        return initialized().allocateAndRecordTreatments(callback, testNames);
    }

    /**
     * This call is used by the client to record any treatments that they have previously received via a call to AllocateTreatments.
     * This records what treatments were applied to GameLab so we can measure the results.
     * It should be used whenever the a Game applies the allocated Treatment in cases where
     * allocate and apply are separate (e.g. asynchronous allocation).
     * @param appliedTreatments Treatments that will be recorded as being applied.
     * @throws GameLabInitializationException if the TreatmentManager was not initialized.
     */
    public static void recordAppliedTreatments(final Treatment... appliedTreatments) throws GameLabInitializationException {
        initialized().recordAppliedTreatments(appliedTreatments);
    }
}
