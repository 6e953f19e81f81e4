/*
 * Declares how PerformedAction records are stored, changed and cleared, plus a lookup of one
 * record by card id.
 */
package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.PerformedAction;

public interface PerformedActionDao {

    void insertPerformedAction(PerformedAction action);

    void deletePerformedAction(PerformedAction action);

    void updatePerformedAction(PerformedAction action);

    void clearPerformedActions();

    PerformedAction findActionPerformed(String cardId);
}
