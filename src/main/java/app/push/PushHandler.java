/*
 * Turns an incoming push data payload into something the user sees. handleMessage parses the JSON
 * in the "message" entry, fills the title and body fields, and records the message in
 * ServerApi.pendingMessages. If the process is not visible or getDfpHash returns null, it posts a
 * notification that opens LaunchActivity; otherwise it starts an activity directly. putPushExtras
 * copies the parsed fields into whichever intent is built, and RequestCounter supplies the
 * notification ids. The title, messageId, body and data fields stay on the instance, so a reused
 * handler carries values over from its last message.
 */
package app.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.security.auth.ServerApi;
import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.CyberSecure;
import com.lorsatix.cybersecure.android.LaunchActivity;
import com.lorsatix.cybersecure.android.PushActivity;
import com.lorsatix.cybersecure.android.R;

import java.util.Map;

import org.json.JSONObject;

// Handle the data message received
// To create intent, put data extra, show notification

public class PushHandler {

    /**
     * Context used for every system call, activity start and notification, so it must be set
     * before handleMessage runs.
     */
    public Service service;

    /**
     * Filled by handleMessage and read when the notification is built; if parsing fails, body
     * keeps its empty default or the text from an earlier message.
     */
    public String title = "";
    public String messageId = null;
    public String body = "";
    public JSONObject data;

    public PushHandler(Service service) {
        this.service = service;
    }

    /**
     * Plays the default notification tone on the application context, then returns an explicit
     * intent for target. Any failure to get or play the tone is ignored, so the intent is still
     * returned.
     */
    public Intent createIntent(Class target) {

        try {
            Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(service.getApplicationContext(), notificationTone);
            r.play();
        } catch (Exception ignored) {
        }


        return new Intent(service.getApplicationContext(), target);
    }

    /**
     * Expects payload to hold a "message" entry; if it is missing, the first check throws outside
     * any catch.
     */
    public void handleMessage(Map<String, String> payload) {

        String originalMsgID = null;
        String messageType = null,
                notifyMsgFlag = null,
                notifyMsg = null,
                msgFlag = null,
                passType = null;
        byte[] notifyMsgBytes = null;

        // The check runs on the whole raw JSON text, so MSG- anywhere in it, not just in the id,
        // selects the payload's own title.
        if (payload.get("message").contains("MSG-")) {
            this.title = payload.get("title");
        } else {
            this.title = "Authentication Request";
        }

        try {
            data = new JSONObject(payload.get("message").toString());

            // A missing messageId throws here and skips the rest of the block, leaving
            // originalMsgID and every AUTH field null.
            originalMsgID = data.getString("messageId");

            try {
                this.messageId = data.getString("messageId");
            } catch (Exception ignored) {
            }

            // Ids starting with PUSH or AM read the AUTH fields, with notifyMsg decoded from
            // Base64 into bytes. A missing field stops reading there, so the fields after it stay
            // null.
            if (originalMsgID.startsWith("PUSH") || originalMsgID.startsWith("AM")) {
                this.body = "There is an authentication request waiting for your review";
                messageType = data.getString("messageType");
                notifyMsgFlag = data.getString("notifyMsgFlag");
                notifyMsg = data.getString("notifyMsg");
                notifyMsgBytes = Base64.decode(notifyMsg, Base64.DEFAULT);
                msgFlag = data.getString("msgFlag");
                passType = data.getString("passType");
            } else if (originalMsgID.startsWith("NOTIFY")) {
                this.body = "You are able to receive push notifications.";
            } else {
                // For any other id prefix, the notifyMsg value itself becomes the body.
                this.body = data.getString("notifyMsg");
            }
        } catch (Exception ignored) {
            // values that could not be read stay null
        }

        try {
            String payOut = data.toString();

            // Only an empty id stops here; a null id left by a failed parse carries on.
            if ("".equals(originalMsgID))
                return;

            // Stored before decoding, so this map holds the Base64 form while the intent extras
            // below get the decoded text.
            ServerApi.pendingMessages.put(originalMsgID, notifyMsg);

            if (notifyMsgBytes != null) {
                // Decoded with the platform default charset.
                notifyMsg = new String(notifyMsgBytes);
            }

            // Example: messageType "auth", notifyMsgFlag "0" and all other fields non-empty make
            // the decoded text the body; notifyMsgFlag "1" keeps the generic review message.
            if (messageType != null && !originalMsgID.isEmpty() && !messageType.isEmpty() &&
                    !notifyMsgFlag.isEmpty() && !notifyMsg.isEmpty() && !msgFlag.isEmpty() &&
                    !passType.isEmpty() && messageType.equalsIgnoreCase("AUTH") && notifyMsgFlag.equalsIgnoreCase("0")) {
                this.body = notifyMsg;
            }

        } catch (
                Exception e) {
            Log.e("PUSH_SERVICE", "An Error occur:", e);
        }

        // Certificate messages are only recorded in pendingMessages and get no notification or
        // activity.
        if (("ASP_CERT".equalsIgnoreCase(messageType) || "ASP_DOC_CERT".equalsIgnoreCase(messageType) || "SMP_CERT".equalsIgnoreCase(messageType))) {
            return;
        }

        VTapManager vTap = VTapManager.getInstance(service);

        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        Intent newIntent = null;

        // handle push
        if (!isAppInForeground() || vTap.getDfpHash() == null) {
            // Reached when the process is neither foreground nor visible, or when getDfpHash
            // returns null; the message then goes to LaunchActivity through the notification bar.
            newIntent = new Intent(service, LaunchActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            putPushExtras(originalMsgID, messageType, notifyMsgFlag, notifyMsg, msgFlag, passType, null, notifyMsgBytes, newIntent);

            // don't show notification popup if no permission
            if (Settings.canDrawOverlays(service) && originalMsgID != null && originalMsgID.startsWith("AM-")) {
                // Only AM- ids with overlay permission start the activity at once, and the
                // notification below is posted either way.
                try {
                    Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(service.getApplicationContext(), notificationTone);
                    r.play();
                } catch (Exception ignored) {
                }

                // NEW_TASK is needed to start an activity from a service context; the same intent
                // object is then wrapped in the PendingIntent below.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(newIntent);
            }
            // put in notification bar
            int uniqueInt = RequestCounter.counter.incrementAndGet();
            // uniqueInt serves as both the PendingIntent request code and the notification id.
            // Each message therefore gets its own entry and its own PendingIntent instead of
            // reusing an earlier one, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(service, uniqueInt, newIntent, PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Posted on the "authentication" channel; on Android 8 and later that channel must
            // exist for the notification to appear.
            NotificationCompat.Builder notificationB = new NotificationCompat.Builder(service, "authentication");
            notificationB.setSmallIcon(R.drawable.ic_dbs_simple);
            notificationB.setColor(ContextCompat.getColor(service, R.color.colorPrimary));
            notificationB.setContentTitle(title);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(body);
            notificationB.setStyle(bigText);
            notificationB.setContentText(body);
            // Auto-cancel removes the entry from the bar once it is tapped.
            notificationB.setAutoCancel(true);
            notificationB.setSound(defaultSoundUri);
            notificationB.setContentIntent(pendingIntent);
            notificationB.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), -1));
            notificationB.setGroup("group_key_vtap");
            notificationB.setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(uniqueInt, notificationB.build());
            }
        } else {
            ActivityManager manager = (ActivityManager) service.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
            // Reads the top activity of the most recent task; if it is one of the two named
            // screens, the message is dropped with no notification or launch.
            ComponentName componentInfo = manager.getRunningTasks(1).get(0).topActivity;
            if (componentInfo.getClassName().equalsIgnoreCase("com.lorsatix.cybersecure.android.SideLoadAlertActivity") ||
                    componentInfo.getClassName().equalsIgnoreCase("com.lorsatix.cybersecure.android.Screenshare_Activity")) {
                return;
            }
            // When serviceEnabled is false, newIntent stays null and the throw below ends in a log
            // entry only.
            if (service.getApplication() != null && ((CyberSecure) service.getApplication()).serviceEnabled) {
                if (originalMsgID != null && originalMsgID.startsWith("NOTIFY-")) {
                    // In the foreground, NOTIFY- ids only get a notification, with no title, sound
                    // or tap action.
                    int uniqueInt = RequestCounter.counter.incrementAndGet();
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service, "authentication");
                    mBuilder.setSmallIcon(R.drawable.ic_dbs_simple);
                    mBuilder.setColor(ContextCompat.getColor(service, R.color.colorPrimary));
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(body);
                    mBuilder.setStyle(bigText);
                    mBuilder.setContentText(body);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), -1));
                    mBuilder.setGroup("group_key_vtap");
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    NotificationManager notificationManager =
                            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    // uniqueInt is used for the unique ID of the notification
                    if (notificationManager != null) {
                        notificationManager.notify(uniqueInt, mBuilder.build());
                    }
                    return;
                } else if (originalMsgID != null && (originalMsgID.startsWith("PUSH-") || originalMsgID.startsWith("AM-"))) {
                    // createIntent also plays the notification tone before returning.
                    newIntent = createIntent(PushActivity.class);
                } else if (messageId.startsWith("MSG-")) {
                    // The inbox route reads the messageId field and passes it as msgId so the
                    // screen can open that message.
                    newIntent = createIntent(LaunchActivity.class);
                    newIntent.putExtra("action", "inbox");

                    newIntent.putExtra("msgId", messageId);
                } else {
                    newIntent = createIntent(LaunchActivity.class);
                }
            }

            try {
                if (newIntent == null) {
                    throw new NullPointerException("Intent is null");
                }

                // CLEAR_TASK together with NEW_TASK replaces the existing task, and NO_HISTORY
                // keeps the screen off the back stack once the user leaves it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                putPushExtras(originalMsgID, messageType, notifyMsgFlag, notifyMsg, msgFlag, passType, null, notifyMsgBytes, newIntent);

                service.startActivity(newIntent);

            } catch (Exception e) {
                Log.e("PUSH_SERVICE", "An Error occur:", e);
            }
        }
    }

    /**
     * Writes the message fields onto newIntent under keys that match their names. The
     * dataToBeSigned extra is written as null whatever is passed, which matches the null both
     * callers pass; any failure is rethrown unchanged.
     */
    public static void putPushExtras(String messageId, String messageType, String notifyMsgFlag, String notifyMsg, String msgFlag, String passType, String dataToBeSigned, byte[] notifyMsgBytes, Intent newIntent) {
        try {
            newIntent.putExtra("messageId", messageId);
            newIntent.putExtra("messageType", messageType);
            newIntent.putExtra("notifyMsgFlag", notifyMsgFlag);
            newIntent.putExtra("notifyMsg", notifyMsg);
            newIntent.putExtra("msgFlag", msgFlag);
            newIntent.putExtra("passType", passType);
            newIntent.putExtra("notifyMsgBytes", notifyMsgBytes);
            newIntent.putExtra("dataToBeSigned", (String) null);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Judges by this process's importance: FOREGROUND or VISIBLE count as foreground, and any
     * lower importance, such as a service-only process, counts as background.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        boolean isInBackground = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        return !isInBackground;
    }
}
