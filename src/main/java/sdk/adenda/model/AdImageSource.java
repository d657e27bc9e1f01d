/*
 * Gson target wrapping one image's URL string, null when absent.
 */
package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

public class AdImageSource
{	
	@SerializedName("url") private String url;
	
	public String getUrl()
	{
		return url;
	}	
}
