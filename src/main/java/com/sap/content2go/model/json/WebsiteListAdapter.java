/*
 * Gson adapter that reads a JSON array whose elements are either plain URL strings or website
 * objects with label and url. A string gives a Website with only url set, so its label stays null.
 * An object is parsed by the Gson instance passed to the package-private constructor. Any other
 * element, such as a number or null, stops reading with a RuntimeException, and writing always
 * throws. For example, ["x", {"label":"L","url":"y"}] gives two Websites.
 */
package com.sap.content2go.model.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebsiteListAdapter extends TypeAdapter<List<Website>> {
    private final Gson gson;

    WebsiteListAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter jsonWriter, List<Website> guid) throws IOException {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public List<Website> read(JsonReader jsonReader) throws IOException {
        List<Website> websiteList = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            switch(jsonReader.peek()) {
                case STRING: // a plain string is taken as the URL
                    Website website = new Website();
                    website.url = jsonReader.nextString();
                    websiteList.add(website);
                    break;
                case BEGIN_OBJECT:
                    websiteList.add(gson.fromJson(jsonReader, Website.class));
                    break;
                default:
                    throw new RuntimeException("Expected object or string, not "
                            + jsonReader.peek());
            }
        }
        jsonReader.endArray();
        return websiteList;
    }
}
