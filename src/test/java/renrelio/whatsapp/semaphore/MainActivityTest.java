/*
 * Tests MainActivity's settings screen against the "mypre" preferences. It covers the defaults
 * written on first start and the three band labels derived from VERDE and AMARILLO. It also checks
 * how the two seek bars rewrite those values, and that the options menu items start web pages, a
 * dialog, Premium or a mail chooser.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    SharedPreferences pref;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preferences are opened before each activity starts, so a test can seed values that
        // the activity then reads on creation.
        pref = app.getSharedPreferences("mypre", 0);
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartStoresDefaultsAndShowsBands() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // All values are stored as strings. ROJO is AMARILLO + 1 (30 gives 31), and the yellow
        // label starts at VERDE + 1.
        String[][] defaults = {{"PANEL", "TOP"}, {"SALIR_PANEL", "OFF"}, {"VERDE", "5"},
                {"AMARILLO", "30"}, {"ROJO", "31"}, {"COMBINACION_1", "1155"}};
        for (String[] entry : defaults) {
            assertEquals(entry[0], entry[1], pref.getString(entry[0], ""));
        }
        assertEquals("0 mins. to 5 mins.", label(R.id.txtVerde));
        assertEquals("6 mins. to 30 mins.", label(R.id.txtAmarillo));
        assertEquals("31 mins. to infinity", label(R.id.txtRojo));
    }

    @Test
    public void savedBandsAreKeptOnTheNextStart() {
        // Only VERDE and AMARILLO are seeded; the activity derives ROJO as 41. The green bar's
        // progress is VERDE - 1 = 9, and the yellow bar's is AMARILLO - VERDE - 1 = 40 - 10 - 1 =
        // 29.
        pref.edit().putString("VERDE", "10").putString("AMARILLO", "40").commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("0 mins. to 10 mins.", label(R.id.txtVerde));
        assertEquals("11 mins. to 40 mins.", label(R.id.txtAmarillo));
        assertEquals("41", pref.getString("ROJO", ""));
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.VerderSeekBarID)).getProgress());
        assertEquals(29, ((SeekBar) activity.findViewById(R.id.seekBarAmarillo)).getProgress());
    }

    @Test
    public void greenSeekBarSavesVerdeAndPushesYellowUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        SeekBar green = (SeekBar) activity.findViewById(R.id.VerderSeekBarID);
        SeekBar yellow = (SeekBar) activity.findViewById(R.id.seekBarAmarillo);
        // Progress 9 saves VERDE as 10, and the yellow label then starts at 11. The yellow bar
        // keeps its default progress of 24, which is 30 - 5 - 1.
        green.setProgress(9);
        assertEquals("10", pref.getString("VERDE", ""));
        assertEquals("0 mins. to 10 mins.", label(R.id.txtVerde));
        assertEquals("11 mins. to 30 mins.", label(R.id.txtAmarillo));
        assertEquals(24, yellow.getProgress());

        // Green at 29 makes VERDE 30, which pushes AMARILLO up to 31. Green at 30 then gives
        // AMARILLO 32 and a red band starting at 33, so AMARILLO stays above VERDE.
        green.setProgress(29);
        assertEquals("31", pref.getString("AMARILLO", ""));
        green.setProgress(30);
        assertEquals("32", pref.getString("AMARILLO", ""));
        assertEquals("33 mins. to infinity", label(R.id.txtRojo));
    }

    @Test
    public void yellowSeekBarSavesAmarilloAndRojo() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((SeekBar) activity.findViewById(R.id.seekBarAmarillo)).setProgress(10);
        assertEquals("16", pref.getString("AMARILLO", ""));
        assertEquals("17", pref.getString("ROJO", ""));
        assertEquals("6 mins. to 16 mins.", label(R.id.txtAmarillo));
        assertEquals("17 mins. to infinity", label(R.id.txtRojo));
    }

    @Test
    public void optionsMenuOpensEachPage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // There are six items. Items 0, 3 and 5 open web pages with ACTION_VIEW, 1 shows a dialog,
        // 2 starts Premium and 4 opens a mail chooser.
        assertEquals(6, menu.size());
        assertEquals("What´s new?", menu.getItem(1).getTitle());

        String[] pages = {"http://www.devstudio.example",
                "http://www.devstudio.example/sponkie-eres-habil-a-la-hora-de-responder-tus-whatsapps/",
                "https://play.google.com/store/apps/details?id=renrelio.whatsapp.semaphore"};
        int[] items = {0, 3, 5};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }

        shadowOf(activity).clickMenuItem(1);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity).clickMenuItem(2);
        assertEquals(Premium.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@devstudio.example", mail.getDataString());
    }

    @Test
    public void questionWithNoMailAppShowsToast() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // mail chooser cannot start and the activity shows a toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(4);
        assertEquals("No email clients  installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessButtonOpensNotificationListenerSettings() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The access button is reached as the last child of txtRojo's parent rather than by an id.
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.txtRojo).getParent();
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
