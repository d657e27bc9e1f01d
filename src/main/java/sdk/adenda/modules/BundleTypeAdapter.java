/*
 * Converts Android Bundles to and from JSON with Gson, and supplies a factory that routes Bundle,
 * Class and Parcelable types to the three adapters in this package. writeBundle emits one JSON
 * property per key and serializes each value by its runtime class, so nested Bundles and
 * Parcelables pass back through the factory. readBundle walks the tokens, remembers the last
 * property name and stores the following value under it. Nested objects carrying the class-name
 * property are rebuilt as Parcelables, and other nested objects as Bundles.
 */
package sdk.adenda.modules;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Set;

public class BundleTypeAdapter extends TypeAdapter {

    public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Bundle is itself Parcelable, so it must be tested before the Parcelable branch, or
            // Bundles would get the Parcelable adapter.
            if (Bundle.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new BundleTypeAdapter(gson);
            } else if (Class.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new ClassTypeAdapter(gson);
            } else if (Parcelable.class.isAssignableFrom(type.getRawType())) {
                // getDelegateAdapter skips this factory, giving the adapter Gson would otherwise
                // use for the type and avoiding a loop back into ParcelableTypeAdapter.
                return (TypeAdapter<T>) new ParcelableTypeAdapter(gson, (TypeAdapter) gson.getDelegateAdapter(this, type));
            }
            // Returning null lets Gson fall back to its other adapters for every remaining type.
            return null;
        }
    };

    private Gson gson;

    public BundleTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    public void writeBundle(JsonWriter out, Bundle value) throws IOException {
        if (value != null) {
            out.beginObject();
            Set<String> keys = value.keySet();
            for (String key : keys) {
                out.name(key);
                Object o = value.get(key);
                if (o == null) {
                    out.nullValue();
                } else {
                    // Values are written by runtime class, so a long 5 is written as 5 and read
                    // back as an int. Null values become JSON null, which readBundle drops.
                    gson.toJson(o, o.getClass(), out);
                }
            }
            out.endObject();
        } else {
            out.nullValue();
        }
    }

    public Bundle readBundle(JsonReader in) throws IOException {
        Bundle bundle = new Bundle();

        // key holds the most recent property name until a value uses it; only the STRING case
        // clears it.
        String key = null;
        in.beginObject();
        while (in.hasNext()) {
            switch (in.peek()) {
                case BEGIN_ARRAY:
                    // arrays are not supported; skip them so the reader keeps advancing
                    in.skipValue();
                    break;
                case BEGIN_OBJECT:
                    // The nested object is read whole into a tree so its class-name property can
                    // be inspected before an adapter is chosen.
                    JsonElement element = gson.fromJson(in, JsonElement.class);
                    if (element.isJsonObject()) {
                        JsonElement classNameElement = element.getAsJsonObject().get(ParcelableTypeAdapter.KEY_CLASS_NAME);
                        if (classNameElement != null) {
                            try {
                                // The named class's adapter rebuilds the object. A parse failure
                                // or unknown class is logged, that entry is left out, and reading
                                // continues.
                                Object v = gson.getAdapter(Class.forName(classNameElement.getAsString())).fromJsonTree(element);
                                if (key != null && v != null && Parcelable.class.isInstance(v))
                                    bundle.putParcelable(key, (Parcelable) v);
                            } catch (JsonSyntaxException e) {
                                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "JsonSyntaxException!");
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "ClassNotFoundException!");
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Without a class name, the object is treated as a nested Bundle
                                // through the adapter Gson has for Bundle.
                                TypeAdapter adapter = gson.getAdapter(Bundle.class);
                                Object o = adapter.fromJsonTree(element);
                                if (key != null && o != null && Bundle.class.isInstance(o)) {
                                    bundle.putParcelable(key, (Parcelable) o);
                                }
                            } catch (JsonSyntaxException e) {
                                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "JsonSyntaxException!");
                                e.printStackTrace();
                            }
                        }
                    }

                    break;
                case END_OBJECT:
                    in.endObject();
                    break;
                case NAME:
                    key = in.nextName();
                    break;
                case END_ARRAY:
                    break;
                case STRING:
                    String string = in.nextString();
                    if (key != null) {
                        bundle.putString(key, string);
                        key = null;
                    }
                    break;
                case NUMBER:
                    Integer i = null;
                    Long l = null;
                    Double d = null;
                    String dStr = null;
                    try {
                        // Numbers are tried as int, then long, then double, then raw text. For
                        // example, 3000000000 overflows int, so nextInt throws, nextLong returns
                        // it, and it is stored with putLong; 1.5 fails both integer reads and
                        // becomes a double.
                        i = in.nextInt();
                    } catch (NumberFormatException e) {
                        // move along
                    }
                    if (i == null) {
                        try {
                            l = in.nextLong();
                        } catch (NumberFormatException e) {
                            // move along
                        }
                    }
                    if (l == null && i == null) {
                        try {
                            d = in.nextDouble();
                        } catch (NumberFormatException e) {
                            dStr = in.nextString();
                        }
                    }
                    if (key != null && i != null)
                        bundle.putInt(key, i);
                    else if (key != null && l != null)
                        bundle.putLong(key, l);
                    else if (key != null && d != null)
                        bundle.putDouble(key, d);
                    else if (key != null && dStr != null)
                        bundle.putString(key, dStr);
                    break;
                case BOOLEAN:
                    boolean b = in.nextBoolean();
                    if (key != null)
                        bundle.putBoolean(key, b);
                    break;
                // Null is consumed without storing anything for its key.
                case NULL:
                    in.nextNull();
                    break;
            }
        }
        // Consumes the closing brace once hasNext reports the end of the object.
        in.endObject();

        return bundle;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeBundle(out, (Bundle) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readBundle(in);
    }
}
