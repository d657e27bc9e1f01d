/*
 * Stores arbitrary objects in SharedPreferences as Gson JSON strings, using a Gson that knows the
 * Bundle, Class and Parcelable adapters. One shared instance owns a single Editor: put stages
 * values, commit writes them, and get parses a stored string back into the requested class.
 */
package sdk.adenda.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SharedPreferencesHelper {
	Type objectType = new TypeToken<Object>() {
	}.getType();

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private Gson gson;

	private static SharedPreferencesHelper instance;

	private SharedPreferencesHelper(Context context, String preferencesName, int instanceId) {
		// A null or empty name falls back to "complex_preferences", and instanceId is passed as
		// the file mode.
		preferencesName = preferencesName == null || preferencesName.equals("") ? "complex_preferences" : preferencesName;

		preferences = context.getSharedPreferences(preferencesName, instanceId);
		editor = preferences.edit();

		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapterFactory(BundleTypeAdapter.FACTORY);
		gson = builder.create();
	}

	public static SharedPreferencesHelper getInstance(Context context, String preferencesName, int instanceId) {
		// Only the first call's context, name and mode are used; later arguments are ignored.
		if (instance == null) {
			instance = new SharedPreferencesHelper(context, preferencesName, instanceId);
		}
		return instance;
	}

	public SharedPreferencesHelper put(String key, Object object) {
		// A null object removes the key, but a non-empty key then also stores the JSON text null,
		// which get parses back to null.
		if (object == null)
			editor.remove(key);

		if (key != null && !key.equals("")) {
			String json = gson.toJson(object);
			editor.putString(key, json);
		}
		return instance;
	}

	public void commit() {
		editor.commit();
	}

	public <T> T get(String key, Class<T> clazz) {
		Object object = null;
		String json = preferences.getString(key, null);
		if (json != null) {
			try {
				object = gson.fromJson(json, clazz);
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "Could not retrieve object with key: " + key);
			}
		}
		return (T) object;
	}
}
