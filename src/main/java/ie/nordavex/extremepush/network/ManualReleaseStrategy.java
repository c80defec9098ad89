package ie.nordavex.extremepush.network;

/**
 * Keeps hits until releaseElements is called (PushConnector.sendTags / sendImpressions).
 */
class ManualReleaseStrategy<T> extends HitStrategy<T> {

    ManualReleaseStrategy(BundleMemory<T> memory, StrategyDelegate<T> delegate, boolean isTag) {
        super(memory, delegate, isTag);
    }

    @Override
    protected void onElementSaved() {
    }
}
