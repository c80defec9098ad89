package ie.nordavex.extremepush.api.model;

/**
 * A geo-fence the server sent: its id, centre and radius in metres.
 */
public class LocationItem {
    public String id;
    public double latitude;
    public double longitude;
    public float radius;
    public String title;
}
