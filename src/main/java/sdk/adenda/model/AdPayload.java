/*
 * Top-level Gson target for an ad response: type and status strings plus nested AdComponents and
 * AdDestination objects, each null when its JSON key is missing.
 */
package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

public class AdPayload
{
	@SerializedName("type") private String type;
	@SerializedName("components") private AdComponents components;
	@SerializedName("destination") private AdDestination destination;
	@SerializedName("status") private String status;
	
	public String getType()
	{
		return type;
	}
	public AdComponents getComponents()
	{
		return components;
	}	
	public AdDestination getDestination()
	{
		return destination;
	}	
	public String getStatus()
	{
		return status;
	}	
}
