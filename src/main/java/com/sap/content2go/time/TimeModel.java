package com.sap.content2go.time;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.json.CardAttributesJson;
import com.sap.content2go.model.json.Timestamp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model for handling timed based actions such as reminders.
 * Cards can have two types of timestamps associated with them:
 * 1. timestamps which are defined in the card's attributes. This information is "static" to
 * the card and is hence called "Admin-defined"
 * 2. timestamps which are defined by the user on a device level, e.g. "remind me every friday".
 * The so-called user-defined timestamps are global, i.e. they are per-device and apply to multiple cards
 * of the same type.
 */
public class TimeModel {

    /**
     * Repeat codes used below: 0 fires once, 1 daily, 2 weekly, 3 monthly and 4 yearly, as the
     * steps in nextOccurrence show.
     */
    private static final Logger sLogger = LoggerFactory.getLogger(TimeModel.class);

    /**
     * One broadcast PendingIntent serves every alarm. Cancelling it in updateAlarm therefore
     * matches whatever was set last.
     */
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    private List<AdminDefinedCardTimestamp> mAdminTimestamps = new ArrayList();
    private List<UserDefinedCardTimestamp> mUserTimestamps = new ArrayList();

    // the list of timestamps for which the alarm is currently set
    private List<CardTimestamp> mTimestampsOccurringNext;

    public TimeModel(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same component give the same PendingIntent on every construction,
        // so an alarm set earlier can still be cancelled.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This method initializes the in-memory data structures with all cards.
     */
    public synchronized void onSecureStoreOpened() {
        // The load runs if either list is empty.
        if ((mAdminTimestamps == null || mAdminTimestamps.isEmpty())
        || (mUserTimestamps == null || mUserTimestamps.isEmpty()))
        {
            AppExecutors.doOnDiskThread(() -> {
                // The lambda runs on the disk thread, so it locks the same monitor that the
                // synchronized methods use.
                synchronized (TimeModel.this) {
                    mAdminTimestamps = new ArrayList();
                    List<Card> allCards = ModelHelper.getAllCards();
                    for (Card card : allCards) {
                        String cardId = card.getCardId();
                        List<Timestamp> timestamps = CardAttributesJson.getTimestampAttributeList(cardId);
                        List<String> titleAttributeList = CardAttributesJson.getAttributesList(cardId, "title");
                        // Only the first "title" attribute is used. A card with no title gets null
                        // here, which CardTimestamp turns into an empty string.
                        String title = titleAttributeList.isEmpty() ? null : titleAttributeList.get(0);
                        for (Timestamp timestamp : timestamps) {
                            AdminDefinedCardTimestamp ct = new AdminDefinedCardTimestamp(cardId, title, timestamp);
                            mAdminTimestamps.add(ct);
                        }
                    }

                    String userDefinedTimestamps = FileSystemUtils.getUserDefinedTimestamps();
                    Type type = new TypeToken<ArrayList<UserDefinedCardTimestamp>>() {
                    }.getType();
                    // Gson returns null when nothing has been stored, which the check below turns
                    // into an empty list.
                    mUserTimestamps = new Gson().fromJson(userDefinedTimestamps, type);
                    if (mUserTimestamps == null) {
                        mUserTimestamps = new ArrayList();
                    }

                    // Once this assignment makes the list non-null, updateAlarm starts scheduling.
                    mTimestampsOccurringNext = new ArrayList();
                    updateAlarm();
                }
            });
        }
    }

    /**
     * This method removes all data structures on logout.
     * It should make sure that any data which
     * which might have some sort of sensitive information is removed.
     */
    public synchronized void reset() {
        // The lists are replaced rather than cleared, and the next batch becomes an empty list
        // instead of null. updateAlarm stays active after this.
        mAdminTimestamps = new ArrayList();
        mUserTimestamps = new ArrayList();
        mTimestampsOccurringNext = new ArrayList();
        // Writes the now-empty user list, so stored user choices are overwritten as well.
        persistUserDefinedTimestamps();
    }

    /**
     * This method computes the list of cards that occur later today
     */
    public synchronized List<String> getCardsOccurringToday() {
        // get the current time
        long today = System.currentTimeMillis();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTimeInMillis(today);

        // last millisecond before midnight today
        Calendar beforeTonightCalendar = Calendar.getInstance();
        beforeTonightCalendar.setTimeInMillis(today);
        // Example: if now is 14:05 on the 3rd, the cut-off is 23:59:59.999 on the 3rd.
        beforeTonightCalendar.set(Calendar.HOUR_OF_DAY, 23);
        beforeTonightCalendar.set(Calendar.MINUTE, 59);
        beforeTonightCalendar.set(Calendar.SECOND, 59);
        beforeTonightCalendar.set(Calendar.MILLISECOND, 999);
        long midnightToday = beforeTonightCalendar.getTimeInMillis();

        Calendar timestampCalendar = Calendar.getInstance();

        List<String> cardsTime = new ArrayList<>();

        // check every timestamp
        List<CardTimestamp> allTimestamps = allTimestamps();
        for (CardTimestamp cardTimestamp : allTimestamps) {

            // skip any time after today or earlier in the day than now
            timestampCalendar.setTimeInMillis(cardTimestamp.timestamp.timestamp);
            // Seconds and milliseconds are dropped, so 14:30:45 is treated as 14:30:00.
            timestampCalendar.set(Calendar.SECOND, 0);
            timestampCalendar.set(Calendar.MILLISECOND, 0);
            // afterToday compares full dates, so an entry whose start date is tomorrow or later is
            // skipped even if it repeats. beforeNowTime ignores the date and compares only hour
            // and minute.
            boolean afterToday = timestampCalendar.getTimeInMillis() > midnightToday;
            boolean beforeNowTime = isEarlierTimeOfDay(timestampCalendar, todayCalendar);
            if (afterToday || beforeNowTime) continue;

            // check if this card occurs today, depending on how it repeats
            boolean occursToday = false;
            switch (cardTimestamp.timestamp.repeat) {
                case 0:
                    occursToday = timestampCalendar.compareTo(todayCalendar) >= 0;
                    break;

                case 1:
                    occursToday = true;
                    break;

                case 2:
                    occursToday = timestampCalendar.get(Calendar.DAY_OF_WEEK) ==
                            todayCalendar.get(Calendar.DAY_OF_WEEK);
                    break;

                case 3:
                    occursToday = timestampCalendar.get(Calendar.DAY_OF_MONTH) ==
                            todayCalendar.get(Calendar.DAY_OF_MONTH);
                    break;

                case 4:
                    occursToday = timestampCalendar.get(Calendar.DAY_OF_YEAR) ==
                            todayCalendar.get(Calendar.DAY_OF_YEAR);
                    break;

                default:
                    sLogger.error("Got unexpected repeat value " + cardTimestamp.timestamp.repeat);
            }

            // The result is a list and can hold the same card id more than once when several
            // entries match.
            if (occursToday) {
                String cardId = cardTimestamp.cardId;
                String cardTypeId = cardTimestamp.cardTypeId;
                if (cardId != null)
                    cardsTime.add(cardId);
                else if (cardTypeId != null) {
                    String flavorId = cardTimestamp.flavorId;
                    if (flavorId != null) {
                        // An unknown flavor adds nothing. A null flavor expands to every card of
                        // the type.
                        Group group = ModelHelper.getGroup(flavorId);
                        if (group != null)
                            cardsTime.addAll(group.getCardIdsAsList());
                    } else {
                        // use all cards
                        for (Card card : ModelHelper.getAllCards()) {
                            if (card.getCardTypeId().equals(cardTypeId))
                                cardsTime.add(card.getCardId());
                        }
                    }
                }
            }
        }

        return cardsTime;
    }

    /**
     * Compares hour and minute only. Example: A at 09:15 and B at 09:40 give hours 0 and minutes
     * -25, so the result is true. An equal hour and minute gives false.
     */
    private boolean isEarlierTimeOfDay(Calendar calendarA, Calendar calendarB) {
        int minHours = (calendarA.get(Calendar.HOUR_OF_DAY) -
                calendarB.get(Calendar.HOUR_OF_DAY));
        int minMinutes = calendarA.get(Calendar.MINUTE) -
                calendarB.get(Calendar.MINUTE);

        return (minHours < 0 || (minHours == 0 && minMinutes < 0));
    }

    /**
     * Makes sure any newly-added or updated card with time information is set for reminders as well.
     */
    public synchronized void addOrUpdateAdminDefinedTimestamps(String cardId, String cardTitle, List<Timestamp> timestamps) {

        // Find all timestamps for this update
        List<AdminDefinedCardTimestamp> newCardTimestamps = new ArrayList();
        for (Timestamp timestamp : timestamps) {
            AdminDefinedCardTimestamp cardTimestamp = new AdminDefinedCardTimestamp(cardId, cardTitle, timestamp);
            newCardTimestamps.add(cardTimestamp);
        }

        // Find all previous timestamps for this card
        List<AdminDefinedCardTimestamp> oldCardTimestamps = new ArrayList();
        for (AdminDefinedCardTimestamp timestamp : mAdminTimestamps) {
            if (timestamp.cardId != null && timestamp.cardId.equals(cardId))
                oldCardTimestamps.add(timestamp);
        }

        // Remove any previous timestamps that are not used any more
        List<AdminDefinedCardTimestamp> timestampsToRemove = new ArrayList<>(oldCardTimestamps);
        // Leaves only the old entries that have no equal new entry. Equality includes the title,
        // so a renamed card counts as changed.
        timestampsToRemove.removeAll(newCardTimestamps);
        mAdminTimestamps.removeAll(timestampsToRemove);

        // Add the new timestamps
        mAdminTimestamps.addAll(newCardTimestamps);

        // update the timestamps for the next alarm (if needed)
        updateAlarm();
    }

    /**
     * Adds or updates the user-defined timestamp for the given card type and flavor.
     *
     * @param enabled whether or not the user would like the timestamp to be used or not
     */
    public synchronized void addOrUpdateUserDefinedTimestamp(String cardTypeId, Timestamp timestamp, String flavorId, boolean enabled) {
        // With a null flavorId this finds the first entry of the type, whatever its flavor.
        UserDefinedCardTimestamp ct = getUserTimestamp(cardTypeId, flavorId);
        if (ct != null) {
            // matching timestamp - overwrite or keep?
            if (ct.timestamp.equals(timestamp) && ct.enabled == enabled) {
                sLogger.info("User-defined timestamp unchanged");
                return;
            } else {
                sLogger.info("Updating user-defined timestamp");
                // The entry is changed in place inside mUserTimestamps. The persist below then
                // saves the updated list.
                ct.timestamp = timestamp;
                ct.enabled = enabled;
            }
        } else {
            sLogger.info("Adding new user-defined timestamp");
            ct = new UserDefinedCardTimestamp(cardTypeId, timestamp, flavorId, enabled);
            mUserTimestamps.add(ct);
        }

        persistUserDefinedTimestamps();

        updateAlarm();
    }

    /**
     * @return the user-defined timestamp for the given group, or {@code null} if none is set
     */
    public Timestamp getUserDefinedTime(String cardTypeId, String flavorId) {
        UserDefinedCardTimestamp ct = getUserTimestamp(cardTypeId, flavorId);
        return ct == null ? null : ct.timestamp;
    }

    /**
     * @return whether the user-defined timestamp for the given group is actually enabled.
     */
    public boolean isUserDefinedTimeEnabled(String cardTypeId, String flavorId) {
        UserDefinedCardTimestamp ct = getUserTimestamp(cardTypeId, flavorId);
        return (ct != null && ct.enabled);
    }

    /**
     * A null flavorId matches any flavor. Otherwise the flavor must be equal. The first match in
     * list order wins.
     */
    private UserDefinedCardTimestamp getUserTimestamp(String cardTypeId, String flavorId) {
        for (UserDefinedCardTimestamp ct : mUserTimestamps) {
            if (ct.cardTypeId != null && ct.cardTypeId.equals(cardTypeId) &&
                    (flavorId == null || flavorId.equals(ct.flavorId)))
                return ct;
        }
        return null;
    }


    /**
     * Deletes all timestamps defined by the admin for the given card
     */
    public synchronized void deleteAdminDefinedTimestamps(String cardId) {
        List<AdminDefinedCardTimestamp> toDelete = new ArrayList();
        for (AdminDefinedCardTimestamp timestamp : mAdminTimestamps) {
            // delete any timestamp that references this card
            if (timestamp.cardId != null && timestamp.cardId.equals(cardId))
                toDelete.add(timestamp);
        }
        mAdminTimestamps.removeAll(toDelete);
        updateAlarm();
    }

    /**
     * Deletes the timestamps defined by the user for the given card type
     */
    public synchronized void deleteUserDefinedSubscriptionTimestamps(String cardTypeId) {
        List<UserDefinedCardTimestamp> toDelete = new ArrayList();
        for (UserDefinedCardTimestamp timestamp : mUserTimestamps) {
            // delete any timestamp that references this card type
            if (timestamp.cardTypeId != null && timestamp.cardTypeId.equals(cardTypeId))
                toDelete.add(timestamp);
        }
        mUserTimestamps.removeAll(toDelete);
        persistUserDefinedTimestamps();
        updateAlarm();
    }

    /**
     * Deletes the timestamps defined by the user for the given flavor
     */
    public synchronized void deleteUserDefinedSubscriptionFlavorTimestamps(String flavorId) {
        List<UserDefinedCardTimestamp> toDelete = new ArrayList();
        for (UserDefinedCardTimestamp timestamp : mUserTimestamps) {
            // delete any timestamp that references this flavor
            if (timestamp.flavorId != null && timestamp.flavorId.equals(flavorId))
                toDelete.add(timestamp);
        }
        mUserTimestamps.removeAll(toDelete);
        persistUserDefinedTimestamps();
        updateAlarm();
    }

    /**
     * This method updates the one-time Android timestamp to the next one in our list, if one exists.
     */
    void updateAlarm() {
        // Before loading, and so before any alarm could be set, nothing is scheduled.
        if (mTimestampsOccurringNext != null) {
            List<CardTimestamp> oldTimestamps = new ArrayList(mTimestampsOccurringNext);
            mTimestampsOccurringNext = getTimestampsOccurringNext();

            // check if no timestamp has changed (e.g. after a content update also with a new card but
            // not with new reminders)
            boolean sameReminders = (oldTimestamps.size() == mTimestampsOccurringNext.size());
            // The comparison depends on order. The same entries in a different order count as a
            // change and reschedule the alarm.
            if (sameReminders) {
                for (int i = 0; i < oldTimestamps.size(); ++i) {
                    if (!oldTimestamps.get(i).equals(mTimestampsOccurringNext.get(i))) {
                        sameReminders = false;
                        break;
                    }
                }
            }

            if (sameReminders) {
                sLogger.debug("No need to update alarm for reminders");
                return;
            }

            if (!oldTimestamps.isEmpty()) {
                // The same PendingIntent is used for cancel and set, so at most one reminder alarm
                // is pending.
                mAlarmManager.cancel(mPendingIntent);
                sLogger.info("Reminder(s) cancelled");
            }

            if (!mTimestampsOccurringNext.isEmpty()) {
                // set the new alarm (all have the same timestamp)
                long timestamp = mTimestampsOccurringNext.get(0).nextOccurrence();
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, mPendingIntent);
                sLogger.info("Reminder(s) set for " + timestamp);
            }
        }
    }

    /**
     * @return a HashMap with all card Ids and their notification title for the next alarm (i.e.
     * the nearest timestamp before another)
     */
    HashMap<String, String> getCardIdsAndTitleForNextAlarm() {

        HashMap<String, String> cardIds = new HashMap<String, String>();
        // Keyed by card id, so when one card has two entries due together, the later entry's title
        // wins.
        for(CardTimestamp timestamp:mTimestampsOccurringNext)
            if(timestamp.cardId!=null)
                cardIds.put(timestamp.cardId, timestamp.cardTitle);

        return cardIds;
    }

    /**
     * @return a list with all card type IDs (or flavors) for the next alarm (i.e. the nearest
     * timestamp before another)
     */
    List<String> getCardTypeIdsForNextAlarm() {

        List<String> cardTypeIds = new ArrayList<String>();
        for(CardTimestamp timestamp:mTimestampsOccurringNext) {
            if (timestamp.cardTypeId != null) {
                // A flavor id takes the place of the card type id when present, so the list mixes
                // both kinds of id.
                if (timestamp.flavorId != null)
                    cardTypeIds.add(timestamp.flavorId);
                else
                    cardTypeIds.add(timestamp.cardTypeId);
            }
        }

        return cardTypeIds;
    }

    /**
     * @return the list of timestamps that occur next earliest <b>in the future</b>
     */
    private List<CardTimestamp> getTimestampsOccurringNext() {
        long t = System.currentTimeMillis();
        List<CardTimestamp> timestampsOccurringNext = new ArrayList();

        // -1 means nothing has been found yet. Entries whose next occurrence lies before now are
        // skipped, including past one-time entries.
        long earliestTime = -1;
        List<CardTimestamp> allTimestamps = allTimestamps();
        for (CardTimestamp ct : allTimestamps) {
            long timestamp = ct.nextOccurrence();
            if (timestamp < t) continue;

            if (earliestTime == -1) {
                earliestTime = timestamp;
                timestampsOccurringNext = new ArrayList();
                timestampsOccurringNext.add(ct);
            } else if (timestamp < earliestTime) {
                timestampsOccurringNext = new ArrayList();
                timestampsOccurringNext.add(ct);
                earliestTime = timestamp;
            } else if (timestamp == earliestTime) {
                timestampsOccurringNext.add(ct);
            }
        }
        return timestampsOccurringNext;
    }

    private List<CardTimestamp> allTimestamps() {
        // This is a fresh list. Disabled user entries are left out, so they never show as due
        // today and never set an alarm.
        List<CardTimestamp> timestamps = new ArrayList(mAdminTimestamps);
        for (UserDefinedCardTimestamp ct : mUserTimestamps) {
            if (ct.enabled) timestamps.add(ct);
        }
        return timestamps;
    }

    /**
     * This method persists user-defined timestamps.These are per device choices
     * the user did e.g. to be notified of any subscription to be happening on a particular day.
     */
    private void persistUserDefinedTimestamps() {
        // The task reads mUserTimestamps when it runs on the disk thread, not when this method is
        // called, so it writes whatever the list holds then.
        AppExecutors.doOnDiskThread(() -> {
            synchronized (TimeModel.this) {
                FileSystemUtils.saveUserDefinedTimestamps(new Gson().toJson(mUserTimestamps));
            }
        });
    }

    /**
     * Encapsulates the admin-defined format of a timestamp.
     */
    private class AdminDefinedCardTimestamp extends CardTimestamp {

        private AdminDefinedCardTimestamp(String cardId, String cardTitle,
                                          Timestamp timestamp) {
            // An admin entry has a card id and a title but no type or flavor.
            super(cardId, null, null, cardTitle, timestamp);
        }

        @Override
        public boolean equals(Object other) {
            if ((other != null) && (getClass() == other.getClass())) {
                AdminDefinedCardTimestamp alt = (AdminDefinedCardTimestamp) other;
                // The card id, title and timestamp decide equality.
                // addOrUpdateAdminDefinedTimestamps relies on this to find unchanged entries.
                return (alt.cardId != null) && (alt.cardId.equals(cardId)) &&
                        alt.cardTitle.equals(cardTitle) && alt.timestamp.equals(timestamp);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            if (cardId != null)
                hash = 31 * hash + cardId.hashCode();
            hash = 31 * hash + cardTitle.hashCode();
            hash = 31 * hash + timestamp.hashCode();
            return hash;
        }

    }

    /**
     * Encapsulates the user-defined format of a timestamp
     */
    private class UserDefinedCardTimestamp extends CardTimestamp {
        private boolean enabled;

        // use null to use all groups with no flavorId
        private UserDefinedCardTimestamp(String cardTypeId, Timestamp timestamp, String flavorId, boolean enabled) {
            // A user entry has a type, an optional flavor and an empty title, but no card id.
            super(null, cardTypeId, flavorId, null, timestamp);
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object other) {
            if ((other != null) && (getClass() == other.getClass())) {
                UserDefinedCardTimestamp alt = (UserDefinedCardTimestamp) other;
                // The enabled flag is not part of equality, so toggling it does not make a
                // different entry.
                return (alt.cardTypeId != null) && (alt.cardTypeId.equals(cardTypeId)) && (alt.flavorId == null || alt.flavorId.equals(flavorId)) &&
                        alt.timestamp.equals(timestamp);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            if (cardTypeId != null)
                hash = 31 * hash + cardTypeId.hashCode();
            hash = 31 * hash + flavorId.hashCode();
            hash = 31 * hash + cardTitle.hashCode();
            hash = 31 * hash + timestamp.hashCode();
            return hash;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Encapsulates a card timestamp, independently of how it was specified: by the user or by the admin
     */
    public static class CardTimestamp {
        public String cardId;
        public String cardTypeId;
        public String flavorId;
        String cardTitle;
        protected Timestamp timestamp;

        // no cardId: user timestamp
        private CardTimestamp(String cardId, String cardTypeId, String flavorId, String cardTitle,
                              Timestamp timestamp) {
            this.cardId = cardId;
            this.cardTypeId = cardTypeId;
            this.flavorId = flavorId;
            // A null title is stored as an empty string, so equals and hashCode can use the title
            // without a null check.
            this.cardTitle = (cardTitle == null) ? "" : cardTitle;
            this.timestamp = timestamp;
        }

        /**
         * @return the timestamp of the next occurrence of this card timestamp. If
         * the timestamp is not supposed to repeat, the stored {@link Timestamp#timestamp}
         * is returned, even if it lies in the past.
         */
        private long nextOccurrence() {
            long today = System.currentTimeMillis();
            long nextOccurrence = timestamp.timestamp;
            // A one-time entry keeps its stored time even when that time is past. The caller
            // filters it out.
            if (timestamp.repeat == 0) return nextOccurrence;

            // a repeating date-based timestamp
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nextOccurrence);
            // This steps forward from the stored start until the result is not before now.
            // Example: a daily entry at 08:00 that started three days ago, read at 12:00, takes
            // four steps and lands on tomorrow at 08:00.
            int steps = 0;
            while (nextOccurrence < today) {
                // Each step counts from the stored start: Calendar clamps the day when adding
                // months, so a start on the 31st falls on the last day of a shorter month only.
                calendar.setTimeInMillis(timestamp.timestamp);
                steps++;
                switch (timestamp.repeat) {
                    case 1:
                        calendar.add(Calendar.DAY_OF_YEAR, steps);
                        break;
                    case 2:
                        calendar.add(Calendar.WEEK_OF_YEAR, steps);
                        break;
                    case 3:
                        calendar.add(Calendar.MONTH, steps);
                        break;
                    case 4:
                        calendar.add(Calendar.YEAR, steps);
                        break;
                    default:
                        return nextOccurrence;
                }
                nextOccurrence = calendar.getTimeInMillis();
            }

            return nextOccurrence;
        }
    }
}
