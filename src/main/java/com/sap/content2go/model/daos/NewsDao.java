package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.News;

import java.util.List;

/**
 * Stores the news shown by the news widget. Rows are matched by the id of their card.
 */
public interface NewsDao {

    void insertCardNews(News news);

    void updateCardNews(News news);

    void deleteCardNews(News news);

    void deleteAllNews();

    List<News> getAllNews();

    List<News> getCardNews(String cardId);
}
