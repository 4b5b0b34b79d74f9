/*
 * Called with the command's handle once a treatment command completes.
 */
package com.amazon.gamelab.api.callback;

import com.amazon.gamelab.api.TreatmentCommandHandle;

public interface TreatmentCommandCallback {
  void onCommandComplete(TreatmentCommandHandle handle);
}
