package com.amazon.gamelab.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.amazon.gamelab.api.util.Web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TreatmentCommandProcessor implementation that send server side requests to the experiment web
 * service.  This class is responsible for calling the server to _request_ treatments and to 
 * inform the server that a particular treatment is applied (only after the game has applied the 
 * treatment).
 */
class HttpRequestProcessor extends TreatmentCommandProcessor {

	//////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////
	private static final String TAG = "HttpRequestProcessor";
	static protected final String TREATMENT_OPERATION_URL = "/1.0/applications/%s/treatments";
	
	/**
	 * Matched case-insensitively in retryAfter.
	 */
	static protected final String ALLOW_OPERATION_AFTER_HEADER = "x-amzn-Allow-Operation-After"; 
	
	//////////////////////////////////////////////////
    // Instance Variables 
    //////////////////////////////////////////////////	

	private Context context; // used to access system information
	private Web web;
	private String operationUrl;
	private InternalInterfaces.TreatmentCache treatmentCache;
	
	/**
	 * Epoch milliseconds before which record-applied commands are skipped. 0 means no wait.
	 * Created lazily by the accessors if null.
	 */
	private AtomicLong retryAfter;
	
	//////////////////////////////////////////////////
    // Constructors / Init
    //////////////////////////////////////////////////
	
    HttpRequestProcessor(
        Context context,
        InternalInterfaces.TreatmentCache in_cache, Web in_web, String in_endpoint) {
        this(null, context, in_cache, in_web, in_endpoint);
    }
    
	HttpRequestProcessor(
			TreatmentCommandProcessor nextProcessor,
			Context context,
			InternalInterfaces.TreatmentCache in_cache, Web in_web, String in_endpoint) {
		super(nextProcessor);
		setContext(context);
		this.setTreatmentCache(in_cache);
		this.setWeb(in_web);
		this.setOperationUrl(in_endpoint + TREATMENT_OPERATION_URL);
		
		// Starts at 0 so the first record-applied command is not held back.
		this.setRetryAfter(0L);
	}

	Web getWeb() { return this.web; }
	void setWeb(Web web) { this.web = web; }
	
	Context getContext() { return this.context; }
	void setContext(Context context) { this.context = context; }
	
	String getOperationUrl() { return this.operationUrl; }
	void setOperationUrl(String operationUrl) { this.operationUrl = operationUrl; }

    InternalInterfaces.TreatmentCache getTreatmentCache() { return this.treatmentCache; }
    void setTreatmentCache(InternalInterfaces.TreatmentCache cache) { this.treatmentCache = cache; }
    
    Long getRetryAfter() {
    	if (this.retryAfter == null) {
    		this.retryAfter = new AtomicLong(0);
    	}
    	return this.retryAfter.get();
    }
    void setRetryAfter(Long in_retryAfter) {
    	if (this.retryAfter == null) {
    		this.retryAfter = new AtomicLong(in_retryAfter);
    	} else {
    		this.retryAfter.set(in_retryAfter);
    	}
    }
    //////////////////////////////////////////////////
    // Core 
    //////////////////////////////////////////////////

    @Override
    void process(
			InternalInterfaces.TreatmentCommand command,
			Set<String> experimentsIn,
			Map<String, Treatment> treatmentsIn) {
    	

		// Any of these returns without touching experimentsIn or treatmentsIn.
		if (command == null ||
			treatmentsIn == null ||
			getWeb() == null ||
			!this.isDeviceConnected() ||
			mustWaitForRetry(command)) {
			return;
		}

		// build & execute a request against the treatment service
		Web.Request request = this.buildWebRequest(command, experimentsIn, treatmentsIn);
		String requestBody = this.buildRequest(command, experimentsIn, treatmentsIn);
		// A null body means JSON building failed. No call is made then.
		if (requestBody != null) {
			request.setPostBody(requestBody);
			
			// do the web call to the treatment service
			Web.Response response = web.execute(request);
			
			// parse the response and extract treatments
			if (response != null) {
				// Only a 200 changes state. A null response or any other code leaves the retry
				// time and inputs as they were.
				if (response.getCode() == 200) {
					
					// For allocate commands this is the stored value, so the write below keeps it.
					// Negative values are clamped to 0 (no wait).
					long retryAfter = retryAfter(response, command);
					if (retryAfter <= 0L) {
						retryAfter = 0L;
					}
					this.setRetryAfter(retryAfter);
					
					Map<String, Treatment> ret = parseTreatmentResponse(response.getResponse());
					// Service treatments replace any already held under the same experiment name.
					treatmentsIn.putAll(ret);
					
					this.cacheTreatments(ret);
					
					// Drops every experiment that has a treatment, old or new, so only unallocated
					// experiments remain in the set. A record-only command may come without one.
					if (experimentsIn != null) {
						experimentsIn.removeAll(treatmentsIn.keySet());
					}
				} else {
					this.LogResponse(response);
				}
			}
		}
	}
    
	/**
	 * The body is set separately in process, after buildRequest succeeds.
	 */
	Web.Request buildWebRequest(
			InternalInterfaces.TreatmentCommand command,
			Set<String> experimentsIn,
			Map<String, Treatment> treatmentsIn) {
		return new Web.Request()
			.setUrl(String.format(operationUrl, command.getApplicationKey()))
			.setMethod(Web.HttpMethod.POST);
	}
    
    /**
     * Caches each of the <key,value> treatment combos that were returned  
     * in the web response.
     */
    void cacheTreatments(Map<String, Treatment> in_treatments) {
    	if (in_treatments.size() <= 0) return;
    	for (Treatment treatment : in_treatments.values()) {
    		this.getTreatmentCache().put(treatment);
    	}
    }
    
    /**
     * Determines if the command represents an AllocateCommand or a RecordAppliedTreatment command.
     * Once it has done this, it can appropriately format the request.  Note that for each execution
     * of this method, there is the chance that the command represents both a RecordApplied command 
     * and an Allocation command.
     * 
     * @return the request body, or null if it could not be built
     */
    String buildRequest(InternalInterfaces.TreatmentCommand command, Set<String> experimentsIn, Map<String, Treatment> treatmentsIn) {
    	// Both parts can appear in one body. If neither applies, the result is "{}", not null, and
    	// is still sent.
    	JSONObject jsonRequest = null;
    	try {
	    	jsonRequest = new JSONObject();
	    	if (command.isAllocateCommand() && (experimentsIn != null) && (experimentsIn.size() > 0)) {

	    		JSONObject request = this.buildAllocationRequest(command, experimentsIn, treatmentsIn);
	    		if (request != null) {
		    		jsonRequest.put("treatmentAllocationRequest", request);	// attach the allocation request
	    		}
	    	}
	    	
	    	if (command.isRecordAppliedCommand() && (command.getAppliedTreatments() != null)
	    		&& (command.getAppliedTreatments().size() > 0)) {
	    		if (command.getAppliedTreatments() != null && command.getAppliedTreatments().size() > 0) {
	    			
		    		JSONObject appliedTreatmentRequest = this.buildRecordAppliedTreatmentsRequest(command, command.getAppliedTreatments());
		    		if (appliedTreatmentRequest != null) {
			    		jsonRequest.put("recordAppliedTreatmentRequest", appliedTreatmentRequest); // attach the applied treatments request
		    		}
	    		}
	    	}
    	} catch (JSONException e) {
    		// Any JSON error discards the whole body, so process sends nothing.
    		jsonRequest = null;
    		log(TAG, Log.ERROR, "Error building the server request",e);
    	}
    	String ret = null;
    	if (jsonRequest != null) {
    		log(TAG, Log.INFO, "Request: "+jsonRequest.toString());
    		ret = jsonRequest.toString();
    	}
    	return ret;
    }
    
    /**
     * Builds the allocation part of the server request: the unique id, the optional
     * "recordAsApplied" flag and one entry per requested experiment under "treatmentRequests".
     * Experiments that already have a treatment send that treatment's details along.
     */
	JSONObject buildAllocationRequest(InternalInterfaces.TreatmentCommand command,
					Set<String> experimentsIn, Map<String, Treatment> treatmentsIn) throws JSONException {
		
		JSONObject jsonRequest = new JSONObject();
    	// This uniqueId comes from the command, not from any treatment.
    	jsonRequest.put("uniqueId", command.getUniqueId());
    	
		if (command.isRecordAppliedCommand()) { // ask the service to record the allocation as applied
			jsonRequest.put("recordAsApplied", true);
		}
    	
		JSONArray jsonTreatmentRequests = new JSONArray();
    	for (String experiment : experimentsIn) {
    		Treatment treatmentToAllocate = new Treatment();
    		treatmentToAllocate.setExperimentName(experiment);
    		// An existing treatment replaces the bare one, so its ids and group go back to the
    		// service.
    		if (treatmentsIn.containsKey(experiment)) { 
    			treatmentToAllocate = treatmentsIn.get(experiment);	
    		}
    		JSONObject jsonTreatmentRequest = this.buildTreatmentRequest(treatmentToAllocate);
    		if (jsonTreatmentRequest != null) {
    			jsonTreatmentRequests.put(jsonTreatmentRequest);
    		}
    	}
    	
    	// Omitted rather than sent empty, which happens only when experimentsIn is empty.
    	if (jsonTreatmentRequests.length() > 0 ) {
    		jsonRequest.put("treatmentRequests", jsonTreatmentRequests);
		}
		return jsonRequest;
	}
    
	/**
	 * Builds the request that reports the given treatments as applied, listed
	 * under "appliedTreatments".
	 */
	JSONObject buildRecordAppliedTreatmentsRequest(InternalInterfaces.TreatmentCommand command, Set<Treatment> appliedTreatmentsIn) throws JSONException {
		
		JSONObject jsonRequest = new JSONObject();
		JSONArray jsonAppliedTreatments = new JSONArray();
		for (Treatment appliedTreatment : appliedTreatmentsIn) {
			JSONObject jsonAppliedTreatment = this.buildAppliedTreatmentRequest(appliedTreatment);
			if (jsonAppliedTreatment != null) {
				jsonAppliedTreatments.put(jsonAppliedTreatment);
			}
		}

		// Always present, possibly as an empty array. Null or default treatments add an empty
		// object here.
		jsonRequest.put("appliedTreatments", jsonAppliedTreatments);
		return jsonRequest;
	}

	/**
	 * Builds the json structure for one experiment of the allocation request: the experiment
	 * name and, for a non-default treatment, its experiment id, treatment id, treatment group
	 * and unique id.
	 */
	JSONObject buildTreatmentRequest(Treatment treatment) throws JSONException {
		// Never returns null. A null treatment yields an empty object.
		JSONObject jsonTreatmentRequest = new JSONObject();
		if (treatment != null) {
        	jsonTreatmentRequest.put("experimentName", treatment.getExperimentName());
        	
        	// only include these fields when the default treatment is not returned
        	if (!treatment.isDefaultTreatment()) {
        		jsonTreatmentRequest.put("experimentId", treatment.getExperimentId());
        		jsonTreatmentRequest.put("treatmentId", treatment.getTreatmentId());
        		jsonTreatmentRequest.put("treatmentGroup", treatment.getTreatmentGroup());
        		jsonTreatmentRequest.put("uniqueId", treatment.getUniqueId());
        	}
		}
		return jsonTreatmentRequest;
	}
	
	JSONObject buildAppliedTreatmentRequest(Treatment treatment) throws JSONException {
		JSONObject jsonTreatmentRequest = new JSONObject();
		// Never returns null. A null or default treatment yields an empty object.
		if (treatment != null && ! treatment.isDefaultTreatment()) {
        	jsonTreatmentRequest.put("experimentName", treatment.getExperimentName());
    		jsonTreatmentRequest.put("experimentId", treatment.getExperimentId());
    		jsonTreatmentRequest.put("treatmentId", treatment.getTreatmentId());
    		jsonTreatmentRequest.put("treatmentGroup", treatment.getTreatmentGroup());
    		jsonTreatmentRequest.put("uniqueId", treatment.getUniqueId());
    		
    		if (treatment.getAppliedDate() != null) {
                // Sent as epoch milliseconds.
                jsonTreatmentRequest.put("appliedDate", treatment.getAppliedDate().getTime());
    		}
		}
		return jsonTreatmentRequest;
	}
    
	/** 
     * {
  	  "applicationKey": "sampleApp",
  	  "uniqueId": "player123",
  	  "treatments": [
	    {
		  "experimentId": "EX1234",
		  "treatmentId": "TR5678",
		  "experimentName": "exp_name",
		  "treatmentGroup": "treatment1",
		  "expirationDate": 1000000019039,
		  "factors": [
			{
		      "name": "factor_name",
			  "value": "factor_value"
			}
		  ]
		}
	  ]
	 }
     */
    Map<String, Treatment> parseTreatmentResponse(String response) {
    	// Keyed by experiment name, so a later entry with the same name replaces an earlier one.
    	Map<String, Treatment> ret = new ConcurrentHashMap<String, Treatment>();
    	if (response != null) {
    	    int len = response.length();
    	    try {
	    	    if (len > 0) {
	    	    	JSONObject jsonObject = new JSONObject(response);
    	    		// Both keys are required. If either is missing, the outer catch returns an
    	    		// empty map.
    	    		String applicationKey = jsonObject.getString("applicationKey");
					String uniqueId = jsonObject.getString("uniqueId");
    	    		if (!jsonObject.isNull("treatments")) {
						JSONArray treatments = jsonObject.getJSONArray("treatments");

						Treatment treatment;
						JSONObject jsonTreatment;
						// An error stops the loop and drops the treatment being parsed. Entries
						// already added stay.
						try {
		    	    		for (int i=0;i< treatments.length();i++) {
		    	    			treatment = new Treatment();
		    	    			treatment.setApplicationKey(applicationKey);
		    	    			treatment.setUniqueId(uniqueId);
		    	    			jsonTreatment = treatments.getJSONObject(i);
		    	    			if (jsonTreatment != null) {
		    	    				treatment.setExperimentId(jsonTreatment.getLong("experimentId"));
		    	    				treatment.setTreatmentId(jsonTreatment.getLong("treatmentId"));
		    	    				treatment.setExperimentName(jsonTreatment.getString("experimentName"));
		    	    				// Read as epoch milliseconds.
		    	    				treatment.setExpirationDate(new Date(jsonTreatment.getLong("expirationDate")));
		    	    				treatment.setTreatmentGroup(jsonTreatment.getString("treatmentGroup"));
		    	    				treatment.setAllocationSource(Treatment.AllocationSource.SERVICE);
		    	    				if (!jsonTreatment.isNull("factors")) {
			    	    				JSONArray factors = jsonTreatment.getJSONArray("factors");
			    	    				if (factors != null) {
				    	    				JSONObject jsonFactor;
				    	    				String factorName;
				    	    				String factorValue;
			    	    					for (int j=0;j<factors.length();j++) {
			    	    						jsonFactor = factors.getJSONObject(j);
			    	        	    			if (jsonFactor != null) {
			    	        	    				factorName = jsonFactor.getString("name");
													factorValue = jsonFactor.getString("value");
													treatment.getAllFactors().put(factorName, factorValue);
				    	    					}
			    	    					}
			    	    				}
		    	    				}
		    	    			}
		    	    			ret.put(treatment.getExperimentName(), treatment);
		    	    		}
						} catch (JSONException e) {
							// keep the treatments parsed so far
							log(TAG, Log.ERROR, "Error parsing the treatment response.",e);
						}
    	    		}
	    	    }
    	    } catch (JSONException e) {
    	    	log(TAG, Log.ERROR, "Error parsing the server response body.",e);
    	    }
    	}
    	return ret;
    }
    
    void LogResponse(Web.Response response) {
    	log(TAG, Log.WARN, "Recieved a bad response: "+response);
    }
    

	/**
	 * A null command always waits, and allocate commands never do. Record-applied commands wait
	 * while now < retryAfter. With retryAfter 1000, now 999 waits and now 1000 proceeds; 0 never
	 * waits.
	 */
	boolean mustWaitForRetry(InternalInterfaces.TreatmentCommand command) {
		boolean ret = true;
		if (command != null) {
			if (command.isAllocateCommand()) { // allocate commands do not have a retry-after value 
				ret = false;
			} else { // only for the case of applied commands
				long now = System.currentTimeMillis();
				if (getRetryAfter() <= 0L || now >= getRetryAfter()) { // where timestamp is prior to now()
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Parses the x-amzn-Allow-Operation-After response header on the server web call
	 * and returns the time after which the client code may repeat the operation.
	 */
	private long retryAfter(Web.Response response, InternalInterfaces.TreatmentCommand command) {
		long ret = 0L;
		// Returning the stored value keeps it unchanged when process writes it back.
		if (command.isAllocateCommand()) { // allocate commands do not have a retry-after value and we do not want to update the counter
			ret = getRetryAfter();
		} else { // applied treatments have a retry-after time
			if (response.getHeaders() != null) {
				String headerValue = null;
				for (NameValuePair nvp : response.getHeaders()) {
					if (ALLOW_OPERATION_AFTER_HEADER.equalsIgnoreCase(nvp.getName())) {
						headerValue = nvp.getValue();
						break;
					}
				}
				
				// Accepts epoch milliseconds ("5000" means 5000 ms) or an HTTP date in the pattern
				// below. If both fail to parse, ret stays 0, meaning no wait.
				if (headerValue != null) {
					try {
						// try first to process the string as milliseconds since epoch
						ret = Long.parseLong(headerValue);
					} catch (NumberFormatException e) {
						try {
							// if the first fails, try the longer version
							SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
							Date date = dateFormat.parse(headerValue);
							if (date != null) {
								ret = date.getTime();
							}
						} catch (ParseException pe) {
							String errorMessage = "failed to parse 'x-amzn-Allow-Operation-After' response header: " + headerValue;
							log(TAG, Log.DEBUG, errorMessage, e);
						}
					}
					// Negative values become 0, the no-wait value.
					if (ret < 0) ret = 0; // make this consistent
				}
			}
		}
		return ret;
	}

    /**
     * True as soon as any network reports CONNECTED. A null manager, a null array or no connected
     * network gives false. If the check throws, true is kept.
     */
    private boolean isDeviceConnected() {
    	boolean ret = true;

    	try {
    		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (connectivityManager != null) {
		    	NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
		    	if (networkInfos != null) {
		    		for (int index=0; index < networkInfos.length; index++) { 
		    			if (networkInfos[index].getState() == NetworkInfo.State.CONNECTED) {
		    				return ret;
		    			}
		    		}
		    	}
		    }
		    ret = false;
    	} catch (Exception e) {
    		// the state could not be checked; assume the device is connected
    	}
    	return ret;
    }
}
