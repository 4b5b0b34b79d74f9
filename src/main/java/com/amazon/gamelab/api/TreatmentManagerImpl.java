/*
 * Sets up the client for a treatment service and sends it allocation and recording commands. The
 * constructor builds a Web client with header, logging and signing interceptors, opens a
 * SQL-backed treatment cache, and gives both to a TreatmentCommandExecutorImpl along with the
 * endpoint. A per-install unique id is kept in SharedPreferences, so the context must be set
 * before any id lookup. Each public allocate or record call first checks that the executor and
 * context are set. It then builds a command carrying the current unique id and application key and
 * hands it to the executor.
 */
package com.amazon.gamelab.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.gamelab.api.callback.TreatmentCommandCallback;
import com.amazon.gamelab.api.exception.GameLabInitializationException;
import com.amazon.gamelab.api.interceptor.ClientInfoInterceptor;
import com.amazon.gamelab.api.interceptor.LogInterceptor;
import com.amazon.gamelab.api.interceptor.SDKInfoInterceptor;
import com.amazon.gamelab.api.interceptor.SignatureInterceptor;
import com.amazon.gamelab.api.util.Web;

import java.util.UUID;

@SuppressWarnings("unchecked")
final class TreatmentManagerImpl extends Loggable implements InternalInterfaces.TreatmentManager {

  private String privateKey;
  private String applicationKey;
  private String uniqueId;
  private TreatmentCommandExecutorImpl treatmentExecutor;
  private InternalInterfaces.TreatmentCache treatmentCache;
  private Context context;
  /**
   * Must exist before setPrivateKey runs, because setPrivateKey passes the key straight to it.
   */
  private SignatureInterceptor signer;

  @SuppressWarnings("unused")
  private static final String TAG = TreatmentManagerImpl.class.getSimpleName();

  /**
   * Delegates to the endpoint constructor, which builds a default Web through createWeb.
   */
  TreatmentManagerImpl(Context context, String applicationKey, String privateKey) {
    // The system property gamelab.endpoint points the manager at another service.
    this(context, applicationKey, privateKey,
        System.getProperty("gamelab.endpoint", "https://sdk-endpoint.example"));
  }

  TreatmentManagerImpl(Context context, String applicationKey, String privateKey,
      String endPoint) {
    this(context, applicationKey, privateKey, endPoint, createWeb(context));
  }

  /**
   * The order matters: the context comes first because the cache and the unique-id lookup both use
   * it, and the signer is created before setPrivateKey, which dereferences it.
   */
  TreatmentManagerImpl(Context context, String applicationKey, String privateKey,
      String endPoint, Web web) {
    setContext(context);

    setApplicationKey(applicationKey);

    // The opened cache is stored here and then read back by getTreatmentCache, so the executor
    // shares the same instance.
    setTreatmentCache(new SqlTreatmentCache(context).open());

    // The manager keeps the signing interceptor, so a later setPrivateKey also changes signing.
    signer = new SignatureInterceptor(privateKey);
    // Appended after any interceptors already on the supplied web, such as the header and log
    // interceptors from createWeb.
    web.addInterceptor(signer);
    setPrivateKey(privateKey);
    
    TreatmentCommandExecutorImpl commandExecutor = new TreatmentCommandExecutorImpl(context,
        getTreatmentCache(), web, endPoint);

    setTreatmentExecutor(commandExecutor);

    // Keeps an id already stored in preferences, so the same install reuses its id across runs.
    initializeUniqueId();
    
    // createWeb has already checked the logging flag while the constructor arguments were
    // evaluated, so this call does not add a LogInterceptor to this web.
    setLogEnabled(true);
  }

  /**
   * Each call builds a fresh Web. The LogInterceptor is included only if logging is on at the
   * moment of the call.
   */
  static Web createWeb(Context context) {
    Web web = new Web();
    web.addInterceptor(new SDKInfoInterceptor());
    web.addInterceptor(new ClientInfoInterceptor(context));
    if (Loggable.isLogEnabled()) {
      web.addInterceptor(new LogInterceptor());
    }

    return web;
  }

  /**
   * Generates and persists a random UUID only when neither memory nor preferences hold an id.
   */
  void initializeUniqueId() {
    if (getUniqueId() == null) {
      setUniqueId(UUID.randomUUID().toString());
    }
  }

  TreatmentCommandExecutorImpl getTreatmentExecutor() {
    return treatmentExecutor;
  }

  void setTreatmentExecutor(TreatmentCommandExecutorImpl treatmentExecutor) {
    this.treatmentExecutor = treatmentExecutor;
  }

  Context getContext() {
    return context;
  }

  void setContext(Context context) {
    this.context = context;
  }

  InternalInterfaces.TreatmentCache getTreatmentCache() {
    return treatmentCache;
  }

  void setTreatmentCache(InternalInterfaces.TreatmentCache treatmentCache) {
    this.treatmentCache = treatmentCache;
  }

  /**
   * Get the application key being used by this instance.
   * 
   * @return String application key
   */
  @Override
  public String getApplicationKey() {
    return applicationKey;
  }

  /**
   * Set the application key for this instance.
   * 
   * @param applicationKey
   *          sets as the application key
   */
  @Override
  public void setApplicationKey(String applicationKey) {
    this.applicationKey = applicationKey;
  }

  /**
   * Get the unique identifier for this instance
   * 
   * @return String unique identifer
   */
  @Override
  public String getUniqueId() {
    // Loads lazily from preferences and caches the first non-null value; if nothing is stored, the
    // result stays null and the next call queries again.
    if (uniqueId == null) {
      SharedPreferences prefs = context.getSharedPreferences(
          Constants.PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        uniqueId = prefs.getString(Constants.UNIQUE_ID_KEY, null);
      }
    }
    return uniqueId;
  }

  /**
   * Set the unique identifier for this instance
   * 
   * @param uniqueId
   *          sets the unique identifier
   */
  @Override
  public void setUniqueId(String uniqueId) {
    // A null argument is replaced by a random UUID, so this setter never leaves the field null.
    if (uniqueId != null) {
      this.uniqueId = uniqueId;
    } else {
      this.uniqueId = UUID.randomUUID().toString();
    }

    SharedPreferences prefs = context.getSharedPreferences(
        Constants.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Constants.UNIQUE_ID_KEY, this.uniqueId);
        // commit writes synchronously; its success flag is not checked.
        editor.commit();
      }
    }
  }

  /**
   * Sets the unique identifier and returns this instance
   * 
   * @param uniqueId
   *          sets the unique identifier
   */
  public TreatmentManagerImpl withUniqueId(String uniqueId) {
    // Fluent form of setUniqueId, so the new id is persisted too.
    setUniqueId(uniqueId);
    return this;
  }

  /**
   * Get the private key being used by this instance.
   * 
   * @return String private key
   */
  @Override
  public String getPrivateKey() {
    return privateKey;
  }

  /**
   * Set the private key for this instance.
   * 
   * @param privateKey
   *          sets as the private key
   */
  @Override
  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
    // Later requests signed by the shared interceptor use the new key.
    signer.setPrivateKey(privateKey);
  }

  @Override
  public TreatmentCommandHandle allocateTreatments(TreatmentCommandCallback callback,
      String... experimentNames) throws GameLabInitializationException {
    // Throws the unchecked GameLabInitializationException before any command is built.
    checkInitialized();

    InternalInterfaces.TreatmentCommand command = allocate(experimentNames);

    return treatmentExecutor.executeCommand(command, callback);
  }

  private InternalInterfaces.TreatmentCommand allocate(String... experimentNames) {

    // The id and key are read at call time, so a change made with a setter applies to the next
    // request.
    InternalInterfaces.TreatmentCommand command = treatmentExecutor.createCommand().allocateTreatments()
        .withUniqueId(getUniqueId()).withApplicationKey(getApplicationKey());

    // At most 10 experiment names are sent in one request
    int experimentsCount = 0;
    for (String experimentName : experimentNames) {
      // Names beyond Constants.MAX_ALLOCATIONS are dropped silently, keeping the earliest ones in
      // argument order; with no names, the command is still sent with none.
      if (experimentsCount >= Constants.MAX_ALLOCATIONS) {
        break;
      }

      command.addExperimentName(experimentName);
      experimentsCount++;
    }

    return command;
  }

  @Override
  public TreatmentCommandHandle allocateAndRecordTreatments(
      TreatmentCommandCallback callback, String... experimentNames)
      throws GameLabInitializationException {

    checkInitialized();

    InternalInterfaces.TreatmentCommand command = allocateAndRecord(experimentNames);

    return treatmentExecutor.executeCommand(command, callback);
  }

  private InternalInterfaces.TreatmentCommand allocateAndRecord(String... experimentNames) {
    // Reuses allocate, so the same cap on names applies before the record flag is chained on.
    return allocate(experimentNames).recordAppliedTreatments();
  }

  @Override
  public void recordAppliedTreatments(Treatment... appliedTreatments)
      throws GameLabInitializationException {

    checkInitialized();

    InternalInterfaces.TreatmentCommand command = recordApplied(appliedTreatments);

    // A null callback means no completion notice, and the returned handle is discarded.
    treatmentExecutor.executeCommand(command, null);
  }

  private InternalInterfaces.TreatmentCommand recordApplied(Treatment... appliedTreatments) {

    // No cap is applied here; every treatment passed in is forwarded.
    return treatmentExecutor.createCommand().recordAppliedTreatments()
        .withUniqueId(getUniqueId()).withApplicationKey(getApplicationKey())
        .forAppliedTreatments(appliedTreatments);
  }

  private void checkInitialized() {
    // Both are set by the constructor, so this guards against later setters clearing them.
    if (getTreatmentExecutor() == null || getContext() == null) {
      throw new GameLabInitializationException("The TreatmentManager has not been initialized");
    }
  }
}
