package com.amazon.gamelab.api;

import java.util.HashSet;
import java.util.Set;

/**
 * TreatmentCommand implementation
 */
final class TreatmentCommandImpl extends Loggable implements InternalInterfaces.TreatmentCommand {
    /**
     * Fields have no locking. Writes made before executeCommand reach the worker thread because
     * submitting to the executor publishes them; later writes are not guaranteed to be seen.
     */
    private static final String TAG = "TreatmentCommandImpl";

    /**
     * command flags
     */
    private boolean allocateCommand = false;
    /**
     * The two flags are independent; one command can both allocate and record applied treatments.
     */
    private boolean recordAppliedCommand = false;

    /**
     * list of experiment names
     */
    private Set<String> experimentNames = new HashSet<>();

    /**
     * list of applied treatments
     */
    private Set<Treatment> appliedTreatments = new HashSet<>();

    /**
     * the unique ID to associate with the command
     */
    private String uniqueId = "";

    /**
     * the application key associated with the application
     */
    private String applicationKey = "";

    /**
     * Constructor building the command object
     */
    TreatmentCommandImpl() {
    }

    /**
     * Specifies that the TreatmentCommand should allocate treatments.
     *
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand allocateTreatments() {
        this.allocateCommand = true;
        return this;
    }

    /**
     * Determines whether the TreatmentCommand is to allocate treatments
     *
     * @return true, if specified it is to allocate, false otherwise
     */
    @Override
    public boolean isAllocateCommand() {
        return allocateCommand;
    }

    /**
     * Specifies that the TreatmentCommand should record applied treatments.
     *
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand recordAppliedTreatments() {
        this.recordAppliedCommand = true;
        return this;
    }

    /**
     * Determines whether the TreatmentCommand is to record applied treatments
     *
     * @return true, if specified it is to record, false otherwise
     */
    @Override
    public boolean isRecordAppliedCommand() {
        return recordAppliedCommand;
    }

    /**
     * Allows chaining of application key, instead of directly calling setApplicationKey method
     *
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand withApplicationKey(final String applicationKey) {
        this.setApplicationKey(applicationKey);
        return this;
    }

    /**
     * Gets the application key
     *
     * @return the application key
     */
    @Override
    public String getApplicationKey() {
        return this.applicationKey;
    }

    /**
     * Sets the application key (if passing through other methods and need to just set application key to this object)
     *
     * @param applicationKey the application key
     */
    @Override
    public void setApplicationKey(final String applicationKey) {
        // No null check here, so a null key replaces the empty-string default.
        this.applicationKey = applicationKey;
    }

    /**
     * Adds an experiment name to the command.
     *
     * @param experimentName experiment name to add
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand forExperimentName(final String experimentName) {
        if (experimentName != null) {
            addExperimentName(experimentName);
        }

        return this;
    }

    /**
     * Add a set of experiment names to the command.
     *
     * @param experimentNames set of experiment names
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand forExperimentNames(final String... experimentNames) {
        if (experimentNames != null) {
            // Null elements are dropped by addExperimentName.
            for (String experimentName : experimentNames) {
                addExperimentName(experimentName);
            }
        }

        return this;
    }

    /**
     * Adds one experiment to the existing list
     * @param experimentName the experiment name
     */
    @Override
    public void addExperimentName(String experimentName) {
        // Null names are dropped and duplicates ignored, so adding "a", "a", null leaves just "a".
        if (experimentName != null && !this.experimentNames.contains(experimentName)) {
            this.experimentNames.add(experimentName);
        }
    }

    /**
     * Returns a set of experiment names for this TreatmentCommand object.
     *
     * @return set of experiment names
     */
    @Override
    public Set<String> getExperimentNames() {
        // Returns the live set. The executor copies it when the command is executed, so changes
        // made afterwards do not reach the running task.
        return this.experimentNames;
    }

    /**
     * Add a treatment to record to the command.
     *
     * @param appliedTreatment treatment
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand forAppliedTreatment(final Treatment appliedTreatment) {
        if (appliedTreatment != null) {
            this.addAppliedTreatment(appliedTreatment);
        }

        return this;
    }

    /**
     * Add treatments to record to the command.
     *
     * @param appliedTreatments treatments
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand forAppliedTreatments(final Treatment... appliedTreatments) {
        // A null array and null elements are both ignored.
        if (appliedTreatments != null) {
            for (final Treatment treatment : appliedTreatments) {
                this.addAppliedTreatment(treatment);
            }
        }

        return this;
    }

    /**
     * Adds a {@link Treatment} to the list of applied treatments
     *
     * @param appliedTreatment treatment to add
     */
    @Override
    public void addAppliedTreatment(final Treatment appliedTreatment) {
        if (appliedTreatment != null) {
            // Treatment does not override equals or hashCode, so duplicates are found by identity.
            // The same object added twice is kept once, but two identical-looking treatments are
            // both kept.
            if (!this.appliedTreatments.contains(appliedTreatment)) {
                this.appliedTreatments.add(appliedTreatment);
            }
        }
    }

    /**
     * Returns a set of applied treatments
     *
     * @return set of applied treatments
     */
    @Override
    public Set<Treatment> getAppliedTreatments() {
        return this.appliedTreatments;
    }

    /**
     * Allows chaining of uniqueId, instead of directly calling setUniqueId
     *
     * @return calling command object for method chaining to add additional commands
     */
    @Override
    public InternalInterfaces.TreatmentCommand withUniqueId(final String uniqueId) {
        this.setUniqueId(uniqueId);
        return this;
    }

    /**
     * Gets the unique ID.
     *
     * @return the unique ID
     */
    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Sets the unique ID
     *
     * @param uniqueId the unique ID
     */
    @Override
    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
