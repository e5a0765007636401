package app.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity's own result registry: keys, their request codes and callbacks, and the results
 * that arrive while no callback is registered.
 */
public final class ResultRegistry {
    public final Activity activity;
    public final HashMap<String, Integer> keyToRequestCode = new HashMap<>();
    public final HashMap<Integer, String> requestCodeToKey = new HashMap<>();
    public final ArrayList<String> launched = new ArrayList<>();
    public final HashMap<String, PendingResult> keyToCallback = new HashMap<>();
    public final HashMap<String, Object> pendingOutputs = new HashMap<>();
    public final Bundle pendingResults = new Bundle();
    public int nextRequestCode = 1;

    public ResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public final ContractLauncher register(String key, LifecycleOwner owner, ActivityResultContract contract, ActivityResultCallback callback) {
        int requestCode = this.nextRequestCode++;
        this.keyToRequestCode.put(key, requestCode);
        this.requestCodeToKey.put(requestCode, key);
        owner.getLifecycle().addObserver(new PendingResultObserver(this, key, callback, contract));
        return new ContractLauncher(this, key, contract);
    }

    /** Starts the permission request or the activity that the contract makes of input. */
    public final void dispatch(int requestCode, ActivityResultContract contract, Object input) {
        Intent intent = contract.createIntent(this.activity, input);
        if (ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            this.activity.requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
        } else {
            this.activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Hands a result to its callback, or keeps it until the callback is registered again. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = this.requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        PendingResult pending = this.keyToCallback.get(key);
        if (pending != null && this.launched.contains(key)) {
            this.launched.remove(key);
            pending.callback.onActivityResult(pending.contract.parseResult(resultCode, data));
        } else {
            this.pendingOutputs.remove(key);
            this.pendingResults.putParcelable(key, new ActivityResult(resultCode, data));
        }
        return true;
    }

    public final void release(String key) {
        if (!this.launched.contains(key)) {
            Integer requestCode = this.keyToRequestCode.remove(key);
            if (requestCode != null) {
                this.requestCodeToKey.remove(requestCode);
            }
        }
        this.keyToCallback.remove(key);
        this.pendingOutputs.remove(key);
        this.pendingResults.remove(key);
    }
}
