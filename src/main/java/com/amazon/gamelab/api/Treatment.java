package com.amazon.gamelab.api;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to represent a Treatment to the calling code. This is used in the callback function to allow the calling code to understand the
 * result of the allocateTreatments call. Treatments expire after a certain time, therefore another call to allocateTreatments should be made
 * before the Treatment expires.
 */

public class Treatment{

    private static final String TAG = "Treatment";
    static final String DEFAULT_TREATMENTGROUP = "DEFAULT";
    /**
     * A new Treatment starts as a default one: group DEFAULT with isDefault true. The two stay in
     * step because setTreatmentGroup recomputes isDefault on every call.
     */
    private String treatmentGroup = DEFAULT_TREATMENTGROUP;
    private Boolean isDefault = true;
    private Long treatmentId = null;
    private Long experimentId;
    private String experimentName;
    private Date appliedDate = null;
    private Date expirationDate;
    /**
     * ConcurrentHashMap lets factor reads skip the lock on this. It rejects null names and values,
     * so putting a null throws NullPointerException.
     */
    private Map<String, String> factors = new ConcurrentHashMap<>();
    private String applicationKey;
    private String uniqueId;
    private boolean isProd;
    private AllocationSource allocationSource;

    public enum AllocationSource {
        BASIC_ALLOCATION, CACHE, SERVICE
    }

    /**
     * Non-prod by default, so factor conversion failures are logged.
     */
    Treatment () {
        this(false);
    }

    /**
     * Allocation source starts as BASIC_ALLOCATION and changes only through setAllocationSource.
     */
    Treatment (boolean isProd) {
        this.isProd = isProd;
        this.allocationSource = AllocationSource.BASIC_ALLOCATION;
    }

    boolean getIsProd() {
        return isProd;
    }

    void setIsProd(boolean isProd) {
        this.isProd = isProd;
    }

    /**
     * Getter for allocation source.
     *
     * @return allocation source
     */
    public AllocationSource getAllocationSource() {
        // Field accessors lock on this so a treatment filled in on a worker thread reads
        // consistently from the caller's thread. isProd is read and written without the lock.
        synchronized (this) {
            return allocationSource;
        }
    }

    void setAllocationSource(AllocationSource allocationSource) {
        synchronized (this) {
            this.allocationSource = allocationSource;
        }
    }

    /**
     * The treatment ID for this Treatment. Null, if this Treatment was the default basic Treatment that the SDK allocates when it can't get
     * success from the a GameLab Service.
     *
     * @return treatment ID
     */
    Long getTreatmentId() {
        synchronized (this) {
            return treatmentId;
        }
    }

    void setTreatmentId(Long treatmentId) {
        synchronized (this) {
            this.treatmentId = treatmentId;
        }
    }

    Date getAppliedDate() {
        synchronized (this) {
            return appliedDate;
        }
    }

    void setAppliedDate(Date appliedDate) {
        synchronized (this) {
            this.appliedDate = appliedDate;
        }
    }

    /**
     * The experiment name for this Treatment.
     *
     * @return name of the experiment
     */
    public String getExperimentName() {
        synchronized (this) {
            return experimentName;
        }
    }

    void setExperimentName(String experimentName) {
        synchronized (this) {
            this.experimentName = experimentName;
        }
    }

    /**
     * The application key associated with this Treatment.
     *
     * @return key of the application key
     */
    public String getApplicationKey() {
        synchronized (this) {
            return applicationKey;
        }
    }

    void setApplicationKey(String applicationKey) {
        synchronized (this) {
            this.applicationKey = applicationKey;
        }
    }

    /**
     * The treatment group (e.g. A, B, C) that the device was allocated to.
     *
     * @return the treatment group that this {@link Treatment} was allocated to
     */
    public String getTreatmentGroup() {
        synchronized (this) {
            return treatmentGroup;
        }
    }

    void setTreatmentGroup(String treatmentGroup) {
        synchronized (this) {
            this.treatmentGroup = treatmentGroup;

            // The constant is compared first, so a null group counts as non-default instead of
            // throwing.
            if (DEFAULT_TREATMENTGROUP.equals(treatmentGroup)) {
                this.isDefault = true;
            } else {
                this.isDefault = false;
            }
        }
    }

    /**
     * The unique ID that is associated with this treatment device. This is an internal ID that is used for internal GameLab purposes.
     *
     * @return the unique ID associated with this device
     */
    public String getUniqueId() {
        synchronized (this) {
            return uniqueId;
        }
    }

    void setUniqueId(String uniqueId) {
        synchronized (this) {
            this.uniqueId = uniqueId;
        }
    }

    /**
     * The experiment ID for this Treatment. The experiment represents the range of treatments that the Treatment belongs to.
     *
     * @return experiment ID
     */
    Long getExperimentId() {
        synchronized (this) {
            return experimentId;
        }
    }

    void setExperimentId(Long experimentId) {
        synchronized (this) {
            this.experimentId = experimentId;
        }
    }

    void setExpirationDate(Date expirationDate) {
        synchronized (this) {
            this.expirationDate = expirationDate;
        }
    }

    Date getExpirationDate() {
        synchronized (this) {
            return this.expirationDate;
        }
    }

    /**
     * Checks if a Treatment has expired.
     *
     * @return true, if the Treatment has expired or has no expiration date (as a default one), false otherwise
     */
    public boolean isExpired() {
        synchronized (this) {
            Date currentDate = new Date();
            return this.expirationDate == null || currentDate.after(this.expirationDate);
        }
    }

    /**
     * Checks if the Treatment is the default basic Treatment. The default treatment is a special treatment (not associated with an actual
     * experiment) that the SDK allocates when it can't get success from the a GameLab Service.
     *
     * @return true, if this Treatment is a default basic treatment
     */
    public boolean isDefaultTreatment() {
        synchronized (this) {
            return isDefault;
        }
    }

    /**
     * Retrieves an int Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the int Factor value
     */
    public int getInt(String factor, int defaultValue) {
        int value = defaultValue;
        try {
            if (this.getAllFactors().containsKey(factor)) {
                // Integer.decode accepts a sign and radix prefixes: "42" gives 42, "0x1F" and
                // "#1F" give 31, and a leading zero means octal, so "010" gives 8.
                value = Integer.decode(factors.get(factor));
            }
        } catch (Exception ex) {
            // A malformed or out-of-range value leaves defaultValue in place. So does a null name,
            // because the NullPointerException from the map is caught here too. The failure is
            // logged only outside prod.
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to an int", ex);
            }
        }

        return value;
    }

    /**
     * Retrieves a long Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the long Factor value
     */
    public long getLong(String factor, long defaultValue) {
        long value = defaultValue;
        try {
            if (this.getAllFactors().containsKey(factor)) {
                value = Long.decode(factors.get(factor));
            }
        } catch (Exception ex) {
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a long", ex);
            }
        }

        return value;
    }

    /**
     * Retrieves a short Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the short Factor value
     */
    public short getShort(String factor, short defaultValue) {
        short value = defaultValue;
        try {
            if (this.getAllFactors().containsKey(factor)) {
                // Short covers -32768..32767, so "40000" fails to decode and defaultValue is
                // returned.
                value = Short.decode(factors.get(factor));
            }
        } catch (Exception ex) {
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a short", ex);
            }
        }

        return value;
    }

    /**
     * Retrieves a double Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the double Factor value
     */
    public double getDouble(String factor, double defaultValue) {
        double value = defaultValue;
        try {
            if (this.getAllFactors().containsKey(factor)) {
                // parseDouble reads "010" as 10.0, unlike getInt, which decodes it as octal 8.
                // "1.5e3" gives 1500.0.
                value = Double.parseDouble(factors.get(factor));
            }
        } catch (Exception ex) {
            if (!getIsProd()) {
                Log.i(TAG, "Factor could not be translated to a double", ex);
            }
        }

        return value;
    }

    /**
     * Retrieves a float Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the float Factor value
     */
    public float getFloat(String factor, float defaultValue) {
        float value = defaultValue;
        // This getter has no catch, so an unparseable value reaches the caller as
        // NumberFormatException.
        if (this.getAllFactors().containsKey(factor)) {
            value = Float.parseFloat(factors.get(factor));
        }

        return value;
    }

    /**
     * Retrieves a boolean Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the boolean Factor value
     */
    public boolean getBoolean(String factor, boolean defaultValue) {
        boolean value = defaultValue;
        if (this.getAllFactors().containsKey(factor)) {
            // parseBoolean is true only for "true" in any letter case. Any other stored text, such
            // as "yes" or "1", yields false, not defaultValue.
            value = Boolean.parseBoolean(factors.get(factor));
        }

        return value;
    }

    /**
     * Retrieves a String Factor within a Treatment.
     *
     * @param factor       the factor name
     * @param defaultValue the value to return if the Factor doesn't exist
     * @return the string Factor value
     */
    public String getString(String factor, String defaultValue) {
        String value = defaultValue;
        // A stored value is returned even when empty. defaultValue is used only when the name is
        // absent.
        if (this.getAllFactors().containsKey(factor)) {
            value = factors.get(factor);
        }

        return value;
    }

    /**
     * Checks if a Factor exists within a Treatment.
     *
     * @param factorName the factor name to check for
     * @return if the factor is found in the treatment
     */
    public boolean containsFactor(String factorName) {
        return this.getAllFactors().containsKey(factorName);
    }

    /**
     * Returns a map of all of the Treatment's Factors.
     *
     * @return a map containing the treatment's Factors
     */
    public Map<String, String> getAllFactors() {
        // Returns the live map, not a copy. Writes through it change this treatment, and
        // fromJsonString relies on that to load factors.
        return factors;
    }

    /**
     * Returns a JSON representation of this Treatment.
     *
     * @return a json string containing the treatment's data
     */
    String toJsonString() {
        return this.toJsonObject().toString();
    }

    /**
     * Returns a JSONObject representation of this Treatment.
     *
     * @return a json object containing the treatment's data
     */
    JSONObject toJsonObject() {
        // Key names here must match the ones fromJsonString reads, or a saved treatment will not
        // load back. The application key is stored under "applicationId".
        JSONObject json = new JSONObject();
        try {
            json.put("applicationId", this.getApplicationKey());
            json.put("treatmentId", this.getTreatmentId());
            json.put("experimentId", this.getExperimentId());
            json.put("experimentName", this.getExperimentName());
            json.put("uniqueId", this.getUniqueId());

            // org.json's put with a null value removes the key, so an unset date (or any null
            // field above) is left out. On reading, isNull treats a missing key as null, so the
            // round trip still gives null.
            if (this.getExpirationDate() == null) {
                json.put("expirationDate", null);
            } else {
                // Dates are stored as epoch milliseconds; a Date 1000 ms after the epoch is
                // written as 1000.
                json.put("expirationDate", this.getExpirationDate().getTime());
            }

            if (this.getAppliedDate() == null) {
                json.put("appliedDate", null);
            } else {
                json.put("appliedDate", this.getAppliedDate().getTime());
            }

            JSONObject treatmentJson = new JSONObject();
            treatmentJson.put("treatmentGroup", this.getTreatmentGroup());

            JSONArray factorsJson = new JSONArray();
            for (Map.Entry<String, String> kvp : this.getAllFactors().entrySet()) {
                JSONObject factor = new JSONObject();
                factor.put("name", kvp.getKey());
                factor.put("value", kvp.getValue().toString());

                factorsJson.put(factor);
            }

            treatmentJson.put("factors", factorsJson);

            json.put("treatment", treatmentJson);
        } catch (JSONException ex) {
            // On a JSON error the partly filled object is still returned, not null.
            if (!getIsProd()) {
                Log.e(TAG, "Failed to parse the treatment to json", ex);
            }
        }

        return json;
    }

    /**
     * Constructs a treatment object from the provided json string.
     * @param input the json string
     * @return constructed treatment, or null if the json could not be parsed
     */
    static Treatment fromJsonString(String input) {
        // The result is non-prod with allocation source BASIC_ALLOCATION, since neither value is
        // part of the JSON.
        Treatment t = new Treatment();
        try {
            JSONObject json = new JSONObject(input);
            if (!json.isNull("applicationId")) {
                t.setApplicationKey(json.getString("applicationId"));
            }

            if (!json.isNull("treatmentId")) {
                t.setTreatmentId(json.getLong("treatmentId"));
            }

            if (!json.isNull("experimentId")) {
                t.setExperimentId(json.getLong("experimentId"));
            }

            if (!json.isNull("experimentName")) {
                t.setExperimentName(json.getString("experimentName"));
            }

            if (!json.isNull("uniqueId")) {
                t.setUniqueId(json.getString("uniqueId"));
            }

            if (!json.isNull("expirationDate")) {
                t.setExpirationDate(new Date(json.getLong("expirationDate")));
            }

            if (!json.isNull("appliedDate")) {
                t.setAppliedDate(new Date(json.getLong("appliedDate")));
            }

            // getJSONObject throws when "treatment" is missing or not an object, and getJSONArray
            // does the same for "factors". Either case makes the whole method return null.
            JSONObject treatmentJson = json.getJSONObject("treatment");
            if (treatmentJson != null) {
                if (!treatmentJson.isNull("treatmentGroup")) {
                    // Setting the group also recomputes isDefault. Without a group the treatment
                    // stays DEFAULT.
                    t.setTreatmentGroup(treatmentJson.getString("treatmentGroup"));
                }

                JSONArray factors = treatmentJson.getJSONArray("factors");
                if (factors != null) {
                    for (int index = 0; index < factors.length(); index++) {
                        JSONObject factor = factors.getJSONObject(index);
                        if (factor != null) {
                            // Entries with a missing or null name or value are skipped, which also
                            // keeps nulls out of the ConcurrentHashMap.
                            if (!factor.isNull("name") && !factor.isNull("value")) {
                                String key = factor.getString("name");
                                String value = factor.getString("value");
                                t.getAllFactors().put(key, value);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // Any JSON error discards the partial treatment and returns null.
            t = null;
        }

        return t;
    }
}
