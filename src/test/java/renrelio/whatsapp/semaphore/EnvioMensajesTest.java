/*
 * Tests EnvioMensajes, the service that keeps one overlay holding a row of round heads, one per
 * name, for composing and sending a reply. setUp creates the service and keeps its overlay window
 * and the row container. start delivers an accion with a name and an avatar. sendTo goes through
 * tap, type and send, and returns the drawable that reports the result.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renrelio.whatsapp.semaphore.Overlays.background;
import static renrelio.whatsapp.semaphore.Overlays.advance;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class EnvioMensajesTest {

    Application app;
    ServiceController<EnvioMensajes> service;
    View overlay;
    ViewGroup row;

    @Rule
    public FreshProcess process = new FreshProcess();

    @Before
    public void setUp() {
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(EnvioMensajes.class).create();
        // The overlay window exists straight after create, so get(0) is the single vistaGrande
        // window every test reuses.
        overlay = Overlays.windows(app, R.id.vistaGrande).get(0);
        row = (ViewGroup) overlay.findViewById(R.id.vistaGrandeMensaje);
    }

    private void start(String accion, String nombre) {
        Intent intent = new Intent(app, EnvioMensajes.class).setPackage(app.getPackageName())
                .putExtra("accion", accion)
                .putExtra("nombre", nombre)
                .putExtra("imagen", Overlays.avatar());
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The head of the row at index: the round button above the name. */
    private View head(int index) {
        // Each row child is a group whose first child is the round head and whose second is the
        // name label, as the Pepe check reads it.
        return ((ViewGroup) row.getChildAt(index)).getChildAt(0);
    }

    /**
     * Returns the background drawable id of oksend: oksend when the name has a reply action stored
     * by NLService, kosend when it has none.
     */
    private int sendTo(int index, String text) throws InterruptedException {
        head(index).performClick();
        advance(50);
        ((EditText) overlay.findViewById(R.id.editText)).setText(text);
        overlay.findViewById(R.id.btnSend).performClick();
        Thread.sleep(1500); // the app waits 1.2 s off the main thread before it shows the result
        advance(100);
        return background(overlay.findViewById(R.id.oksend));
    }

    @Test
    public void namesAddHeadsThatSendAndGoOnLongPress() throws InterruptedException {
        // Adding the same name twice still leaves two entries, and the newest name sits first:
        // Pepe at index 0, Ana at index 1. Only after NLService has posted Ana's notification does
        // a send to her succeed. Pepe has no action, so his send gets kosend. A long press removes
        // a head.
        start("añadir", "Ana");
        start("añadir", "Pepe");
        start("añadir", "Ana");
        assertEquals(2, row.getChildCount());
        assertEquals("Pepe", ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString());

        head(1).performClick();
        advance(50);
        assertEquals("Send to Ana", ((EditText) overlay.findViewById(R.id.editText)).getHint().toString());

        Robolectric.setupService(NLService.class).onNotificationPosted(WhatsApp.message(app, "Ana", "Hola"));
        assertEquals(R.drawable.oksend, sendTo(1, "Voy"));
        assertEquals(R.drawable.kosend, sendTo(0, "Voy"));

        head(0).performLongClick();
        assertEquals(1, row.getChildCount());
    }

    @Test
    public void deleteClearsTheRowAndShowBringsTheButtonBack() {
        start("añadir", "Ana");
        View button = overlay.findViewById(R.id.btnAbrir);
        // delete empties the row and hides and disables the open button; show restores both, and
        // destroy removes the overlay window.
        start("delete", null);
        assertEquals(0, row.getChildCount());
        assertEquals(0f, button.getAlpha(), 0f);
        assertFalse(button.isEnabled());

        start("show", null);
        assertEquals(1f, button.getAlpha(), 0f);
        assertTrue(button.isEnabled());

        service.destroy();
        assertTrue(Overlays.windows(app, R.id.vistaGrande).isEmpty());
    }
}
