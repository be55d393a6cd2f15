/* Stand-in for the Android Support Library v4 (support-v4 22.1.1, not served here); only the members
 * the daimajia slider 1.1.5 AAR calls, passed on to the framework / AndroidX. */
package android.support.v4.view;

import android.view.VelocityTracker;

public class VelocityTrackerCompat {
    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }
}
