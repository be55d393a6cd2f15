/* Stand-in for the Android Support Library v4 (support-v4 22.1.1, not served here); only the members
 * the daimajia slider 1.1.5 AAR calls. */
package android.support.v4.os;

import android.os.Parcel;

public interface ParcelableCompatCreatorCallbacks<T> {
    T createFromParcel(Parcel in, ClassLoader loader);

    T[] newArray(int size);
}
