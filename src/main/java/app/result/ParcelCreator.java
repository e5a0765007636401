package app.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind 8 reads an IntentSenderRequest back in the order it writes itself.
 */
public final class ParcelCreator implements Parcelable.Creator<IntentSenderRequest> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final IntentSenderRequest createFromParcel(Parcel source) {
        IntentSender sender = source.readParcelable(IntentSender.class.getClassLoader());
        Intent intent = source.readParcelable(Intent.class.getClassLoader());
        return new IntentSenderRequest(sender, intent, source.readInt(), source.readInt());
    }

    @Override
    public final IntentSenderRequest[] newArray(int size) {
        return new IntentSenderRequest[size];
    }
}
