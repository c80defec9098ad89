/*
 * Builds the batching strategies that hold tag and impression events and release them to the
 * ConnectionManager. Each method pairs a file-backed BundleMemory, placed in the app's files
 * directory and sized by the caller, with a StrategyDelegate. The delegate stamps new items with
 * the current time in seconds and sends a non-empty list through the ConnectionManager. The
 * requested Type picks instant, manual or visibility-based release. The trailing boolean given to
 * each strategy is true for tags and false for impressions.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.File;
import java.util.List;

class HitStrategyFactory {

    private static final String TAG = HitStrategyFactory.class.getSimpleName();

    /**
     * Tags and impressions use separate files, so each strategy keeps its own backlog.
     */
    private static final String TAGS_FILE = "tags_log.txt";
    private static final String IMPRESSIONS_FILE = "imps_log.txt";


    /**
     * connectionManager must already return a usable Context, because getFilesDir is read here to
     * place the backing file.
     */
    public static HitStrategy getTagStrategy(final ConnectionManager connectionManager, HitStrategy.Type type, int size) {
        BundleMemory<TagItem> tagBunlde = new BundleMemory<>(
                new File(connectionManager.getContext().getFilesDir(), TAGS_FILE),
                size
        );
        StrategyDelegate<TagItem> actions = new StrategyDelegate<TagItem>() {
            @Override
            public TagItem createElement(String event) {
                // Milliseconds are integer-divided down to whole seconds: for example, 12,345 ms
                // becomes 12.
                return new TagItem(System.currentTimeMillis() / 1000L, event);
            }

            @Override
            public TagItem createElement(String event, String message) {
                return new TagItem(System.currentTimeMillis() / 1000L, event, message);
            }

            @Override
            public void sendElements(List<TagItem> elements) {
                // Null or empty lists are skipped, so no empty request is sent. Any exception from
                // sending is caught and logged here and never reaches the strategy.
                try {
                    if (elements != null && !elements.isEmpty()) {
                        connectionManager.sendTagsBundle(elements);
                    }
                } catch (Exception e) {
                    LogEventsUtils.sendLogTextMessage(TAG, TAG + "error sending elements");
                }
            }
        };

        switch (type) {
            case INSTANT:
                return new InstantReleaseStrategy<>(tagBunlde, actions, true);

            case MANUAL:
                return new ManualReleaseStrategy<>(tagBunlde, actions, true);

            // Any Type other than INSTANT or MANUAL falls back to visibility-based release.
            default:
                return new VisibilityReleaseStrategy<>(tagBunlde, actions, true);

        }
    }

    /**
     * Same shape as getTagStrategy, but it uses the impressions file and sendImpressionsBundle.
     */
    public static HitStrategy getImpressionStrategy(final ConnectionManager connectionManager, HitStrategy.Type type, int size) {
        // The impressions backlog lives in its own file, apart from the tags file.
        BundleMemory<ImpressionItem> impressionBunlde = new BundleMemory<>(
                new File(connectionManager.getContext().getFilesDir(), IMPRESSIONS_FILE),
                size
        );
        StrategyDelegate<ImpressionItem> actions = new StrategyDelegate<ImpressionItem>() {
            @Override
            public ImpressionItem createElement(String event) {
                return new ImpressionItem(System.currentTimeMillis() / 1000L, event);
            }

            @Override
            public ImpressionItem createElement(String event, String message) {
                return new ImpressionItem(System.currentTimeMillis() / 1000L, event, message);
            }

            @Override
            public void sendElements(List<ImpressionItem> elements) {
                try {
                    // As with tags, nothing is sent for a null or empty list, and send errors stop
                    // here.
                    if (elements != null && !elements.isEmpty()) {
                        connectionManager.sendImpressionsBundle(elements);
                    }
                } catch (Exception e) {
                    LogEventsUtils.sendLogTextMessage(TAG, TAG + "error sending elements");
                }
            }
        };

        switch (type) {
            case INSTANT:
                return new InstantReleaseStrategy<>(impressionBunlde, actions, false);

            case MANUAL:
                return new ManualReleaseStrategy<>(impressionBunlde, actions, false);

            default:
                // The switch is the same as for tags, with false in place of true for each
                // strategy.
                return new VisibilityReleaseStrategy<>(impressionBunlde, actions, false);

        }
    }
}
