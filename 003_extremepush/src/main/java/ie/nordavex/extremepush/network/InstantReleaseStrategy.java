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
        releaseElements();
    }
}
