/*
 * Plain holder that groups a notification with its action, pending intent, remote inputs, wearable
 * extender, extra pages, tag, bundle and package name. The constructor gives it a random UUID
 * string as id, an empty package name and empty lists; every other field stays null until a caller
 * sets it.
 */
package renrelio.whatsapp.semaphore;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import java.util.ArrayList;
import java.util.UUID;

public class NotificationWear {
    public String id;
    public Notification notificacion;
    public NotificationCompat.Action accion;
    public String tag;
    public PendingIntent pendingIntent;
    public String packageName;
    public Bundle bundle;
    public ArrayList<RemoteInput> remoteInputs;
    public NotificationCompat.WearableExtender wearableExtender;
    public ArrayList<Notification> pages;

    public NotificationWear(){
        this.id = UUID.randomUUID().toString();
        this.packageName = "";
        this.remoteInputs = new ArrayList<>();
        this.pages = new ArrayList<>();
    }

}
