/*
 * Holds one received push notification and can be passed as a Parcel or through Java
 * serialization. The Parcel form carries only the title, alert, notification ID, data map, status
 * and Android notification ID. These are written and read back in one fixed order. The extender,
 * badge flag and badge count are not in the Parcel, so after a Parcel round trip they hold their
 * field defaults. The extender is transient, so it is also absent after Java serialization.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import java.io.Serializable;
import java.util.HashMap;

public class PushRemoteMessage implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String alert;
    private String notificationID;
    private transient NotificationCompat.Extender extender;
    private int androidNotificationID = 0;
    /**
     * Starts as an empty map, and the Parcel constructor fills this same instance through readMap.
     */
    private HashMap<String, String> data = new HashMap<>();
    private NotificationStatus notificationStatus;
    private Boolean isBadgeMessage = false;
    private int Badge = 0;

    public PushRemoteMessage() {}

    /**
     * Must read values in exactly the sequence writeToParcel writes them. Adding or reordering a
     * field on one side without the other shifts every later read.
     */
    protected PushRemoteMessage(Parcel in) {
        title = in.readString();
        alert = in.readString();
        notificationID = in.readString();
        // Read in the same order as writeToParcel writes
        in.readMap(data, HashMap.class.getClassLoader());
        // A null status written by writeSerializable reads back as null here.
        notificationStatus = (NotificationStatus) in.readSerializable();
        androidNotificationID = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<PushRemoteMessage> CREATOR = new Creator<PushRemoteMessage>() {
        @Override
        public PushRemoteMessage createFromParcel(Parcel in) {
            return new PushRemoteMessage(in);
        }

        @Override
        public PushRemoteMessage[] newArray(int size) {
            return new PushRemoteMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlert() { return alert; }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getNotificationID() { return notificationID; }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public NotificationCompat.Extender getExtender() {
        return extender;
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }

    /**
     * Returns the held map itself, so changes made by the caller show up in this message.
     */
    public HashMap<String, String> getData() { return data; }

    public void setData(HashMap<String, String> data) { this.data = data; }

    public NotificationStatus getNotificationStatus() { return notificationStatus; }

    public void setNotificationStatus(NotificationStatus notificationStatus) { this.notificationStatus = notificationStatus; }

    public int getAndroidNotificationID() { return androidNotificationID; }

    public void setAndroidNotificationID(int androidNotificationID) { this.androidNotificationID = androidNotificationID; }

    /**
     * Boxed Boolean: after setIsBadgeMessage(null), this returns null rather than false.
     */
    public Boolean isBadgeMessage() {
        return isBadgeMessage;
    }

    public void setIsBadgeMessage(Boolean badgeMessage) {
        isBadgeMessage = badgeMessage;
    }

    public int getBadge() {
        return Badge;
    }

    public void setBadge(int badge) {
        Badge = badge;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(alert);
        dest.writeString(notificationID);
        dest.writeMap(data);
        dest.writeSerializable(notificationStatus);
        dest.writeInt(androidNotificationID);
    }

    /**
     * Written to the Parcel through writeSerializable, so values travel by enum identity rather
     * than by ordinal.
     */
    public enum NotificationStatus implements Serializable {
        RECEIVED,
        CONSUMED,
        STASHED;
    }
}
