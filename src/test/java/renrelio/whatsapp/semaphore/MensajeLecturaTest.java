/*
 * Tests MensajeLectura, which shows a short-lived panel for an incoming message at the top centre
 * of the screen. panels builds the same packed text that ChatHeadService gets, with a chosen third
 * field. It calls onStartCommand directly and returns the windows rooted at vistaGrandeMensaje. A
 * panel appears only when SALIR_PANEL is ON and the third field is not SI.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renrelio.whatsapp.semaphore.Overlays.text;
import static renrelio.whatsapp.semaphore.Overlays.advance;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MensajeLecturaTest {

    Application app;
    MensajeLectura service;

    @Rule
    public FreshProcess process = new FreshProcess();

    @Before
    public void setUp() {
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MensajeLectura.class);
    }

    private List<View> panels(String third) {
        Intent intent = new Intent(app, MensajeLectura.class)
                .putExtra("title", "Ana")
                .putExtra("text", "Hola##########10:15##########" + third)
                .putExtra("imagen", Overlays.avatar());
        service.onStartCommand(intent, 0, 1);
        return Overlays.windows(app, R.id.vistaGrandeMensaje);
    }

    @Test
    public void messagePanelShowsFadesAndClosesOnTap() {
        // The panel stays through 4000 ms and is gone by 6500 ms. A tap on a new panel closes it
        // at once.
        app.getSharedPreferences("mypre", 0).edit().putString("SALIR_PANEL", "ON").commit();
        View panel = panels("NO").get(0);
        assertEquals("Ana", text(panel, R.id.msjNombre));
        assertEquals("Hola", text(panel, R.id.msjTexto));
        assertEquals("10:15", text(panel, R.id.msjHora));
        assertEquals("WhatsApp", text(panel, R.id.msjTipo));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity);
        advance(4000);
        assertEquals(1, Overlays.windows(app, R.id.vistaGrandeMensaje).size());
        advance(2500);
        assertTrue(Overlays.windows(app, R.id.vistaGrandeMensaje).isEmpty());

        panels("NO").get(0).performClick();
        assertTrue(Overlays.windows(app, R.id.vistaGrandeMensaje).isEmpty());
    }

    @Test
    public void panelOffOrThirdFieldSiShowsNothing() {
        // Under the default SALIR_PANEL of OFF no panel shows. With ON, a third field of SI still
        // shows none, and a null intent returns START_STICKY.
        assertTrue(panels("NO").isEmpty());
        app.getSharedPreferences("mypre", 0).edit().putString("SALIR_PANEL", "ON").commit();
        assertTrue(panels("SI").isEmpty());
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }
}
