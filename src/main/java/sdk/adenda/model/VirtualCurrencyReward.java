package sdk.adenda.model;

import com.google.gson.annotations.SerializedName;

/**
 * Structure of virtual currency reward response
 */
public class VirtualCurrencyReward
{
	/**
	 * Application ID
	 */
	@SerializedName("appid") private String appId;
	/**
	 * Total amount of currency earned
	 */
	@SerializedName("totalamountearned") private long totalAmountEarned;
	/**
	 * User ID
	 */
	@SerializedName("userid") private String userId;
	/**
	 * Name of virtual currency
	 */
	@SerializedName("virtualcurrencyname") private String virtualCurrencyName;
	
	/**
	 * Application ID
	 * @return appId
	 */
	public String getAppId()
	{
		return appId;
	}
	
	/**
	 * Total amount of currency earned
	 * @return totalAmountEarned
	 */
	public long getTotalAmountEarned()
	{
		// This stays 0, not null, when the JSON has no totalamountearned key. A missing amount
		// therefore reads the same as nothing earned.
		return totalAmountEarned;
	}
	
	/**
	 * User ID
	 * @return userId
	 */
	public String getUserId()
	{
		return userId;
	}
	
	/**
	 * Name of virtual currency
	 * @return virtualCurrencyName
	 */
	public String getVirtualCurrencyName()
	{
		return virtualCurrencyName;
	}
}
