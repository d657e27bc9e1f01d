/*
 * Wraps Gson's normal adapter for a Parcelable type so that the JSON carries the concrete class
 * name. Writing adds that name as an extra property to the delegate's object tree, which lets
 * BundleTypeAdapter pick the right class when reading a Bundle. Reading strips the property again
 * and hands the rest to the delegate.
 */
package sdk.adenda.modules;

import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ParcelableTypeAdapter extends TypeAdapter {
    /**
     * Property name also written by ClassTypeAdapter and checked by BundleTypeAdapter.readBundle
     * to recognise Parcelables.
     */
    public final static String KEY_CLASS_NAME = "parcelable_class_name";

    public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (Parcelable.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new ParcelableTypeAdapter(gson, (TypeAdapter) gson.getDelegateAdapter(this, type));
            }
            return null;
        }
    };

    private final TypeAdapter<Parcelable> delegateAdapter;
    private final TypeAdapter<JsonElement> elementAdapter;

    public ParcelableTypeAdapter(Gson gson, TypeAdapter<Parcelable> delegate) {
        this.delegateAdapter = delegate;
        this.elementAdapter = gson.getAdapter(JsonElement.class);
    }

    public void writeParcelable(JsonWriter out, Parcelable value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            JsonElement tree = delegateAdapter.toJsonTree(value);
            // Only object trees get the name; a value the delegate writes as a primitive or array
            // is written unchanged.
            if (tree != null && tree.isJsonObject()) {
                tree.getAsJsonObject().addProperty(KEY_CLASS_NAME, value.getClass().getName());
            }
            elementAdapter.write(out, tree);
        }
    }

    public Parcelable readParcelable(JsonReader in) throws IOException {
        JsonElement element = elementAdapter.read(in);
        if (element != null && element.isJsonObject()) {
            // remove the class name from the JSON object before converting it to a Parcelable
            element.getAsJsonObject().remove(KEY_CLASS_NAME);
        }
        // The delegate decides the concrete type from its own type token, not from the removed
        // name.
        return delegateAdapter.fromJsonTree(element);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeParcelable(out, (Parcelable) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readParcelable(in);
    }
}
