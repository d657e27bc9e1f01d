/*
 * Serializes a Class as a JSON object holding only its name under
 * ParcelableTypeAdapter.KEY_CLASS_NAME, and reads it back by loading that name with Class.forName.
 * Its own factory handles only Class types.
 */
package sdk.adenda.modules;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ClassTypeAdapter extends TypeAdapter {

    public final static TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (Class.class.isAssignableFrom(type.getRawType())) {
                return (TypeAdapter<T>) new ClassTypeAdapter(gson);
            }
            return null;
        }
    };

    private final TypeAdapter<JsonElement> elementAdapter;

    public ClassTypeAdapter(Gson gson) {
        // Reading goes through a JsonElement first so the name can be looked up in the parsed
        // object.
        elementAdapter = gson.getAdapter(JsonElement.class);
    }

    public void writeClass(JsonWriter out, Class<?> value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.beginObject();
            out.name(ParcelableTypeAdapter.KEY_CLASS_NAME);
            // getName gives the binary name, such as Outer$Inner for a nested class, which is the
            // form Class.forName accepts.
            out.value(value.getName());
            out.endObject();
        }
    }

    public Class<?> readClass(JsonReader in) throws IOException {
        JsonElement element = elementAdapter.read(in);
        // A JSON null, a non-object value, or an object without the name property all read as
        // null.
        if (element != null && element.isJsonObject()) {
            JsonElement name = element.getAsJsonObject().get(ParcelableTypeAdapter.KEY_CLASS_NAME);
            if (name != null) {
                try {
                    // An unknown class name is logged and also yields null rather than an
                    // exception.
                    return Class.forName(name.getAsString());
                } catch (ClassNotFoundException e) {
                    Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "ClassNotFoundException!");
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeClass(out, (Class<?>) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readClass(in);
    }
}
