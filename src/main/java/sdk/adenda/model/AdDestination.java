/*
 * Gson target holding the ad's destination URL, null if absent.
 */
package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

public class AdDestination
{
	@SerializedName("url") private String url;
	
	public String getUrl()
	{
		return url;
	}
}
