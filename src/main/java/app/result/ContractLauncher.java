/*
 * Launches a result contract through a shared ResultRegistry, found by its string key. launch2
 * needs the key to already have a request code in the registry, records the key in the registry's
 * launched set, then dispatches the input.
 */
package app.result;

import androidx.activity.result.contract.ActivityResultContract;

public final class ContractLauncher extends BaseLauncher {
  public final ResultRegistry registry;
  public final String key;
  public final ActivityResultContract contract;

  public ContractLauncher(
      ResultRegistry registry,
      String key,
      ActivityResultContract contract) {
    super(0);
    this.registry = registry;
    this.key = key;
    this.contract = contract;
  }

  @SuppressWarnings("unchecked")
  public final void launch2(Object input) {
    Integer requestCode = (Integer) this.registry.keyToRequestCode.get(this.key);
    if (requestCode != null) {
      // Marked before dispatching; the catch below removes it again if dispatch throws, so a
      // failed launch leaves no stale launched entry.
      this.registry.launched.add(key);
      try {
        this.registry.dispatch(requestCode, this.contract, input);
      } catch (Exception e) {
        this.registry.launched.remove(key);
        throw e;
      }
    } else {
      throw new IllegalStateException("Attempting to launch an unregistered "
          + "ActivityResultLauncher with contract " + this.contract + " and input " + input + ". You "
          + "must ensure the ActivityResultLauncher is registered before calling "
          + "launch().");
    }
  }
}
