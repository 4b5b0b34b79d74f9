package com.amazon.gamelab.api;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;

import java.util.Map;
import java.util.Set;

/**
 * Internal Interfaces used by GameLab API
 *
 * Contains all non-public interfaces used by the GameLab API.
 */
class InternalInterfaces {

    /**
     * TreatmentCache implementation contract
     */
    public interface TreatmentCache {

        /**
         * Add a {@link Treatment} to the cache
         * @param treatment treatment to add
         * @return true if added
         */
        public boolean put(Treatment treatment);

        /**
         * Gets all currently "active" treatments for the specified experiments.
         *
         * @param experimentNames Set of experiment names to get treatments for.
         * @return Map of experiment:treatments retrieved from cache
         */
        public Map<String, Treatment> getActive(Set<String> experimentNames);

        /**
         * Get all treatments for the specified experiments.
         *
         * @param experimentNames Set of experiment names to get treatments for.
         * @return Map of experiment:treatments retrieved from cache
         */
        public Map<String, Treatment> get(Set<String> experimentNames);

        /**
         * Determine whether treatment is stored in cache
         * @param treatment treatment to look up
         * @return true if stored in cache
         */
        public boolean contains(Treatment treatment);
    }

    /**
     * Interface for {@link TreatmentCommand}
     */
    public interface TreatmentCommand {
        /**
         * Set unique Id to pass to {@link Treatment}.
         * @return reference to self
         */
        public TreatmentCommand withUniqueId(String uniqueId);

        public String getUniqueId();

        public void setUniqueId(String uniqueId);

        public TreatmentCommand withApplicationKey(String applicationKey);

        public String getApplicationKey();

        public void setApplicationKey(String applicationKey);

        public void addExperimentName(String experimentName);

        public Set<String> getExperimentNames();

        public TreatmentCommand allocateTreatments();

        public TreatmentCommand forExperimentName(String experimentName);

        public TreatmentCommand forExperimentNames(String... experimentName);

        public TreatmentCommand recordAppliedTreatments();

        public void addAppliedTreatment(Treatment treatment);

        public TreatmentCommand forAppliedTreatment(Treatment treatment);

        public TreatmentCommand forAppliedTreatments(Treatment... treatment);

        public Set<Treatment> getAppliedTreatments();

        public boolean isAllocateCommand();

        public boolean isRecordAppliedCommand();
    }

    /**
     * Interface defining the treatment allocation and recording APIs.
     */
    public interface TreatmentManager {

        public String getApplicationKey();

        public void setApplicationKey(String applicationKey);

        public String getPrivateKey();

        public void setPrivateKey(String privateKey);

        public String getUniqueId();

        public void setUniqueId(String uniqueId);

        public TreatmentCommandHandle allocateAndRecordTreatments(TreatmentCommandCallback callback, String... experimentNames) throws GameLabInitializationException;

        public TreatmentCommandHandle allocateTreatments(TreatmentCommandCallback callback, String... experimentNames) throws GameLabInitializationException;

        public void recordAppliedTreatments(Treatment... treatments) throws GameLabInitializationException;
    }

    /**
     * Interface for {@link TreatmentCommandExecutor}
     */
    public interface TreatmentCommandExecutor {
        public TreatmentCommand createCommand();
        public TreatmentCommandHandle executeCommand(TreatmentCommand treatmentCommand, TreatmentCommandCallback callback);
    }
}
