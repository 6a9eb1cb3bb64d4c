// Stand-in for Firebase Cloud Messaging's client (the real one needs Google Play services). The
// device's token is made once per process. The backend stand-in keeps the pushes it would send
// through FCM per token; deliverPending fetches this device's from the FCM host (a name the run's
// hosts file resolves) and hands each to the service the app declares for MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseMessaging {
    private static final String HOST = "fcm.googleapis.com";
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String DEVICE_TOKEN = UUID.randomUUID().toString();
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.call(() -> DEVICE_TOKEN);
    }

    /** Hands this device's pending pushes to the app's messaging service; returns how many. */
    public int deliverPending(Context context) throws Exception {
        JSONArray pushes;
        try (InputStream in = new URL("https://" + HOST + "/standin/messages/" + DEVICE_TOKEN).openStream()) {
            pushes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String service = context.getPackageManager()
            .queryIntentServices(new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0)
            .get(0).serviceInfo.name;
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, push.getString(key));
            }
            FirebaseMessagingService instance =
                (FirebaseMessagingService) Class.forName(service).getDeclaredConstructor().newInstance();
            instance.receive(context.getApplicationContext(), new RemoteMessage(data));
        }
        return pushes.length();
    }
}
