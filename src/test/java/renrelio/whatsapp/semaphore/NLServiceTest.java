/*
 * Tests NLService, the notification listener. It posts WhatsApp-style StatusBarNotifications and
 * checks three results: rows in DatabaseHelper's two tables, the start intent queued for
 * ChatHeadService, and the reply actions kept in the static notificationsArray. It also covers
 * removal, the control broadcast that cancels notifications, and enviarRespuesta. posted returns
 * the next started service, which is null when no head was requested.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    Application app;
    NLService service;

    @Rule
    public FreshProcess process = new FreshProcess();

    @Before
    public void setUp() {
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(NLService.class);
    }

    private Intent posted(StatusBarNotification notification) {
        service.onNotificationPosted(notification);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Reads the last row of the query with every column as a string. With no rows, the array keeps
     * its column-count length and stays all null. Each call opens a fresh helper and closes the
     * database afterwards.
     */
    private String[] row(String sql) {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        String[] row = new String[cursor.getColumnCount()];
        if (cursor.moveToLast()) {
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
        }
        cursor.close();
        db.close();
        return row;
    }

    /**
     * Matches the HH:mm the service stamps into the text, so it is taken right after posting.
     */
    private static String now() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    private static Bitmap image(Intent head) {
        byte[] bytes = Base64.decode(head.getStringExtra("imagen"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void messageIsStoredAndSentToItsHead() {
        // One post writes an aliasImagenes row and a mensajesRecibidos row with isImg NO and tipo
        // whatsapp. It also starts ChatHeadService with "añadir" and a Base64 avatar 100 px high.
        Intent head = posted(WhatsApp.message(app, "Ana", "Hola"));

        assertEquals("Ana", row("SELECT usuario FROM aliasImagenes")[0]);
        String[] message = row("SELECT usuario, texto, isImg, tipo FROM mensajesRecibidos");
        assertEquals("Ana|Hola|NO|whatsapp", String.join("|", message));
        assertEquals(ChatHeadService.class.getName(), head.getComponent().getClassName());
        assertEquals("Ana", head.getStringExtra("title"));
        assertEquals("Hola##########" + now() + "##########NO", head.getStringExtra("text"));
        assertEquals("añadir", head.getStringExtra("accion"));
        assertEquals(100, image(head).getHeight());
    }

    @Test
    public void unsavedCombinationStillSendsTheHead() {
        // Even with COMBINACION_1 removed, a head intent is still produced.
        app.getSharedPreferences("mypre", 0).edit().remove("COMBINACION_1").commit();
        assertEquals("Ana", posted(WhatsApp.message(app, "Ana", "Hola")).getStringExtra("title"));
    }

    @Test
    public void textLinesGroupsAndSummaryTitlesAreParsed() {
        // With textLines present, the head text is the newest line prefixed by '-', and the stored
        // text appends the summary in brackets. Setting chat2 to NO puts the summary first,
        // followed by all lines newest first.
        Bundle lines = new Bundle();
        lines.putCharSequenceArray("android.textLines", new CharSequence[] {"Hola", "¿Vienes?"});
        lines.putString("android.summaryText", "2 messages");
        Intent head = posted(WhatsApp.post(app, "Ana", "2 messages", "¿Vienes?", lines));
        assertEquals("Ana", head.getStringExtra("title"));
        assertEquals("-¿Vienes?##########" + now() + "##########NO", head.getStringExtra("text"));
        assertEquals("-¿Vienes?\n[ 2 messages...]", row("SELECT texto FROM mensajesRecibidos")[0]);
        app.getSharedPreferences("mypre", 0).edit().putString("chat2", "NO").commit();
        head = posted(WhatsApp.post(app, "Ana", "2 messages", "¿Vienes?", lines));
        assertTrue(head.getStringExtra("text").startsWith("[ 2 messages...]-¿Vienes?\n\n-Hola"));
        app.getSharedPreferences("mypre", 0).edit().remove("chat2").commit();

        // A group post with no large icon takes the group name as its title and the default group
        // picture as its avatar; the pictures are compared by their top-left pixel.
        StatusBarNotification group = WhatsApp.post(app, "Amigos", "Luis: Qué tal", "Luis @ Amigos: Qué tal", null);
        group.getNotification().largeIcon = null;
        head = posted(group);
        assertEquals("Amigos", head.getStringExtra("title"));
        assertEquals("Luis: Qué tal##########" + now() + "##########NO", head.getStringExtra("text"));
        Bitmap groupPicture = BitmapFactory.decodeResource(app.getResources(), R.mipmap.widget_default_grouppic_bg);
        assertEquals(groupPicture.getPixel(0, 0), image(head).getPixel(0, 0));

        Bundle summary = new Bundle();
        summary.putCharSequenceArray("android.textLines", new CharSequence[] {"Ana: Hola", "Luis @ Amigos: Cenamos a las 9:30"});
        // For a summary titled WhatsApp, title and text come from the last line. "Luis @ Amigos:
        // Cenamos a las 9:30" gives title Amigos and text "Luis :Cenamos a las 9:30". Only the
        // first colon splits it, so the one inside 9:30 stays.
        head = posted(WhatsApp.post(app, "WhatsApp", "2 chats", "Luis @ Amigos: Cenamos", summary));
        assertEquals("Amigos", head.getStringExtra("title"));
        assertTrue(head.getStringExtra("text").startsWith("Luis :Cenamos a las 9:30"));
        assertEquals("Amigos", row("SELECT usuario FROM mensajesRecibidos")[0]);
    }

    @Test
    public void replyActionsAreKeptOncePerSender() {
        // A second post from the same sender replaces its entry with a new object at the same
        // index. A group sender is stored under the group's name, so there are two entries. These
        // posts, built with null for the last two arguments, start no service.
        service.onNotificationPosted(WhatsApp.post(app, "Ana", "Hola", null, null));
        NotificationWear first = NLService.notificationsArray.get(0);
        service.onNotificationPosted(WhatsApp.post(app, "Ana", "Hola", null, null));
        service.onNotificationPosted(WhatsApp.post(app, "Luis @ Amigos", "Hey", null, null));

        assertEquals(2, NLService.notificationsArray.size());
        assertNotSame(first, NLService.notificationsArray.get(0));
        assertEquals("Ana", NLService.notificationsArray.get(0).packageName);
        assertEquals("Amigos", NLService.notificationsArray.get(1).packageName);
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void imageMessageMarksTheRowWithTheFreshImage() throws Exception {
        Bundle summary = new Bundle();
        summary.putString("android.summaryText", "1 message");
        // Before any image file exists, "Photo" posts come through as plain text flagged NO.
        posted(WhatsApp.post(app, "Ana", "Photo", "Photo", summary));
        Intent head = posted(WhatsApp.post(app, "Ana", "Photo", "Photo", summary));
        assertEquals("Photo##########" + now() + "##########NO", head.getStringExtra("text"));

        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images/");
        folder.mkdirs();
        String today = "IMG-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        File picture = new File(folder, today + "-WA0002.jpg");
        // Two of today's files, WA0001 and WA0002, are created; the next post picks WA0002, the
        // higher number, stores SI with its path, and sends the path with the SI flag.
        assertTrue(picture.createNewFile() && new File(folder, today + "-WA0001.jpg").createNewFile());

        head = posted(WhatsApp.post(app, "Ana", "Photo", "Photo", summary));

        assertEquals("SI|" + picture.getAbsolutePath(), String.join("|", row("SELECT isImg, nombreImagen FROM mensajesRecibidos")));
        assertEquals(picture.getAbsolutePath() + "##########" + now() + "##########SI", head.getStringExtra("text"));
    }

    @Test
    public void removedNotificationRemovesItsSendersHead() {
        ServiceController<ChatHeadService> heads = Robolectric.buildService(ChatHeadService.class).create();
        service.onNotificationPosted(WhatsApp.message(app, "Ana", "Hola"));
        service.onNotificationPosted(WhatsApp.post(app, "Amigos", "Luis: Qué tal", "Luis @ Amigos: Qué tal", null));
        WhatsApp.deliver(heads);
        assertEquals(2, Overlays.windows(app, R.id.conjuntoTotal).size());

        // Removal sends "borrar" with the sender in filtro. An unknown sender such as Pepe leaves
        // both heads in place. "Luis @ Amigos" filters as Amigos and removes that head, leaving
        // Ana's.
        service.onNotificationRemoved(WhatsApp.message(app, "Pepe", "Hola"));
        Intent remove = shadowOf(app).peekNextStartedService();
        assertEquals("borrar", remove.getStringExtra("accion"));
        assertEquals("Pepe", remove.getStringExtra("filtro"));
        WhatsApp.deliver(heads);
        assertEquals(2, Overlays.windows(app, R.id.conjuntoTotal).size());

        service.onNotificationRemoved(WhatsApp.message(app, "Luis @ Amigos", "Cenamos"));
        WhatsApp.deliver(heads);
        assertEquals(1, Overlays.windows(app, R.id.conjuntoTotal).size());
        assertEquals("Ana", Overlays.text(Overlays.windows(app, R.id.conjuntoTotal).get(0), R.id.textNombre));
    }

    @Test
    public void controlBroadcastCancelsLastThenAll() {
        // The shadow keeps the active notifications. Idling the main looper runs the broadcast
        // receiver. cancel_last drops only the newest, Luis, and cancel_all clears the rest.
        ShadowNotificationListenerService android = Shadow.extract(service);
        StatusBarNotification first = WhatsApp.message(app, "Ana", "Hola");
        StatusBarNotification last = WhatsApp.message(app, "Luis", "Hey");
        android.addActiveNotification(first);
        android.addActiveNotification(last);
        service.onNotificationPosted(last);

        app.sendBroadcast(new Intent(NLService.ACTION_NLS_CONTROL).putExtra("command", "cancel_last"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(first.getKey(), service.getActiveNotifications()[0].getKey());

        app.sendBroadcast(new Intent(NLService.ACTION_NLS_CONTROL).putExtra("command", "cancel_all"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void enviarRespuestaFiresTheSendersReplyAction() {
        // Ana's notification carries an extra wearable "Mark as read" action, and a sender with a
        // longer name that starts with Ana posts after it. enviarRespuesta("Ana") still fires
        // Ana's own reply action, sets enviado and mensajeEnvio, and puts the text into
        // RemoteInput under android.intent.extra.TEXT. A sender with no stored action leaves
        // enviado false.
        StatusBarNotification ana = WhatsApp.message(app, "Ana", "Hola");
        Notification.Builder marked = Notification.Builder.recoverBuilder(app, ana.getNotification())
                .extend(new Notification.WearableExtender(ana.getNotification()).addAction(new Notification.Action.Builder(0,
                        "Mark as read", PendingIntent.getBroadcast(app, 0, new Intent("READ"), PendingIntent.FLAG_IMMUTABLE)).build()));
        service.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", ana.getId(), null, 0, 0, 0,
                marked.build(), ana.getUser(), ana.getPostTime()));
        service.onNotificationPosted(WhatsApp.message(app, "Anabel", "Hola"));
        NLService.enviarRespuesta("Ana", "Voy");
        assertTrue(NLService.enviado);
        assertEquals("OKReply...", NLService.mensajeEnvio);
        Intent reply = WhatsApp.lastBroadcast();
        assertEquals(WhatsApp.replyAction("Ana"), reply.getAction());
        assertEquals("Voy", RemoteInput.getResultsFromIntent(reply).getCharSequence("android.intent.extra.TEXT").toString());

        NLService.enviarRespuesta("Pepe", "Voy");
        assertFalse(NLService.enviado);
    }
}
