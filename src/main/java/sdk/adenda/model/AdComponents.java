/*
 * Gson target holding an ad's beacon strings, image set, HTML and tracking URL; fields are filled
 * only by deserialization, so a missing JSON key makes its getter return null.
 */
package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdComponents
{
	@SerializedName("beacons") private List<String> beacons;
	@SerializedName("images") private AdImageSet images;
	@SerializedName("html") private String html;
	@SerializedName("tracking_url") private String trackingUrl;
	
	public List<String> getBeacons()
	{
		return beacons;
	}
	public AdImageSet getImages()
	{
		return images;
	}
	public String getHtml()
	{
		return html;
	}
	public String getTrackingUrl()
	{
		return trackingUrl;
	}
}
