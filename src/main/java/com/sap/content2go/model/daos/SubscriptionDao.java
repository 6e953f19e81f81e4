/*
 * Declares Room access to the Subscription table: upsert many subscriptions, clear the table, read
 * all rows, look one up by cardTypeId, update one and delete one.
 */
package com.sap.content2go.model.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sap.content2go.model.entities.Subscription;

@Dao
public interface SubscriptionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSubscriptions(Subscription... subscriptions);

    @Query("DELETE FROM Subscription")
    void clearSubscriptions();

    @Query("SELECT * FROM Subscription")
    Subscription[] getAllSubscriptions();

    /**
     * Returns a single subscription; when no row matches, Room returns null.
     */
    @Query("SELECT * FROM Subscription WHERE cardTypeId = :cardTypeId")
    Subscription findSubscriptionByCardTypeId(String cardTypeId);

    @Update
    void updateSubscription(Subscription subscription);

    @Delete
    void deleteSubscription(Subscription subscription);
}
