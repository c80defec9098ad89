package ie.nordavex.extremepush.api.model.events;

/**
 * An event posted on the SDK's bus, carrying its data.
 */
public class BusEvent<T> {
    protected T mData;

    public BusEvent(T data) {
        this.mData = data;
    }

    public T getData() {
        return mData;
    }
}
