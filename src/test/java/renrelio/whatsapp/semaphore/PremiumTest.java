/*
 * Tests the Premium activity's purchase flow against a billing object that setUp binds under the
 * Play Store's billing intent, so a test sets its reply to getBuyIntent through billing.answer
 * before opening the activity. Results are read from the "Licencia" entry in the "mypre"
 * preferences, from the button's text and enabled state, and from the latest toast. The purchase
 * result is played by calling onActivityResult directly with request code 1001.
 */
package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    static final String SKU = "licencia_permanente_sin_limite_caracteres";

    Application app;
    SharedPreferences pref;
    /**
     * Until answer() is called, getBuyIntent reports response code 3, which the click turns into
     * the "Error desconocido" toast with the licence left at "NO".
     */
    BillingServiceStandIn billing = new BillingServiceStandIn();

    @Rule
    public FreshProcess process = new FreshProcess();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("mypre", 0);
        // The host's part: the Play Store serves the billing service that Premium binds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    private Premium open() {
        Premium premium = Robolectric.setupActivity(Premium.class);
        // Idling lets the queued service connection run; the tests rely on mService being set once
        // open returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return premium;
    }

    private Button button(Activity activity) {
        return (Button) activity.findViewById(R.id.button);
    }

    @Test
    public void openingBindsBillingAndShowsTheLicence() {
        Premium premium = open();
        assertNotNull(premium.mService);
        assertEquals("Premium", button(premium).getText().toString());
        assertTrue(button(premium).isEnabled());

        // Writing "SI" before the second open shows that the licence is read when the activity
        // starts: the button reads "Purchased" and is disabled.
        pref.edit().putString("Licencia", "SI").commit();
        Premium bought = open();
        assertEquals("Purchased", button(bought).getText().toString());
        assertFalse(button(bought).isEnabled());
    }

    @Test
    public void buyingUnpaidKeepsTheLicenceOff() {
        button(open()).performClick();
        assertEquals("NO", pref.getString("Licencia", "NO"));
        assertEquals("Error desconocido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alreadyOwnedGrantsTheLicence() {
        // Response code 7 grants the licence on the click itself, with no buy intent needed.
        billing.answer(7, null);
        button(open()).performClick();
        assertEquals("SI", pref.getString("Licencia", "NO"));
        assertEquals("Esta Licencia ya esta comprada!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPurchaseGrantsTheLicenceAndBadDataFails() {
        // Code 0 with a buy intent leaves the licence off at the click; only the activity result
        // below can grant it.
        billing.answer(0, PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        Premium premium = open();
        button(premium).performClick();

        Intent bad = new Intent().putExtra("INAPP_PURCHASE_DATA", "not json");
        // Purchase data that is not JSON fails the purchase and keeps "NO"; the next call with a
        // productId equal to SKU grants "SI".
        premium.onActivityResult(1001, Activity.RESULT_OK, bad);
        assertEquals("Fallo al terminar la compra!!", ShadowToast.getTextOfLatestToast());
        assertEquals("NO", pref.getString("Licencia", "NO"));

        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\"}");
        premium.onActivityResult(1001, Activity.RESULT_OK, data);
        assertEquals("SI", pref.getString("Licencia", "NO"));
        assertEquals("Tu has comprado " + SKU + ". Excelente eleccion, disfruta!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseFreesTheReplyButtonOfEachHead() {
        Robolectric.setupActivity(MainActivity.class);
        NLService listener = Robolectric.setupService(NLService.class);
        listener.onNotificationPosted(WhatsApp.message(app, "Ana", "Hola"));
        ServiceController<ChatHeadService> heads = Robolectric.buildService(ChatHeadService.class).create();
        WhatsApp.deliver(heads);
        // The static bloqueo flag is set before the purchase so the check below can show the grant
        // changing the open head.
        ChatHeadService.bloqueo = true;

        billing.answer(7, null);
        button(open()).performClick();

        // The first window whose root is conjuntoTotal is the head made for Ana's message.
        View head = Overlays.windows(heads.get(), R.id.conjuntoTotal).get(0);
        assertEquals(R.drawable.btnreply, Overlays.background(head.findViewById(R.id.btnSend)));
    }
}
