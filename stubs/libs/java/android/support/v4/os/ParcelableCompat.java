/* Stand-in for the Android Support Library v4 (support-v4 22.1.1, not served here); only the members
 * the daimajia slider 1.1.5 AAR calls, passed on to the framework's ClassLoaderCreator. */
package android.support.v4.os;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCompat {
    public static <T> Parcelable.Creator<T> newCreator(final ParcelableCompatCreatorCallbacks<T> callbacks) {
        return new Parcelable.ClassLoaderCreator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return callbacks.createFromParcel(in, null);
            }

            @Override
            public T createFromParcel(Parcel in, ClassLoader loader) {
                return callbacks.createFromParcel(in, loader);
            }

            @Override
            public T[] newArray(int size) {
                return callbacks.newArray(size);
            }
        };
    }
}
