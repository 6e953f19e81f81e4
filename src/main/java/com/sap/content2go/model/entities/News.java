/*
 * Holds one news item: an ID, title, body and image strings for a widget, and a timestamp. The
 * timestamp starts at construction time and is copied in and out so callers can't change it from
 * outside. Equality and hashing use only the ID. The nested Callback delivers a loaded list.
 */
package com.sap.content2go.model.entities;

import java.util.Date;
import java.util.List;

public class News {
    private String id, widgetTitle, widgetBody, widgetImage;
    private Date timestamp;

    public interface Callback {
        void onComplete(List<News> newsList);
    }

    public News(String id){
        this.id = id;
        // Defaults to the moment the object is created until setTimestamp replaces it.
        this.timestamp = new Date();
    }

    public Date getTimestamp() {
        return new Date(timestamp.getTime());
    }

    public void setTimestamp(Date timestamp) {
        // Copies the argument, and a null timestamp throws a NullPointerException here.
        this.timestamp = new Date(timestamp.getTime());
    }

    public String getId() {
        return id;
    }

    public String getWidgetTitle() {
        return widgetTitle;
    }

    public void setWidgetTitle(String widgetTitle) {
        this.widgetTitle = widgetTitle;
    }

    public String getWidgetBody() {
        return widgetBody;
    }

    public void setWidgetBody(String widgetBody) {
        this.widgetBody = widgetBody;
    }

    public String getWidgetImage() {
        return widgetImage;
    }

    public void setWidgetImage(String widgetImage) {
        this.widgetImage = widgetImage;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !other.getClass().equals(News.class)) {
            return false;
        }
        // Items with the same ID are equal even when their text, image or timestamp differ.
        return ((News) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the ID, which gives 527 plus the ID's hash.
        int result = 17;
        result = 31 * result + id.hashCode();
        return result;
    }
}
