/*
 * Gson adapter that reads a JSON array of timestamps, where each element is either a bare number
 * or an object. A number becomes a Timestamp with repeat NEVER. An object is parsed by the Gson
 * instance given to the package-private constructor. Any other element, such as a string or null,
 * stops reading with a RuntimeException, and writing always throws. For example, [1500,
 * {"timestamp":1600,"repeat":2}] gives two entries, with repeat 0 and 2.
 */
package com.sap.content2go.model.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimestampListAdapter extends TypeAdapter<List<Timestamp>> {
    private final Gson mGson;

    TimestampListAdapter(Gson gson) {
        mGson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, List<Timestamp> guid) {
        throw new RuntimeException("write() not implemented!");
    }

    @Override
    public List<Timestamp> read(JsonReader jsonReader) throws IOException {
        List<Timestamp> timestampList = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            switch(jsonReader.peek()) {
                case NUMBER:
                    //A plain number gets the repeat value NEVER
                    timestampList.add(new Timestamp(jsonReader.nextLong(),0));
                    break;
                case BEGIN_OBJECT:
                    timestampList.add(mGson.fromJson(jsonReader, Timestamp.class));
                    break;
                default:
                    throw new RuntimeException("Expected object or number, not "
                            + jsonReader.peek());
            }
        }
        jsonReader.endArray();
        return timestampList;
    }
}
