package renrelio.whatsapp.semaphore;

import static org.robolectric.Shadows.shadowOf;
import static renrelio.whatsapp.semaphore.Overlays.text;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in its host, Robolectric standing in for Android and WhatsApp: launches
 * MainActivity, creates NLService as Android does once notification access is given, posts three
 * WhatsApp messages from two senders, starts ChatHeadService with each intent that NLService sent,
 * and prints what a user sees. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream())); // the app's own debug prints
        MainActivity settings = Robolectric.setupActivity(MainActivity.class);
        out.println("Settings:");
        for (int id : new int[] {R.id.txtVerde, R.id.txtAmarillo, R.id.txtRojo}) {
            out.println("  " + text(settings.findViewById(id), id));
        }

        Application app = RuntimeEnvironment.getApplication();
        NLService listener = Robolectric.setupService(NLService.class);
        ServiceController<ChatHeadService> heads = Robolectric.buildService(ChatHeadService.class).create();
        String[][] messages = {{"Ana", "Hola, ¿qué tal?"}, {"Luis", "Llego en 5 minutos"}, {"Ana", "¿Comemos juntos?"}};
        for (String[] message : messages) {
            listener.onNotificationPosted(WhatsApp.message(app, message[0], message[1]));
            WhatsApp.deliver(heads);
        }
        heads.get().controlaCoronas();
        shadowOf(Looper.getMainLooper()).idle();

        out.println("Chat heads:");
        for (View head : Overlays.windows(heads.get(), R.id.conjuntoTotal)) {
            out.println("  " + text(head, R.id.textNombre) + ": \"" + text(head, R.id.txt_text)
                    + "\"  messages: " + text(head, R.id.textContador)
                    + "  minutes: " + text(head, R.id.txtMinutos));
        }
        ChatHeadService.temporizador.cancel();
        System.setOut(out);
    }
}
