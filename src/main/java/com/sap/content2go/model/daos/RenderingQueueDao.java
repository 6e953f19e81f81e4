/*
 * Declares the storage of RenderingQueueEntry records: reading the whole queue or one entry,
 * writing entries, and clearing or deleting entries by card or card type.
 */
package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.RenderingQueueEntry;

import java.util.List;

public interface RenderingQueueDao {

    List<RenderingQueueEntry> getRenderingQueue();

    void clearRenderingQueue();

    void upsertRenderingQueueEntry(RenderingQueueEntry renderingQueueEntry);

    void updateRenderingQueueEntry(RenderingQueueEntry renderingQueueEntry);

    RenderingQueueEntry getRenderingQueueEntry(String cardId);

    void deleteRenderingQueueEntryByCardId(String cardId);

    void deleteRenderingQueueEntryByCardTypeId(String cardTypeId);
}
