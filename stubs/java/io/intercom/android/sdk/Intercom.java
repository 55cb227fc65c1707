// Stand-in for Intercom's SDK (messaging service, plain stand-in). It keeps the registered user,
// opens its conversation list as an activity intent, and answers the unread count that the host
// side sets with setUnreadConversationCount.
package io.intercom.android.sdk;

import android.app.Application;
import android.content.Intent;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    public static final String ACTION_CONVERSATIONS = "io.intercom.android.sdk.CONVERSATIONS";
    private static Intercom client;
    private final Application application;
    private String userId;
    private int unreadCount;

    private Intercom(Application application) {
        this.application = application;
    }

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application);
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    public String getUserId() {
        return userId;
    }

    public void displayConversationsList() {
        application.startActivity(new Intent(ACTION_CONVERSATIONS).putExtra("user_id", userId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public int getUnreadConversationCount() {
        return unreadCount;
    }

    public void setUnreadConversationCount(int count) {
        unreadCount = count;
    }
}
