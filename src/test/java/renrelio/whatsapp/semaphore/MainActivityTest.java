package renrelio.whatsapp.semaphore;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartStoresDefaultsAndShowsBands() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences pref = activity.getSharedPreferences("mypre", 0);
        assertEquals("TOP", pref.getString("PANEL", ""));
        assertEquals("0 mins. to 5 mins.", ((TextView) activity.findViewById(R.id.txtVerde)).getText().toString());
        assertEquals("6 mins. to 30 mins.", ((TextView) activity.findViewById(R.id.txtAmarillo)).getText().toString());
        assertEquals("32 mins. to infinity", ((TextView) activity.findViewById(R.id.txtRojo)).getText().toString());
    }
}
