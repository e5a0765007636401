/*
 * Ties one registry key's callback to a lifecycle: on start it registers the callback and flushes
 * results stored for the key while it was absent, on stop it unregisters it so later results are
 * held, and on destroy it releases the key from the registry.
 */
package app.result;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;

public final class PendingResultObserver implements LifecycleEventObserver {
  public final ResultRegistry registry;
  public final String key;
  public final ActivityResultCallback callback;
  public final ActivityResultContract contract;

  public PendingResultObserver(
      ResultRegistry registry,
      String key,
      ActivityResultCallback callback,
      ActivityResultContract contract) {
    this.registry = registry;
    this.key = key;
    this.callback = callback;
    this.contract = contract;
  }

  @Override
  public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
    if (Lifecycle.Event.ON_START.equals(event)) {
      // Get the saved value for any pending results
      Bundle pendingResultsBundle = this.registry.pendingResults;
      HashMap typedOutput = this.registry.pendingOutputs;

      // From this event until ON_STOP the callback is reachable under its key.
      this.registry.keyToCallback.put(this.key, new PendingResult(this.callback, this.contract));
      // Already-parsed outputs are handed over as they are; the entry is removed first so it is
      // delivered only once.
      if (typedOutput.containsKey(key)) {
        @SuppressWarnings("unchecked")
        Object output = typedOutput.get((String) key);
        typedOutput.remove((String) key);
        this.callback.onActivityResult(output);
      }
      // Raw results still need the contract's parseResult; both stores are checked, so one start
      // can deliver twice if both hold this key.
      ActivityResult result = pendingResultsBundle.getParcelable(key);
      if (result != null) {
        pendingResultsBundle.remove(key);
        this.callback.onActivityResult(contract.parseResult(result.getResultCode(), result.getData()));
      }
    } else if (Lifecycle.Event.ON_STOP.equals(event)) {
      this.registry.keyToCallback.remove(this.key);
    } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
      this.registry.release(this.key);
    }
  }
}
