package sdk.adenda.lockscreen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The content handed from RetrieveAdService to the lockscreen: the image file (relative to the
 * ad image folder), the target opened on engage, the campaign type, the impression URLs, the
 * click-tracking URL and, for an HTML ad, its markup.
 */
public class AdParams implements Parcelable {

	private String imageName;
	private String targetUrl;
	private String campaignType;
	private ArrayList<String> impressionUrls;
	private String trackingUrl;
	private String html;

	public AdParams(String imageName, String targetUrl, String campaignType,
			ArrayList<String> impressionUrls, String trackingUrl) {
		this.imageName = imageName;
		this.targetUrl = targetUrl;
		this.campaignType = campaignType;
		this.impressionUrls = impressionUrls;
		this.trackingUrl = trackingUrl;
	}

	public String getImageName() {
		return imageName;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getCampaignType() {
		return campaignType;
	}

	public ArrayList<String> getImpressionUrls() {
		return impressionUrls;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageName);
		dest.writeString(targetUrl);
		dest.writeString(campaignType);
		dest.writeStringList(impressionUrls);
		dest.writeString(trackingUrl);
		dest.writeString(html);
	}

	public static final Parcelable.Creator<AdParams> CREATOR = new Parcelable.Creator<AdParams>() {
		@Override
		public AdParams createFromParcel(Parcel in) {
			AdParams params = new AdParams(in.readString(), in.readString(), in.readString(),
					in.createStringArrayList(), in.readString());
			params.setHtml(in.readString());
			return params;
		}

		@Override
		public AdParams[] newArray(int size) {
			return new AdParams[size];
		}
	};
}
