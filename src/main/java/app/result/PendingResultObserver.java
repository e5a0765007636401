package app.result;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contract.ResultContract;

import java.util.HashMap;

public final class PendingResultObserver implements LifecycleEventObserver {
  public final activity.ResultRegistry registry;
  public final String key;
  public final SegmentUploadTask callback;
  public final ResultContract contract;

  public PendingResultObserver(
      activity.ResultRegistry registry,
      String key,
      SegmentUploadTask callback,
      ResultContract contract) {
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

      this.registry.keyToCallback.put(this.key, new PendingResult(this.callback, this.contract));
      if (typedOutput.containsKey(key)) {
        @SuppressWarnings("unchecked")
        Object output = typedOutput.get((String) key);
        typedOutput.remove((String) key);
        this.callback.onResult(output);
      }
      UploadCallback result = pendingResultsBundle.getParcelable(key);
      if (result != null) {
        pendingResultsBundle.remove(key);
        this.callback.onResult(contract.parseResult(result.resultCode, result.data));
      }
    } else if (Lifecycle.Event.ON_STOP.equals(event)) {
      this.registry.keyToCallback.remove(this.key);
    } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
      this.registry.release(this.key);
    }
  }
}
