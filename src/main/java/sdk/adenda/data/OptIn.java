/*
 * Holds the fields of one opt-in: the row id, the app's id, package and name, and the user's id,
 * gender and birth date. writeToParcel and CREATOR must handle the fields in the same order,
 * because a Parcel is read back by position.
 */
package sdk.adenda.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app's opt-in, shared by every host app on the device. Parcelable, so the opted-in list can
 * travel in a Bundle.
 */
public class OptIn implements Parcelable {

	/**
	 * Long rather than long, so a row not yet inserted can carry a null id.
	 */
	private Long id;

	private String appId;

	private String appPackage;

	private String appName;

	private String userId;

	private String userGender;

	private String userDob;

	/**
	 * Leaves every field null.
	 */
	public OptIn() {
	}

	public OptIn(Long id, String appId, String appPackage, String appName, String userId,
			String userGender, String userDob) {
		this.id = id;
		this.appId = appId;
		this.appPackage = appPackage;
		this.appName = appName;
		this.userId = userId;
		this.userGender = userGender;
		this.userDob = userDob;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserGender() {
		return userGender;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public String getUserDob() {
		return userDob;
	}

	public void setUserDob(String userDob) {
		this.userDob = userDob;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue records a type tag with the value, so a null id survives the round trip,
		// which writeLong could not do.
		dest.writeValue(id);
		dest.writeString(appId);
		dest.writeString(appPackage);
		dest.writeString(appName);
		dest.writeString(userId);
		dest.writeString(userGender);
		dest.writeString(userDob);
	}

	public static final Parcelable.Creator<OptIn> CREATOR = new Parcelable.Creator<OptIn>() {
		@Override
		public OptIn createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the six readString calls take the strings
			// in the order writeToParcel wrote them.
			return new OptIn((Long) in.readValue(Long.class.getClassLoader()), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString());
		}

		@Override
		public OptIn[] newArray(int size) {
			return new OptIn[size];
		}
	};
}
