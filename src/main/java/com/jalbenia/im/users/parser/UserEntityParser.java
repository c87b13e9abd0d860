package com.jalbenia.im.users.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.contacts.model.QBUserDeserializer;

import java.io.IOException;

/**
 * Lets a Gson read every QBUser inside a reply (for instance the users of a page) with
 * QBUserDeserializer, which knows the server's user keys. Register it with
 * GsonBuilder.registerTypeAdapterFactory. Writing a user stays Gson's own.
 */
public class UserEntityParser implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != QBUser.class) {
            return null;
        }
        final TypeAdapter<T> writer = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> reader = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                writer.write(out, value);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement element = reader.read(in);
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                return (T) new QBUserDeserializer().deserialize(element, QBUser.class, null);
            }
        };
    }
}
