package com.sap.content2go.model.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Hands Gson a WebsiteListAdapter for a field annotated with this factory, so that a list of
 * websites may mix bare URL strings with {label, url} objects.
 */
public class WebsiteListAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return (TypeAdapter<T>) new WebsiteListAdapter(gson);
    }
}
