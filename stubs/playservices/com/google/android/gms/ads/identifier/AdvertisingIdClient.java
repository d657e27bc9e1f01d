/*
 * Stand-in for Google Play services' advertising-id client, which cannot be had here. The SDK
 * looks it up by reflection (AdendaGlobal.getGoogleAdId); this one gives the device a random id,
 * made once per process, as Play services keeps one per device.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	private static final String DEVICE_ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {
		public String getId() {
			return DEVICE_ID;
		}
	}
}
