package sdk.adenda.data.local;

import java.io.Serializable;

/** Entity mapped to table TRACKING_ENTRY. */
public class TrackingEntry implements Serializable {

    /** Type of entry that defines an impression. */
    public static final int TYPE_IMPRESSION = 0;

    /** Type of entry that defines a click. */
    public static final int TYPE_CLICK      = 1;

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String url;
    private Integer type;

    /**
     * All fields start null. With a null id, an insert gets a new row id.
     */
    public TrackingEntry() { }

    public TrackingEntry(Long id, String url, Integer type) {
        this.id = id;
        this.url = url;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public Integer getType() {
        return type;
    }
}
