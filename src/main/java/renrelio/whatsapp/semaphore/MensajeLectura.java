/*
 * Shows one floating message card per start request, drawn over other apps through the window
 * manager. onStartCommand takes the title, a packed text extra and a Base64 avatar from the intent
 * and fills a new card. It places the card at the top, center or bottom according to the shared
 * "PANEL" preference and fades it in. After a five-second pause the card fades out and is removed;
 * a tap removes it at once. No card appears while the shared "SALIR_PANEL" flag is "OFF" or when
 * the text carries the "SI" marker.
 */
package renrelio.whatsapp.semaphore;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class MensajeLectura extends Service {

    private WindowManager windowManager;
    private LayoutInflater inflater;




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    @Override
    public void onDestroy() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.mensajepantalla, null);
    }

    /**
     * Reads the key that MainActivity sets to "OFF" each time it is created.
     */
    public String recuperaSalirPanel(){
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String valor = pref.getString("SALIR_PANEL", "");
        return valor;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart, and there is nothing to show.
        if (intent == null)
            return Service.START_STICKY;
        // Any other value, including "" when unset, lets the card through.
        if (recuperaSalirPanel().equals("OFF")){
            Log.i("DESACTIVADO", "salimos de aquí a toda leche");
            return Service.START_STICKY_COMPATIBILITY;
        }
        // A fresh card per request, so several messages can be on screen at once, each with its
        // own timers.
        final View chatHead = inflater.inflate(R.layout.mensajepantalla, null);

        // Tag 0 means still attached. The click handler sets 1 after removing the card, and the
        // fade-out callback removes only cards still at 0, so a card is never removed twice.
        chatHead.setTag(0);

        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(chatHead);
                chatHead.setTag(1);
            }
       });

        Log.i("ENTRADA","Hemos entrado");

        TextView txt_title = (TextView) chatHead.findViewById(R.id.msjNombre);
        TextView txt_text = (TextView) chatHead.findViewById(R.id.msjTexto);
        TextView txt_tipo = (TextView) chatHead.findViewById(R.id.msjTipo);
        txt_tipo.setText("WhatsApp");

        txt_title.setText(intent.getStringExtra("title"));
        // The text extra packs three fields joined by "##########": message, time and a "SI" flag,
        // and it must split into at least three parts for the indexing below. For example
        // "Hi##########10:42##########NO" yields "Hi", "10:42" and "NO".
        String[] arrayTexto = intent.getStringExtra("text").split("##########");
        txt_text.setText(arrayTexto[0]);

        TextView txt_hora = (TextView) chatHead.findViewById(R.id.msjHora);
        txt_hora.setText(arrayTexto[1]);

        //arrayTexto[0]= TEXTO    arrayTexto[1]= HORA     arrayTexto[2]= SI para no mostrar el panel.
        if (arrayTexto[2].equals("SI")){
            // Returns before addView, so the filled card is dropped and nothing appears.
            return Service.START_STICKY_COMPATIBILITY;
        }else {
            ImageView imagenUsuario = (ImageView) chatHead.findViewById(R.id.msjImagen);

            // The "imagen" extra is Base64 text of an encoded image; BitmapFactory decodes the
            // bytes, and GetCurveImage rounds the result.
            byte[] imageAsBytes = Base64.decode(intent.getStringExtra("imagen").getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);


            imagenUsuario.setImageBitmap(GetCurveImage(bitmap));

        }
        // TYPE_TOAST places the card over other apps, FLAG_NOT_FOCUSABLE leaves key input with the
        // app underneath, and TRANSLUCENT lets the rounded and faded areas show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        String posicion = recuperaPanel();

        // Any other value, including "" if never set, keeps the default gravity from the
        // constructor.
        if (posicion.equals("TOP")) {
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (posicion.equals("CENTER")){
            params.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
        } else if (posicion.equals("BOTTOM")){
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }

        windowManager.addView(chatHead, params);
        // Both fades play on the inner big view, not on the window; the end of the fade-in starts
        // the 5000 ms wait.
        YoYo.with(Techniques.FadeInUp)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Created inside the animation callback, so it posts to the looper of the
                        // thread delivering that callback.
                        Handler handler = new Handler();

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                YoYo.with(Techniques.FadeOut)
                                        .duration(500)
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                if (chatHead.getTag().equals(0))
                                                windowManager.removeView(chatHead);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {

                                            }
                                        })
                                        .playOn(chatHead.findViewById(R.id.vistaGrandeMensaje));
                            }
                        };
                        // On-screen time is about 500 ms fade-in plus 5000 ms pause plus 500 ms
                        // fade-out, roughly six seconds, unless the card is tapped first.
                        handler.postDelayed(r, 5000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(chatHead.findViewById(R.id.vistaGrandeMensaje));

        // The early exits return START_STICKY_COMPATIBILITY instead, which does not promise a
        // later onStartCommand call after the service is killed.
        return Service.START_STICKY;
    }

    public String recuperaPanel(){
            SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
            String valor = pref.getString("PANEL", "");
            return valor;
        }

    /**
     * Rounds a bitmap's corners with a 30 px radius. A red rounded rectangle the size of the
     * source acts as a mask: under DST_IN the source keeps its colours but takes the mask's alpha,
     * so only the mask's opacity matters. For a 100×100 source, the pixels outside each corner's
     * 30 px arc become fully transparent.
     */
    public static Bitmap GetCurveImage(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        final RectF rectF = new RectF(0, 0, w, h);
        final float roundPx = 30;
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Bitmap resultBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawBitmap(source, 0, 0, null);
        resultCanvas.drawBitmap(output, 0, 0, paint);
        return resultBitmap;
    }

}
