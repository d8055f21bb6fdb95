package renrelio.whatsapp.semaphore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The host's part in tests and the start: the notifications that WhatsApp posts.
 */
class WhatsApp {

    static int ids = 0;

    /** Android's part: hands each intent that the app started to ChatHeadService. */
    static void deliver(ServiceController<ChatHeadService> heads) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ChatHeadService.class.getName())) {
                heads.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** The last broadcast sent (a reply action fired, a notification control), or null. */
    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** The intent that each sender's reply action broadcasts. */
    static String replyAction(String sender) {
        return "com.whatsapp.REPLY." + sender;
    }

    /** A message notification: ticker, title, text and a wearable reply action. */
    static StatusBarNotification message(Context context, String title, String text) {
        return post(context, title, text, text, null);
    }

    static StatusBarNotification post(Context context, String title, String text, String ticker,
                                      Bundle extras) {
        RemoteInput input = new RemoteInput.Builder("android.intent.extra.TEXT").setLabel("Reply").build();
        PendingIntent reply = PendingIntent.getBroadcast(context, ++ids,
                new Intent(replyAction(title)), PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(0, "Reply", reply)
                .addRemoteInput(input).build();
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888))
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .extend(new Notification.WearableExtender().addAction(action));
        if (extras != null) {
            builder.addExtras(extras);
        }
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", ids, null, 0, 0, 0,
                builder.build(), Process.myUserHandle(), System.currentTimeMillis());
    }
}
