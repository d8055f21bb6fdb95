/*
 * Sells a one-time in-app product through the Play Store billing service and records ownership as
 * "SI" under the "Licencia" key in "mypre". onCreate starts an asynchronous bind to the billing
 * service and sets the buy button from the saved licence state. goComprar calls comprar, which
 * needs the connection to be complete. comprar either launches the purchase screen, whose outcome
 * returns to onActivityResult under request code 1001, or handles an already-owned or failed
 * response at once. Both success paths save the licence and call ChatHeadService.onLiberaPremium.
 */
package renrelio.whatsapp.semaphore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class Premium extends Activity{

    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Product id passed to getBuyIntent as the SKU.
     */
    final String licencia = "licencia_permanente_sin_limite_caracteres"; //Indico la Licencia
    final String licencia_prueba = "android.test.purchased"; //UTilizo para comprobar las compras.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.premium);

        // mService stays null until onServiceConnected runs, which happens some time after
        // bindService returns, and becomes null again after a disconnect.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("ENTRA", "1");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
        IBinder service) {
            Log.i("ENTRA", "2");
            mService = IInAppBillingService.Stub.asInterface(service);
        }
        };

        Log.i("ENTRA", "ONCREATE");

        Intent serviceIntent =
                            new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind to the store app's own billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

        Log.i("ENTRA", "BINDEA");

        // Only the exact value "SI" counts as bought; the getter returns "NO" when nothing is
        // saved.
        if (recuperaLicencia().equals("SI")){

            Button btnComprar = (Button)findViewById(R.id.button);
            btnComprar.setEnabled(false);
            btnComprar.setAlpha(0.3f);
            btnComprar.setText("Purchased");

        }else {

            Button btnComprar = (Button)findViewById(R.id.button);
            btnComprar.setEnabled(true);
            btnComprar.setAlpha(1.0f);
            btnComprar.setText("Premium");

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    public void goComprar(View v) {
        Log.i("COMPRAR", "Comenzamos el proceso de compra");
        try {
            // 1001 is the request code onActivityResult matches; "inapp" marks a one-time product
            // rather than a subscription.
            comprar(licencia, "inapp", 1001);
        } catch (AndroidException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses billing API version 3; mService must already be connected, or the first line throws
     * NullPointerException.
     */
    public void comprar(String SKU, String TYPE, int reqcode)
            throws AndroidException {
        Log.i("SERVICIO", mService.toString());
        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                SKU, TYPE, null);

        PendingIntent pendingIntent = buyIntentBundle
                .getParcelable("BUY_INTENT");

        // Code 0 means a purchase screen was returned; its result arrives in onActivityResult
        // under reqcode. The three zeros are the fill-in flags mask, flag values and extra flags.
        if(buyIntentBundle.getInt("RESPONSE_CODE") == 0){
            startIntentSenderForResult(pendingIntent
                            .getIntentSender(), reqcode, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        }
        else
            switch(buyIntentBundle.getInt("RESPONSE_CODE")){
                case 7: //ya está comprado...
                    // Recorded exactly as after a fresh purchase.
                    guardarLicencia("SI");
                    ChatHeadService.onLiberaPremium();
                    Toast.makeText(Premium.this, "Esta Licencia ya esta comprada!", Toast.LENGTH_LONG).show();
                    break;
                default: //otro caso
                    Toast.makeText(Premium.this, "Error desconocido", Toast.LENGTH_LONG).show();
                    break;
            }
    }

    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data){
        data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData =
                data.getStringExtra("INAPP_PURCHASE_DATA");
        data.getStringExtra("INAPP_DATA_SIGNATURE");


        // Only request code 1001 with RESULT_OK is acted on; a cancelled purchase changes nothing.
        switch(requestCode){
            case 1001: //la compra se realizó
                if(resultCode==RESULT_OK){
                    try {
                        // INAPP_PURCHASE_DATA is JSON; only productId is read, and only for the
                        // toast.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        guardarLicencia("SI");
                        ChatHeadService.onLiberaPremium();
                        Toast.makeText(Premium.this, "Tu has comprado " + sku + ". Excelente eleccion, disfruta!", Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {
                        // A parse failure or a missing productId lands here before guardarLicencia
                        // runs, so no licence is saved.
                        Toast.makeText(Premium.this, "Fallo al terminar la compra!!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Defaults to "NO", unlike MainActivity's getters, which default to "".
     */
    public String recuperaLicencia(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("Licencia", "NO");
        return valor;
    }

    public void guardarLicencia(String texto){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Licencia", texto);
        editor.commit();
    }

}
