package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.Group;

import java.util.List;

/**
 * Stores the groups of the deck. Rows are matched by groupId.
 */
public interface GroupDao {

    /**
     * Returns the groups ordered by deck index, so that a group's position in the list is its
     * place in the deck.
     */
    List<Group> getAllGroups();

    void insertGroup(Group group);

    void updateGroup(Group group);

    void deleteGroup(Group group);
}
