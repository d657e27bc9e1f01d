/*
 * Carries one custom content item as plain fields. These are its text, an image given by resource
 * id, resource name or URI, a display type, an app id, an action URI, an identifier and a gtc
 * flag. Only the id can change after construction, and the object can be written with Java
 * serialization.
 */
package sdk.adenda.data.local;

import java.io.Serializable;

/** Entity mapped to table CUSTOM_CONTENT. */
public class CustomContent implements Serializable {

    /**
     * Java serialization compares this value on reading, so a different value makes earlier
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String text;
    private Integer imgResId;
    private String imgResName;
    private String imgUri;
    /**
     * Boxed types let every field be null, so callers must check before unboxing fields such as
     * displayType or gtc.
     */
    private Integer displayType;
    private String appId;
    private String actionUri;
    private String customIdentifier;
    private Boolean gtc;

    public CustomContent() { }

    public CustomContent(Long id, String text, Integer imgResId, String imgResName, String imgUri,
            Integer displayType, String appId, String actionUri, String customIdentifier, Boolean gtc) {
        this.id = id;
        this.text = text;
        this.imgResId = imgResId;
        this.imgResName = imgResName;
        this.imgUri = imgUri;
        this.displayType = displayType;
        this.appId = appId;
        this.actionUri = actionUri;
        this.customIdentifier = customIdentifier;
        this.gtc = gtc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public Integer getImgResId() {
        return imgResId;
    }

    public String getImgResName() {
        return imgResName;
    }

    public String getImgUri() {
        return imgUri;
    }

    public Integer getDisplayType() {
        return displayType;
    }

    public String getAppId() {
        return appId;
    }

    public String getActionUri() {
        return actionUri;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public Boolean getGtc() {
        return gtc;
    }
}
