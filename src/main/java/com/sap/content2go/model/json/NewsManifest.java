package com.sap.content2go.model.json;

import com.sap.content2go.model.entities.News;

import java.util.List;

/**
 * JSON form of the news list together with its timestamp.
 */
public class NewsManifest {
    public List<News> news; // list of News items
    public String timestamp;
}
