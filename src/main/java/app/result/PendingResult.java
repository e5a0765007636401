/*
 * Pairs a result callback with the contract that parses its raw result; PendingResultObserver
 * stores one per key in the registry's keyToCallback map while started.
 */
package app.result;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class PendingResult {
  public final ActivityResultCallback callback;
  public final ActivityResultContract contract;

  public PendingResult(
      ActivityResultCallback callback,
      ActivityResultContract contract) {
    this.callback = callback;
    this.contract = contract;
  }
}
