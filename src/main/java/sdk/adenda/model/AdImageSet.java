/*
 * Gson target grouping one AdImageSource per JSON key ldpi, mdpi, hdpi and xhdpi; any key missing
 * from the response leaves that getter null.
 */
package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

public class AdImageSet
{
	@SerializedName("ldpi") private AdImageSource ldpi;
	@SerializedName("mdpi") private AdImageSource mdpi;
	@SerializedName("hdpi") private AdImageSource hdpi;
	@SerializedName("xhdpi") private AdImageSource xhdpi;
	
	public AdImageSource getLdpi()
	{
		return ldpi;
	}
	public AdImageSource getMdpi()
	{
		return mdpi;
	}
	public AdImageSource getHdpi()
	{
		return hdpi;
	}
	public AdImageSource getXhdpi()
	{
		return xhdpi;
	}
}
