/*
 * Lets the user set three back-to-back minute ranges, green, yellow and red, with two seek bars,
 * and keeps every setting as a string in the private preferences file "mypre". onCreate first
 * seeds a default for each missing key, then loads the saved values into the bars and labels. Each
 * bar's listener writes its new value back at once, and moving green up to or past yellow's end
 * pushes yellow to start just above it. Each creation also sets the panel flag to "OFF". The menu
 * opens web pages, an email form, a release-notes dialog and the premium screen, and goAcceso
 * opens the notification-access settings.
 */
package renrelio.whatsapp.semaphore;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

public class MainActivity extends ActionBarActivity {

    public static final String MY_SERVICE="EnvioMensajes";
    /**
     * Billing interface handle, set and cleared only by mServiceConn; onDestroy unbinds only while
     * it is non-null.
     */
    IInAppBillingService mService;
    SeekBar skVerde;
    TextView txtVerde;
    TextView txtAmarillo;
    TextView txtRojo;

   /**
    * Converts the raw binder into the billing interface on connect and drops it on disconnect, so
    * mService is null whenever no connection is live.
    */
   ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    SeekBar skAmarillo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every recupera method returns "" for a missing key, so an empty value marks a first run;
        // TOP is one of the three positions MensajeLectura turns into a gravity.
        if (recuperaPanel().equals("")){
            guardarPanel("TOP");
        }
        // Runs on every creation, not only the first: MensajeLectura reads this flag and shows no
        // panel while it is "OFF".
        guardarSalirPanel("OFF");

        //Comprobamos si la configuración está hecha.
        if (recuperaVerde().equals("")){
            guardarVerde("5"); //5 minutos
        }
        if (recuperaAmarillo().equals("")){
            guardarAmarillo("30"); //30 minutos
        }

        if (recuperaRojo().equals("")){
            // Red starts one minute after yellow ends, so with the default yellow of 30 it is
            // seeded as "31".
            guardarRojo(String.valueOf(Integer.valueOf(recuperaAmarillo())+1));
        }

        skVerde = (SeekBar) findViewById(R.id.VerderSeekBarID);
        txtVerde = (TextView) findViewById(R.id.txtVerde);
        txtVerde.setText("0 mins. to " + recuperaVerde() + " mins.");
        // Green progress p stands for p+1 minutes, so the saved 5 puts the bar at 4. This runs
        // before the listener is attached, so loading neither saves anything nor touches the
        // yellow views, which are still unassigned here.
        skVerde.setProgress(Integer.valueOf(recuperaVerde()) - 1);

        skVerde.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved at once; a bar at 0 still gives a one-minute green range.
                guardarVerde(String.valueOf(progress + 1));
                txtVerde.setText("0 mins. to " + String.valueOf(progress + 1) + " mins.");
                // Uses the green end just saved but yellow's end from before any adjustment; when
                // green has caught up, yellow's own listener rewrites this label right after.
                txtAmarillo.setText(Integer.valueOf(recuperaVerde()) + 1 + " mins. to " + recuperaAmarillo() + " mins.");

                //Miramos a ver si hay que desplazar el Amarillo...
                //Yellow's progress is an offset from green, so 0 puts yellow just above green. The step
                //through 1 makes its listener save that even when the bar already stands at 0.
                if (Integer.valueOf(recuperaVerde()) >= Integer.valueOf(recuperaAmarillo())) { //Si el 1º es mayor o igual que el 2º...
                    skAmarillo.setProgress(1);
                    skAmarillo.setProgress(0);
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Green's listener uses these fields, but it only fires on later user moves, after
        // onCreate has assigned them.
        skAmarillo = (SeekBar) findViewById(R.id.seekBarAmarillo);
        txtAmarillo = (TextView) findViewById(R.id.txtAmarillo);
        txtRojo = (TextView) findViewById(R.id.txtRojo);
        txtRojo.setText(Integer.valueOf(recuperaAmarillo()) + 1 + " mins. to infinity"); //Actualizamos los mins en los que se libera el rojo.
        // Yellow's progress is its offset past green's end: with green 5 and yellow 30 it is 30 -
        // 5 - 1 = 24. Set before its listener exists, so loading does not rewrite yellow or red.
        skAmarillo.setProgress(Integer.valueOf(recuperaAmarillo()) - Integer.valueOf(recuperaVerde()) - 1);
        txtAmarillo.setText(Integer.valueOf(recuperaVerde()) + 1 + " mins. to " + recuperaAmarillo() + " mins.");

        skAmarillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("Progreso", progress + "");
                Log.i("Verde", recuperaVerde());
                Log.i("Final", String.valueOf(Integer.valueOf(recuperaVerde()) + progress+1));

                // Yellow's end is green + 1 + progress: green 5 with progress 0 gives 6, the first
                // minute after green.
                guardarAmarillo(String.valueOf(Integer.valueOf(recuperaVerde()) + 1 + progress));
                txtAmarillo.setText(Integer.valueOf(recuperaVerde())+1 + " mins. to " + String.valueOf(Integer.valueOf(recuperaVerde()) + progress + 1) + " mins.");
                // Reads yellow back after the save above, so the label shows the new end plus one.
                txtRojo.setText(Integer.valueOf(recuperaAmarillo()) + 1 + " mins. to infinity"); //Actualizamos los mins en los que se libera el rojo.

                //Actualizamos el rojo el cual empieza donde termina el amarillo.
                guardarRojo(String.valueOf(Integer.valueOf(recuperaAmarillo())+1));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        if (recuperaCombinacion().equals("")){
            guardarCombinacion("1155");
        }

    }

    /**
     * Each guardar/recupera pair below works the same way on its own key in "mypre": the setter
     * writes with commit(), which finishes the write before returning, and the getter returns ""
     * when the key is absent.
     */
    public void guardarCombinacion(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("COMBINACION_1", texto);
        editor.commit();
    }

    public String recuperaCombinacion(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("COMBINACION_1", "");
        return valor;
    }

    /**
     * Same key MensajeLectura reads; only the exact value "OFF" suppresses the panel there.
     */
    public void guardarSalirPanel(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SALIR_PANEL", texto);
        editor.commit();
    }

    public String recuperaSalirPanel(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("SALIR_PANEL", "");
        return valor;
    }

    /**
     * Panel position; MensajeLectura recognises "TOP", "CENTER" and "BOTTOM".
     */
    public void guardarPanel(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PANEL", texto);
        editor.commit();
    }

    public String recuperaPanel(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("PANEL", "");
        return valor;
    }

    /**
     * Stored as text; callers parse it with Integer.valueOf, which throws NumberFormatException on
     * non-numeric text, including "".
     */
    public void guardarVerde(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("VERDE", texto);
        editor.commit();
    }

    public String recuperaVerde(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("VERDE", "");
        return valor;
    }

    public void guardarAmarillo(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("AMARILLO", texto);
        editor.commit();
    }

    public String recuperaAmarillo(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("AMARILLO", "");
        return valor;
    }

    public void guardarRojo(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ROJO", texto);
        editor.commit();
    }

    public String recuperaRojo(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("ROJO", "");
        return valor;
    }

    public String recuperaQAccess(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("QAccess", "");
        return valor;
    }

    public void guardarQAccess(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("QAccess", texto);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The second argument is the item id that onOptionsItemSelected tests, 0 through 5.
        menu.add(0, 0, 0, "Developer");
        menu.add(0, 1, 0, "What´s new?");
        menu.add(0, 2, 0, "PREMIUM");
        menu.add(0, 3, 0, "Description & FAQs");
        menu.add(0, 4, 0, "Any Question?");
        menu.add(0, 5, 0, "Rate this app.");

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any id outside 0 to 5 falls through to the superclass call at the end.
        int id = item.getItemId();

        if (id == 0 ){
            Log.i("MENU", "Primera opción");
            // Opens the developer's web page in whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.devstudio.example"));
            startActivity(intent);

            return true;

        }
        else if (id == 1){
            Log.i("MENU", "Segunda opción");
            VersionDialog();
            return true;

        }
        else if (id == 2){
            Log.i("MENU", "Premium");
            Intent intent = new Intent(this, Premium.class);
            startActivity(intent);
            return true;
        }
        else if (id == 3){
            Log.i("MENU", "Tercera opción");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.devstudio.example/sponkie-eres-habil-a-la-hora-de-responder-tus-whatsapps/"));
            startActivity(intent);


            return true;

        }
        else if (id == 4){
            Log.i("MENU", "Enviar preguntas");
            sendEmail();
            return true;

        }
        else if (id == 5) {
            Log.i("MENU", "Rate this");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=renrelio.whatsapp.semaphore"));
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses;
        // subject and body come prefilled.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:info@devstudio.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "::Sponkie for WhatsApp::");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "I would like more information...");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email using..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(MainActivity.this, "No email clients  installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void VersionDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setIcon(R.mipmap.ic_launcher);
        ad.setTitle("What´ new? ");           // Título.
        // Inflated with no parent because the dialog takes ownership of the view.
        ad.setView(LayoutInflater.from(this).inflate(R.layout.version, null));    // Especificamos el layout.
        // Both listeners are empty, so OK and cancel simply close the dialog.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        ad.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        ad.show();

    }

    /**
     * The public void method taking a View is the form a layout's onClick attribute requires.
     * Opens the system screen where notification-listener access is granted; any failure, such as
     * no activity for that action, is only printed.
     */
    public void goAcceso(View v){

            try {

                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);

                System.out.print("ACCESO");
            }catch(Exception e){

                System.out.println(e.getMessage());
            }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

}
