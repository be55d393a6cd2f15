/* Stand-in for the Android Support Library v4 (support-v4 22.1.1, not served here); only the members
 * the daimajia slider 1.1.5 AAR calls, passed on to the framework / AndroidX. */
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    private final AccessibilityRecord record;

    private AccessibilityRecordCompat(AccessibilityRecord record) {
        this.record = record;
    }

    public static AccessibilityRecordCompat obtain() {
        return new AccessibilityRecordCompat(AccessibilityRecord.obtain());
    }

    public void setScrollable(boolean scrollable) {
        record.setScrollable(scrollable);
    }

    public void setItemCount(int count) {
        record.setItemCount(count);
    }

    public void setFromIndex(int index) {
        record.setFromIndex(index);
    }

    public void setToIndex(int index) {
        record.setToIndex(index);
    }
}
