/*
 * Holds a ResultRegistry and key; unregister releases that key, the same call
 * PendingResultObserver makes on ON_DESTROY.
 */
package app.result;

import androidx.activity.result.contract.ActivityResultContract;

public final class UnregisterLauncher extends BaseLauncher {
  public final ResultRegistry registry;
  public final String key;

  public UnregisterLauncher(
      ResultRegistry registry,
      String key,
      ActivityResultContract contract) {
    super(0);
    this.registry = registry;
    this.key = key;
  }

  public final void unregister() {
    this.registry.release(this.key);
  }
}
