package ie.nordavex.extremepush.network;

import java.util.List;

/**
 * Decides when stored tags or impressions are sent. Every hit is first stored in the
 * BundleMemory; releaseElements sends everything stored as one batch, unless a batch of the same
 * kind is still being sent (BundleMemory.tLock / iLock), in which case the items wait for the
 * next release. The instant strategy sends at once, beside a batch in flight.
 */
public abstract class HitStrategy<T> {

    /**
     * INSTANT sends each hit at once, VISIBILITY keeps hits until the app goes to the background
     * or the store is full, MANUAL keeps them until releaseElements is called.
     */
    public enum Type {
        INSTANT,
        MANUAL,
        VISIBILITY
    }

    protected final BundleMemory<T> mMemory;
    protected final StrategyDelegate<T> mDelegate;
    /**
     * true for tags (tLock), false for impressions (iLock).
     */
    private final boolean mIsTag;

    HitStrategy(BundleMemory<T> memory, StrategyDelegate<T> delegate, boolean isTag) {
        mMemory = memory;
        mDelegate = delegate;
        mIsTag = isTag;
    }

    public void saveElement(String event) {
        mMemory.add(mDelegate.createElement(event));
        onElementSaved();
    }

    public void saveElement(String event, String value) {
        mMemory.add(mDelegate.createElement(event, value));
        onElementSaved();
    }

    /**
     * Puts back a batch that could not be sent; it goes out with the next release.
     */
    public void saveElements(List<T> elements) {
        mMemory.addAll(elements);
    }

    public void releaseElements() {
        List<T> batch;
        synchronized (BundleMemory.class) {
            if (mIsTag ? BundleMemory.tLock : BundleMemory.iLock) {
                return;
            }
            batch = mMemory.drain();
            if (batch.isEmpty()) {
                return;
            }
            if (mIsTag) {
                BundleMemory.tLock = true;
            } else {
                BundleMemory.iLock = true;
            }
        }
        mDelegate.sendElements(batch);
    }

    /**
     * Called after each new hit is stored.
     */
    protected abstract void onElementSaved();
}
