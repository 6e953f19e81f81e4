package com.sap.content2go.model.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Hands Gson a TimestampListAdapter for a field annotated with this factory, so that a list of
 * timestamps may mix bare numbers with {timestamp, repeat} objects.
 */
public class TimestampListAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return (TypeAdapter<T>) new TimestampListAdapter(gson);
    }
}
