/* Stand-in for the Android Support Library v4 (support-v4 22.1.1, not served here); only the members
 * the daimajia slider 1.1.5 AAR calls, passed on to the framework / AndroidX. */
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewGroup container) {
    }

    /**
     * Throws at once; the support library first hands this and destroyItem to older View-taking
     * overloads, absent here, so adapters overriding only those fail.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public float getPageWidth(int position) {
        return 1f;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
