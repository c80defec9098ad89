package ie.nordavex.extremepush.network;

import java.util.List;

/**
 * What a HitStrategy needs from its owner: how to build an element from a hit and how to send a
 * batch of them.
 */
interface StrategyDelegate<T> {

    T createElement(String event);

    T createElement(String event, String message);

    void sendElements(List<T> elements);
}
