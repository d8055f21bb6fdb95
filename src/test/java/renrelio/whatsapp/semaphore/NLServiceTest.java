package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    Application app;
    NLService service;

    @Before
    public void setUp() {
        Robolectric.setupActivity(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(NLService.class);
    }

    @Test
    public void messageIsStoredAndSentToTheHeads() {
        service.onNotificationPosted(WhatsApp.message(app, "Ana", "Hola"));
        Intent head = shadowOf(app).getNextStartedService();
        System.out.println(head + " " + head.getExtras());
        assertEquals("Ana", head.getStringExtra("title"));
    }
}
