/*
 * Holds an IntentSender with its fill-in Intent and flag mask and values, and flattens them into a
 * Parcel in a fixed order; CREATOR is the Parcelable factory Android uses to read them back.
 */
package app.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates all the information needed to launch an intent sender.
 */
public final class IntentSenderRequest implements Parcelable {

  public static final Parcelable.Creator<IntentSenderRequest> CREATOR =
      new ParcelCreator(8);

  public final IntentSender sender;

  public final Intent intent;

  public final int flagsMask;

  public final int flagsValues;

  public IntentSenderRequest(
      IntentSender intentSender,
      Intent fillInIntent,
      int flagsMask,
      int flagsValues) {
    this.sender = intentSender;
    this.intent = fillInIntent;
    this.flagsMask = flagsMask;
    this.flagsValues = flagsValues;
  }

  @Override
  public final int describeContents() {
    return 0;
  }


  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // Fails fast with a NullPointerException naming dest. The four writes below fix the order
    // sender, intent, mask, values, and any reader must consume them in exactly that order.
    java.util.Objects.requireNonNull(dest, "dest");

    dest.writeParcelable(sender, flags);
    dest.writeParcelable(intent, flags);
    dest.writeInt(flagsMask);
    dest.writeInt(flagsValues);
  }
}
