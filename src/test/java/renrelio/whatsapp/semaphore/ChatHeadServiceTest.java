/*
 * Drives ChatHeadService under Robolectric. It feeds the service "añadir" intents shaped like the
 * ones NLService sends, then reads back the floating head windows the service adds, finding them
 * by their root id. Input is sent as raw MotionEvents dispatched straight to a head's child views.
 * advance moves the looper clock so that timed animations and removals finish. Each test starts
 * MainActivity before creating the service, and FreshProcess clears the shared static state before
 * each test and cancels the service's timer after it.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renrelio.whatsapp.semaphore.Overlays.background;
import static renrelio.whatsapp.semaphore.Overlays.text;
import static renrelio.whatsapp.semaphore.Overlays.advance;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    Application app;
    ServiceController<ChatHeadService> heads;

    @Rule
    public FreshProcess process = new FreshProcess();

    /**
     * MainActivity is set up first so the preferences it stores on first start exist before the
     * service is created. The service is only created here; each test delivers its own start
     * commands.
     */
    @Before
    public void setUp() {
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        heads = Robolectric.buildService(ChatHeadService.class).create();
    }

    /** A message as NLService sends it, received minutesAgo minutes ago. */
    private void add(String title, String text, int minutesAgo) {
        // The text extra packs body, clock time and an image flag, joined by runs of ten '#'. The
        // time is HH:mm of now minus minutesAgo, so 40 gives the clock reading forty minutes back;
        // that is how tests set a head's waiting time.
        String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        Intent intent = new Intent(app, ChatHeadService.class).setPackage(app.getPackageName())
                .putExtra("title", title)
                .putExtra("text", text + "##########" + time + "##########NO")
                .putExtra("imagen", Overlays.avatar())
                .putExtra("accion", "añadir");
        // Every call goes to the same created service instance, so successive calls add to one
        // shared set of heads.
        heads.withIntent(intent).startCommand(0, 0);
    }

    /** The message from WhatsApp, through NLService, so that a reply has an action to go to. */
    private View headFromWhatsApp() {
        // Posting through NLService makes it keep the notification's reply action, which the reply
        // test needs. deliver then hands the service start that NLService queued to the head
        // service.
        NLService listener = Robolectric.setupService(NLService.class);
        listener.onNotificationPosted(WhatsApp.message(app, "Ana", "Hola"));
        WhatsApp.deliver(heads);
        return onlyHead();
    }

    private List<View> shown() {
        // Filtering by the conjuntoTotal root id counts only head windows, so other overlays such
        // as the trash icon are left out.
        return Overlays.windows(app, R.id.conjuntoTotal);
    }

    private View onlyHead() {
        // Asserting exactly one window checks that no extra head appeared, and it also guards the
        // get(0) below.
        assertEquals(1, shown().size());
        return shown().get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; only the action and the coordinates vary between
        // calls. The event is recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View head) {
        // The photo view, imageView1, is the one that takes the head's touches. A down and an up
        // at the same point count as a tap, not a drag.
        View photo = head.findViewById(R.id.imageView1);
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_UP, 10, 10);
    }

    private int nameColor(View head) {
        return ((TextView) head.findViewById(R.id.textNombre)).getCurrentTextColor();
    }

    /**
     * The first message gives count 1, wait 0 and a green name. A second, different text raises
     * the count to 2 while the shown text stays the first. Sending that same text again leaves the
     * count at 2, so duplicates are not queued.
     */
    @Test
    public void newSenderAddsAHeadAndTheSameSenderQueues() {
        View head = headFromWhatsApp();
        assertEquals("Ana", text(head, R.id.textNombre));
        assertEquals("Hola", text(head, R.id.txt_text));
        assertEquals("1", text(head, R.id.textContador));
        assertEquals("0", text(head, R.id.txtMinutos));
        assertEquals(Color.parseColor("#189d0e"), nameColor(head));

        add("Ana", "¿Vienes?", 0);
        assertEquals("2", text(onlyHead(), R.id.textContador));
        assertEquals("Hola", text(head, R.id.txt_text));
        add("Ana", "¿Vienes?", 0);
        assertEquals("2", text(onlyHead(), R.id.textContador));
    }

    @Test
    public void stickyRestartShowsNothingAndPicturesScaleTo500() {
        // A null intent is what Android passes on a sticky restart; it must return START_STICKY
        // and add no window.
        assertEquals(Service.START_STICKY, heads.get().onStartCommand(null, 0, 1));
        assertTrue(shown().isEmpty());
        // Scaling keeps the aspect ratio and makes the height 500: a 100x80 bitmap becomes
        // 100*500/80 = 625 wide.
        Bitmap scaled = ChatHeadService.escalaImagen(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        assertEquals(625, scaled.getWidth());
        assertEquals(500, scaled.getHeight());
    }

    @Test
    public void colourFollowsTheWaitAgainstTheBands() {
        add("Ana", "Hola", 10);
        add("Luis", "Hey", 40);
        add("Eva", "Ya", 40);
        shown().get(2).findViewById(R.id.imageView1).setTag("SEND");
        heads.get().controlaCoronas();
        advance(10);

        View yellow = shown().get(0);
        View red = shown().get(1);
        View sent = shown().get(2);
        assertEquals(Color.parseColor("#c29f06"), nameColor(yellow));
        assertEquals(R.drawable.barratiempo_a, background(yellow.findViewById(R.id.vistaTiempo)));
        assertEquals(Color.parseColor("#f40904"), nameColor(red));
        assertEquals(R.drawable.diez_r, background(red.findViewById(R.id.vistatexto)));
        assertEquals(Color.parseColor("#189d0e"), nameColor(sent));
        assertEquals("0", text(sent, R.id.txtMinutos));
    }

    @Test
    public void tapsExpandThenDropEachMessage() {
        add("Ana", "Hola", 0);
        add("Ana", "¿Vienes?", 0);
        View head = onlyHead();
        View panel = head.findViewById(R.id.vistatexto);
        // The collapsed panel is 50 px wide. The first tap widens it to WRAP_CONTENT. The second
        // tap drops the front message, so the next one shows with count 1. The third tap drops the
        // last message, removes the head and broadcasts cancel_last. Each advance(600) lets an
        // animation finish.
        assertEquals(50, panel.getLayoutParams().width);

        tap(head);
        advance(600);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().width);

        tap(head);
        advance(600);
        assertEquals("1", text(head, R.id.textContador));
        assertEquals("¿Vienes?", text(head, R.id.txt_text));

        tap(head);
        advance(600);
        assertTrue(shown().isEmpty());
        assertEquals(NLService.ACTION_NLS_CONTROL, WhatsApp.lastBroadcast().getAction());
        assertEquals("cancel_last", WhatsApp.lastBroadcast().getStringExtra("command"));
    }

    @Test
    public void replyGoesThroughWhatsAppsActionAndDropsTheMessage() {
        View head = headFromWhatsApp();
        EditText field = (EditText) head.findViewById(R.id.editText);
        View send = head.findViewById(R.id.btnSend);
        // With the field still empty, pressing send broadcasts nothing.
        field.performClick();
        send.performClick();
        assertEquals(null, WhatsApp.lastBroadcast());

        field.setText("Voy");
        send.performClick();
        // After a real reply, the minutes label reads KIT and the name turns green. The first
        // broadcast is the sender's own reply action. After 600 ms the head is gone and
        // cancel_last has been sent.
        assertEquals("KIT", text(head, R.id.txtMinutos));
        assertEquals(Color.parseColor("#189d0e"), nameColor(head));
        Intent reply = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(WhatsApp.replyAction("Ana"), reply.getAction());
        advance(600);
        assertTrue(shown().isEmpty());
        assertEquals("cancel_last", WhatsApp.lastBroadcast().getStringExtra("command"));
    }

    @Test
    public void unlicensedLongReplyLocksAndOpensPremium() {
        View head = headFromWhatsApp();
        EditText field = (EditText) head.findViewById(R.id.editText);
        field.performClick();
        // Typing a longer reply with no licence switches the send button to the padlock drawable.
        // Pressing it then starts Premium instead of broadcasting anything.
        field.setText("Llego en veinte minutos");
        assertEquals(R.drawable.candadored, background(head.findViewById(R.id.btnSend)));

        head.findViewById(R.id.btnSend).performClick();
        assertEquals(Premium.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, WhatsApp.lastBroadcast());
    }

    @Test
    public void longPressShowsTrashAndADropThereRemovesTheHead() throws InterruptedException {
        add("Ana", "Hola", 0);
        View head = onlyHead();
        View photo = head.findViewById(R.id.imageView1);
        touch(photo, MotionEvent.ACTION_DOWN, 0, 0);
        Thread.sleep(300); // the app times the press by the wall clock, its callbacks by the looper's
        // The real sleep plus the looper advance together hold the press past the long-press time.
        // The trash then shows up as an ImageView among all windows, which the NO_ID filter lists.
        advance(450);
        assertEquals(1f, head.findViewById(R.id.vistaTiempo).getAlpha(), 0f);
        boolean trash = false;
        for (View window : Overlays.windows(app, View.NO_ID)) {
            trash |= window instanceof ImageView;
        }
        assertTrue(trash);

        // The drop point is 20 px right of the screen centre and 120 px above the bottom edge,
        // where the trash sits. A move then an up there removes the head.
        WindowManager windows = (WindowManager) app.getSystemService(app.WINDOW_SERVICE);
        Point size = new Point();
        windows.getDefaultDisplay().getSize(size);
        touch(photo, MotionEvent.ACTION_MOVE, size.x / 2 + 20, size.y - 120);
        touch(photo, MotionEvent.ACTION_UP, size.x / 2 + 20, size.y - 120);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void draggingTheTextPanelMovesTheHead() {
        add("Ana", "Hola", 0);
        View head = onlyHead();
        int x = ((WindowManager.LayoutParams) head.getLayoutParams()).x;
        View panel = head.findViewById(R.id.vistatexto);
        touch(panel, MotionEvent.ACTION_DOWN, 0, 0);
        touch(panel, MotionEvent.ACTION_MOVE, 40, 30);
        touch(panel, MotionEvent.ACTION_UP, 40, 30);
        // A 40,30 drag on the text panel moves the window's x by exactly 40. Only x is checked.
        assertEquals(x + 40, ((WindowManager.LayoutParams) head.getLayoutParams()).x);
    }
}
