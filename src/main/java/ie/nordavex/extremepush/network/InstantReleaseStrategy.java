package ie.nordavex.extremepush.network;

/**
 * Sends every hit as soon as it is stored.
 */
class InstantReleaseStrategy<T> extends HitStrategy<T> {

    InstantReleaseStrategy(BundleMemory<T> memory, StrategyDelegate<T> delegate, boolean isTag) {
        super(memory, delegate, isTag);
    }

    @Override
    protected void onElementSaved() {
        // Not held back by a batch still in flight: nothing would release these hits when it is
        // answered. A batch that fails is put back and goes out with the next hit.
        mDelegate.sendElements(mMemory.drain());
    }
}
