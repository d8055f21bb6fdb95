/*
 * Shows floating chat-head overlays on top of other apps, one per conversation title, built from
 * intents sent to this service and placed with WindowManager. onStartCommand takes one of two
 * paths. For accion "borrar" it removes heads whose name matches a filter. For any other accion it
 * queues a message on the head with the same title, or inflates a new head with its tap,
 * drag-to-trash and reply listeners. A daemon Timer fires every 10 seconds and, through a
 * main-thread Handler, recolors each head green, yellow or red by minutes since its newest
 * message, compared against two stored thresholds. Heads live in a static list whose parallel
 * message and state lists drive a tap-to-expand, tap-to-dismiss cycle; replies go out through
 * NLService while an AsyncTask holds off removals for two seconds.
 */
package renrelio.whatsapp.semaphore;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.animation.Animator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service que controla las notificaciones que llegan
 */
public class ChatHeadService extends Service implements SpringListener {

    /**
     * View scaled by onSpringUpdate. Touch-down and touch-up on a head, and each head creation or
     * update, point it at the view to animate, so only one view follows the spring at a time.
     */
    private View mImageToAnimate;

    /**
     * Spring system and spring are rebuilt whenever a head is created or gets a new message. Touch
     * listeners on every head read these fields when the event arrives, so all heads drive the
     * most recently built spring.
     */
    private SpringSystem mSpringSystem;
    private Spring mSpring;
	String titulo;
	String texto;
    /**
     * Application context set in onCreate; listeners use it to build the trash ImageView and the
     * Premium intent.
     */
    Context context;
    /**
     * Trash-can overlay added during a long press on a head image and removed on release; null
     * whenever none is shown. It is shared by all heads, and ACTION_DOWN clears it so ACTION_UP
     * removes only a view added during the same press.
     */
    ImageView papelera;
    /**
     * Created in onCreate, which runs on the main thread, so its posted work runs where views may
     * be touched.
     */
    Handler handler;

    InputMethodManager inputManager;

    // Tensión y amortiguación del muelle para las animaciones
    private static double TENSION = 400;
    private static double DAMPER = 15;

    private LayoutInflater inflater;
    /**
     * One entry per conversation title, in creation order. It is static so onLiberaPremium can
     * reach the heads without an instance, and onCreate replaces it with a fresh list. Its size
     * also sets the vertical offset of each new head.
     */
    private static ArrayList<ChatHead> chatHeads = new ArrayList<ChatHead>();
    private WindowManager windowManager;
    boolean isOpened = false;
    /**
     * False for about two seconds after a reply tap (see Elimina). While false, a borrar intent
     * still matches heads but leaves them on screen.
     */
    boolean isSend = true;
    /**
     * Set when an unlicensed user types past 20 characters in a reply box. Cleared at 20 or fewer,
     * when licensed, or by onLiberaPremium. While set, the coloring code leaves the lock
     * background on the reply button, and the reply button opens Premium instead of sending.
     */
    static boolean bloqueo = false;
    /**
     * Daemon timer started in onCreate and cancelled in onDestroy; public and static, so it can be
     * reached without the service instance.
     */
    public static Timer temporizador;


    /**
     * Borra la ultima nontificacion recibida
     */
    private void clearLastNotification() {
        cancelNotification(this, false);
    }

    /**
     * Funcion para borrar la notificacion
     */
    private void cancelNotification(Context context, boolean isCancelAll) {
        // The cancel request is a broadcast carrying this action and a command extra, cancel_all
        // or cancel_last. Whatever receiver registers for the action carries it out.
        Intent i = new Intent();
        i.setAction("renrelio.whatsapp.reply.NLSCONTROL");
        if (isCancelAll) {
            i.putExtra("command", "cancel_all");
        } else {
            i.putExtra("command", "cancel_last");
        }

        context.sendBroadcast(i);
    }

    /**
     * Funcion para liberar el uso premium
     */
    public static void onLiberaPremium(){
        // Static; before the service's first onCreate there are no heads to free. It changes
        // views, so it must run on the main thread.
        bloqueo=false;
        // Gives every head the neutral reply background. On the next timer tick, controlaCoronas
        // swaps in the colored variant for heads not tagged SEND, since bloqueo is now false.
        for (int i = 0; i < chatHeads.size(); i++) {
            ChatHead cabeza = chatHeads.get(i);
            Button btnReply=(Button) cabeza.getVista().findViewById(R.id.btnSend);
            btnReply.setBackgroundResource( R.drawable.btnreply );
        }
    }

    /**
     * Temporizador para actualizar coronas
     */
    class revisaCoronas extends TimerTask {
        /**
         * Runs on the Timer's own background thread, so controlaCoronas must hand its view work
         * over to the main thread.
         */
        public void run() {
            Log.i("REVISAR", "Colores de coronas");
            controlaCoronas();
        }
    }

    /**
     * Funcion que recorre todas las viewchats y controla los colores de coronas
     */
    public void controlaCoronas() {
        // Timer ticks arrive off the main thread. Posting to handler runs the whole loop on the
        // main thread, where the views may be changed.
        runOnUiThread (new Runnable() {
            public void run() {
                for (int i = 0; i < chatHeads.size(); i++) {
                    ChatHead cabezaSeleccionada = chatHeads.get(i);
                    View view = cabezaSeleccionada.getVista();
                    final ImageView imagen = (ImageView) view.findViewById(R.id.imageView1);
                    final TextView txtTiempo = (TextView) view.findViewById(R.id.txtMinutos);
                    final TextView txtUnidades = (TextView) view.findViewById(R.id.txtUnidades);
                    final TextView txtNombre = (TextView) view.findViewById(R.id.textNombre);
                    final Button btnReply =(Button) view.findViewById(R.id.btnSend);
                    final ImageView imgLinea = (ImageView) view.findViewById(R.id.imageView);
                    LinearLayout vistaCaja = (LinearLayout) view.findViewById(R.id.vistaTiempo);
                    RelativeLayout vistaTexto = (RelativeLayout) view.findViewById(R.id.vistatexto);


                    // Heads tagged SEND after a reply are frozen: their time box keeps its literal
                    // text and the ring stays green. A new message for the head resets the tag to
                    // empty and brings it back under the timer.
                    if (!imagen.getTag().equals("SEND")){
                    // Sacamos los datos del primer mensaje
                    String ultimMensaje = cabezaSeleccionada.arrayMensaje.get(0);
                    // Index 0 holds the most recently added message. Each message string is fields
                    // joined by ten hash signs. Field 1 must be an HH:mm time, which is turned
                    // into minutes of the day below.
                    String[] hora = ultimMensaje.split("##########");
                    String[] divide = hora[1].split(":");
                    //La hora la pasamos a minutos del día
                    int mensaje = Integer.valueOf(divide[0])*60+ Integer.valueOf(divide[1]);
                    // La hora del sistema a unidades de un día
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    // The current time goes through the same HH:mm text, so both sides are minutes
                    // since midnight.
                    String tiempo_actual= sdf.format(new Date());
                    String[] divideDate = tiempo_actual.split(":");
                    int ahora = Integer.valueOf(divideDate[0])*60+Integer.valueOf(divideDate[1]);
                    //Ahora calculamos la diferencia de tiempo!!!
                    int diferencia;
                    // Crossing midnight wraps around. A message at 23:50 (1430) seen at 00:05 (5)
                    // gives 1440 - 1430 + 5 = 15. Only the time of day is kept, so the result
                    // always lies between 0 and 1439, and a message a day or more old reads as
                    // less than a day.
                    if (ahora < mensaje) {
                        diferencia = 1440 - mensaje + ahora;
                    } else {
                        diferencia = ahora - mensaje;
                    }
                    Log.i("DIFERENCIA", diferencia+" mins. difernecia");

                    // txtMinutos shows the raw minute count; the unit label beside it only changes
                    // color.
                    txtTiempo.setText(String.valueOf(diferencia));


                    // Both thresholds come from the mypre preferences as strings and must parse as
                    // integers; the empty default makes Integer.valueOf throw
                    // NumberFormatException.
                    int p1 = Integer.valueOf(recuperaVerde());
                    int p2 = Integer.valueOf(recuperaAmarillo());


                    // With VERDE 5 and AMARILLO 15, a gap of 0 to 5 minutes is green (state 1), 6
                    // to 15 is yellow (state 2), and 16 and up is red (state 3). Each band swaps
                    // the bar, panel, line and button drawables and the text colors to match. It
                    // also redraws the ring from the stored user image.
                    if (diferencia <= p1) {
                        imagen.setImageBitmap(GetCurveImage(cabezaSeleccionada.getImgUsuario(), 1));
                        vistaCaja.setBackgroundResource(R.drawable.barratiempo_v);
                        vistaTexto.setBackgroundResource(R.drawable.diez_v);
                        txtTiempo.setTextColor(Color.parseColor("#189d0e"));
                        txtNombre.setTextColor(Color.parseColor("#189d0e"));
                        txtUnidades.setTextColor(Color.parseColor("#189d0e"));
                        // While bloqueo is set, the lock background placed by the text watcher
                        // stays in place.
                        if (!bloqueo) {
                            btnReply.setBackgroundResource(R.drawable.btnreply_v);
                        }
                        imgLinea.setImageResource(R.drawable.linea_v);
                    } else {
                        if ((diferencia > p1) && (diferencia <= p2)) {
                            imagen.setImageBitmap(GetCurveImage(cabezaSeleccionada.getImgUsuario(), 2));
                            vistaCaja.setBackgroundResource(R.drawable.barratiempo_a);
                            vistaTexto.setBackgroundResource(R.drawable.diez_a);
                            txtTiempo.setTextColor(Color.parseColor("#c29f06"));
                            txtUnidades.setTextColor(Color.parseColor("#c29f06"));
                            txtNombre.setTextColor(Color.parseColor("#c29f06"));
                            if (!bloqueo) {
                                btnReply.setBackgroundResource(R.drawable.btnreply_a);
                            }
                            imgLinea.setImageResource(R.drawable.linea_a);
                        } else {
                            imagen.setImageBitmap(GetCurveImage(cabezaSeleccionada.getImgUsuario(), 3));
                            vistaCaja.setBackgroundResource(R.drawable.barratiempo_r);
                            txtTiempo.setTextColor(Color.parseColor("#f40904"));
                            txtUnidades.setTextColor(Color.parseColor("#f40904"));
                            vistaTexto.setBackgroundResource(R.drawable.diez_r);
                            txtNombre.setTextColor(Color.parseColor("#f40904"));

                            if (!bloqueo) {
                                btnReply.setBackgroundResource(R.drawable.btnreply_r);
                            }
                            imgLinea.setImageResource(R.drawable.linea_r);
                        }
                    }
                }
                }
            }
        });

    }

    /**
     * Ejecuta el runnable en el hilo principal
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    /**
     * Recuperamos el valor de la preferencia AMARILLO (TIM)
     */
    public String recuperaAmarillo (){
        String tim="";
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        // Same mypre file that recuperaVerde and recuperaLicencia read; a missing key yields an
        // empty string.
        tim= prefs.getString("AMARILLO", "");
        return tim;
    }

    /**
     * Recuperamos el valor de la preferencia VERDE (TIM)
     */
    public String recuperaVerde (){
        String tim="";
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        // Upper bound of the green band: minute counts at or below this value are green.
        tim= prefs.getString("VERDE", "");
        return tim;
    }

    @Override
    public void onCreate() {
        Log.i("INICIALIZA", "VAYA");
        super.onCreate();
        // The application context is used for views and activity starts made from listener
        // callbacks.
        context=getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        inflater = LayoutInflater.from(this);

            // The head list is static, so each new service instance starts from an empty list
            // rather than one left by an earlier instance.
            chatHeads = new ArrayList<ChatHead>();

        View view = inflater.inflate(R.layout.service_chat_head, null);
        View textoDez = view.findViewById(R.id.vistatexto);
        textoDez.setAlpha(0);

        // Created here on the main thread; runOnUiThread posts to it.
        handler = new Handler();

        // Daemon timer thread; the first check runs at once, then every 10000 ms.
        temporizador = new Timer(true);
        temporizador.schedule(new revisaCoronas(), 0, 10000);
    }


    public boolean esUltimo(String input) {
        // Returns true when no remaining head's counter view carries the given tag. Every head
        // built here tags it "1", so esUltimo("1") is true only once the list is empty. Callers
        // invoke it after removeChatHead, so the last notification is cancelled only when the
        // final head goes.
        boolean result = true;
        for (int i = 0; i < chatHeads.size(); i++) {
            LinearLayout vistaImagen = (LinearLayout) chatHeads.get(i).getVista().findViewById(R.id.vistaContador);
            if (vistaImagen.getTag().equals(input)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
         // A sticky service restarted by the system receives a null intent. There is nothing to
         // show, so the service just stays sticky.
         if(intent == null)
			 return Service.START_STICKY;

        // Only intents explicitly addressed to this package are handled. The extra "accion" must
        // be present, and so must "filtro" for borrar, because equals and contains are called on
        // them directly.
        if (intent.getPackage().equals("renrelio.whatsapp.semaphore")==true) {
            String tipo=intent.getStringExtra("accion");
            String filtro=intent.getStringExtra("filtro");
            if(tipo.equals("borrar")==true){
                for(int i = 0; i < chatHeads.size(); i++) {
                    View view = chatHeads.get(i).getVista();
                    TextView txt_title = (TextView) view.findViewById(R.id.textNombre);

                    String usuario = intent.getStringExtra("filtro");

                    // For a group sender the filter reads "A @ B", and only B, the part after " @
                    // ", is compared with a head's name.
                    if (intent.getStringExtra("filtro").contains(" @ ")) {
                        String[] arrayUserGroup = intent.getStringExtra("filtro").split(" @ ");
                        usuario = arrayUserGroup[1];
                    }

                    // Compares the trimmed displayed name with the filter; heads with other names
                    // are logged and kept.
                    if(txt_title.getText().toString().trim().equals(usuario)){

                        // Removal waits while a reply is settling (isSend false). Before removal,
                        // the head is put back on non-focusable params at its saved position,
                        // which drops any focusable window left by the reply box.
                        if (isSend) {

                            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                    LayoutParams.TYPE_TOAST, LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                            params.gravity = Gravity.LEFT;
                            params.y = chatHeads.get(i).posicionY;
                            params.x = chatHeads.get(i).posicionX;
                            windowManager.updateViewLayout(chatHeads.get(i).getVista(), params);
                            removeChatHead(chatHeads.get(i));
                        }

                        Log.i("Eliminamos los mensajes",txt_title.getText().toString()+"-- Ususario:"+usuario);

                    }else{
                        Log.i("No Eliminamos los de",txt_title.getText().toString()+"- Ususario:"+usuario);

                    }
                }
                // borrar returns START_STICKY_COMPATIBILITY, while the other paths return
                // START_STICKY.
                return Service.START_STICKY_COMPATIBILITY;
            } else{
                boolean encontrado = false;
                for (int i = 0; i < chatHeads.size(); i++) {
                    Log.d("Modifico ", "El número es: " + i);
                    View view = chatHeads.get(i).getVista();
                    TextView txt_title = (TextView) view.findViewById(R.id.textNombre);
                    // A head is reused when its displayed name equals the intent's "title".
                    if (txt_title.getText().equals(intent.getStringExtra("title"))) {
                        encontrado = true;
                        // The counter pulses for every matching intent, even a repeated one.
                        YoYo.with(Techniques.Pulse).duration(250)
                                .playOn(view.findViewById(R.id.vistaContador));
                        ChatHead cabezaModificar = chatHeads.get(i);
                        String primerMensaje = cabezaModificar.getArrayMensaje().get(0);
                        // A repeat of the newest queued text is ignored, so a notification posted
                        // again with the same text does not grow the queue.
                        if (!primerMensaje.equals(intent.getStringExtra("text"))) {
                            cabezaModificar.setNumero(cabezaModificar.getNumero() + 1);
                            ArrayList<String> arrayMensajes = cabezaModificar.getArrayMensaje();
                            ArrayList<String> arrayEstados = cabezaModificar.getArrayEstado();
                            Log.i("OJO", "ANTES DE METER AL FINAL");
                            // New messages go to the front, and the states stay parallel to them.
                            // The panel keeps showing the oldest pending message, at index numero
                            // - 1, so this one waits until those before it are dismissed. Example:
                            // a queue [B, A] showing A becomes [C, B, A], still showing A, with
                            // counter 3.
                            arrayMensajes.add(0, intent.getStringExtra("text"));
                            arrayEstados.add(0, "OFF");
                            cabezaModificar.setArrayMensaje(arrayMensajes);
                            cabezaModificar.setArrayEstado(arrayEstados);
                            chatHeads.set(i, cabezaModificar);

                            final View chatHeadeView = cabezaModificar.getVista();
                            mImageToAnimate = chatHeadeView;
                            // A fresh spring replaces the shared one and targets this head; later
                            // touches on any head drive this spring.
                            mSpringSystem = SpringSystem.create();
                            mSpring = mSpringSystem.createSpring();
                            mSpring.addListener(this);
                            SpringConfig config = new SpringConfig(TENSION, DAMPER);
                            mSpring.setSpringConfig(config);

                            TextView txt_Contador = (TextView) chatHeadeView.findViewById(R.id.textContador);
                            txt_Contador.setText("" + cabezaModificar.getNumero());

                            ImageView imageUno = (ImageView) chatHeadeView.findViewById(R.id.imageView1);
                            // The "imagen" extra must be Base64 of a decodable image, because
                            // decodeByteArray returns null otherwise and GetCurveImage reads its
                            // size. The ring is redrawn green from this picture.
                            String encodedImage = intent.getStringExtra("imagen");
                            byte[] imageAsBytes = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
                            Bitmap RecibedBitmapImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            imageUno.setImageBitmap(GetCurveImage(RecibedBitmapImage, 1));


                            TextView txtTiempo = (TextView) chatHeadeView.findViewById(R.id.txtMinutos);
                            TextView txtUnidades = (TextView) chatHeadeView.findViewById(R.id.txtUnidades);
                            TextView txtNombre = (TextView) chatHeadeView.findViewById(R.id.textNombre);

                            LinearLayout vistaCaja = (LinearLayout) chatHeadeView.findViewById(R.id.vistaTiempo);
                            vistaCaja.setBackgroundResource(R.drawable.barratiempo_v);

                            RelativeLayout vistaTexto = (RelativeLayout) view.findViewById(R.id.vistatexto);
                            vistaTexto.setBackgroundResource(R.drawable.diez_v);

                            // A new message resets the head to zero minutes and green; the next
                            // timer tick recomputes from this message's time.
                            txtTiempo.setText("0");
                            txtTiempo.setTextColor(Color.parseColor("#189d0e"));
                            txtUnidades.setTextColor(Color.parseColor("#189d0e"));
                            txtNombre.setTextColor(Color.parseColor("#189d0e"));

                            Button btnReply =(Button) chatHeadeView.findViewById(R.id.btnSend);
                            ImageView imgLinea = (ImageView) chatHeadeView.findViewById(R.id.imageView);
                            if (!bloqueo) {
                                btnReply.setBackgroundResource(R.drawable.btnreply_v);
                            }
                            imgLinea.setImageResource(R.drawable.linea_v);
                            // Clearing the SEND tag lets the timer color this head again.
                            imageUno.setTag("");



                        }

                    }
                }
                if (!encontrado) {
                    Log.d("NUMERO DE VISTAS ", "El número es: " + chatHeads.size());
                    //No lo encontró añadimos un chathead nuevo
                    final ChatHead chatHeadNuevo=new ChatHead();
                    // A new head starts with one message in state OFF: its panel has not yet been
                    // opened by a tap.
                    chatHeadNuevo.setNumero(1);
                    chatHeadNuevo.setArrayMensaje(new ArrayList<String>());
                    chatHeadNuevo.setArrayEstado(new ArrayList<String>());

                    ArrayList<String> arrayMensajes = chatHeadNuevo.getArrayMensaje();
                    ArrayList<String> arrayEstados = chatHeadNuevo.getArrayEstado();

                    arrayMensajes.add(intent.getStringExtra("text"));
                    arrayEstados.add("OFF");

                    chatHeadNuevo.setArrayMensaje(arrayMensajes);
                    chatHeadNuevo.setArrayEstado(arrayEstados);

                    int z=0;
                    for(String s:arrayMensajes){
                        z++;
                        System.out.println(z+"-"+s);
                    }

                    z=0;
                    for(String s:arrayEstados){
                        z++;
                        System.out.println(z+"-"+s);
                    }

                    // Each conversation gets its own inflated view. The listeners below capture it
                    // together with chatHeadNuevo, so each listener acts on this head only.
                    final View chatHead = inflater.inflate(R.layout.service_chat_head, null);
                    mImageToAnimate = chatHead;
                    mSpringSystem = SpringSystem.create();
                    mSpring = mSpringSystem.createSpring();
                    mSpring.addListener(this);
                    SpringConfig config = new SpringConfig(TENSION, DAMPER);
                    mSpring.setSpringConfig(config);

                    TextView txt_title = (TextView) chatHead.findViewById(R.id.textNombre);
                    TextView view = (TextView) chatHead.findViewById(R.id.txtNombreRapido);
                    TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                    TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                    final EditText textEnviar = (EditText) chatHead.findViewById(R.id.editText);


                    textEnviar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("PULSO", "EditText");
                            // Tapping the reply box swaps in params without FLAG_NOT_FOCUSABLE, so
                            // this overlay can take focus and receive keyboard input. The Premium
                            // path of the reply button, and borrar, put FLAG_NOT_FOCUSABLE back.
                            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                    LayoutParams.TYPE_TOAST, LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                    PixelFormat.TRANSLUCENT);

                            Log.i("PARAMS_Ant", params.toString());
                            params.gravity = Gravity.LEFT;
                            params.y = chatHeadNuevo.posicionY;
                            params.x = chatHeadNuevo.posicionX;
                            Log.i("PARAMS_Des", params.toString());
                            //Abrir el teclado
                            textEnviar.setFocusable(true);

                            textEnviar.requestFocus();

                            textEnviar.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    // For unlicensed users the reply is capped. Up to 20
                                    // characters clears bloqueo and recolors the heads through
                                    // controlaCoronas. At 21 or more, bloqueo is set and this
                                    // head's button shows the lock. A licensed user always clears
                                    // it.
                                    String licencia = recuperaLicencia();
                                    if (licencia.equals("NO")) {
                                        if (s.length()<=20) {
                                            Log.i("BLOQUEO", "false");
                                            bloqueo = false;
                                            controlaCoronas();
                                        } else {
                                            Log.i("BLOQUEO", "true");
                                            bloqueo=true;
                                            Button btnReply = (Button) chatHead.findViewById(R.id.btnSend);
                                            btnReply.setBackgroundResource(R.drawable.candadored);
                                        }
                                    } else {
                                        bloqueo = false;
                                    }
                                }
                                @Override public void beforeTextChanged(CharSequence s, int start,
                                                                        int count, int after) {}
                                @Override public void afterTextChanged(Editable s) {
                                    if (TextUtils.isEmpty(s)) {

                                    }
                                }
                            });

                            // Applies the focusable params at the head's last saved position, so
                            // the overlay does not jump.
                            windowManager.updateViewLayout(chatHeadNuevo.getVista(), params);


                            inputManager  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if(inputManager!=null){
                                // toggleSoftInput shows the keyboard when it is hidden and hides
                                // it when it is shown.
                                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                Log.i("Teclado", "Lo saca");
                            }else{
                                Log.i("Teclado", "No lo saca");
                            }
                        }
                    });
                    //Pulsamos boton enviar
                    Button btnReply = (Button) chatHead.findViewById(R.id.btnSend);
                    btnReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("PULSO", "ENVIAR");
                            // Elimina runs on every tap, even with an empty box. It holds off
                            // borrar removals for about two seconds, which covers the 500 ms
                            // slide-out below.
                            Elimina mitask= new Elimina();
                            mitask.execute("");
                            // An empty reply sends nothing.
                            if(textEnviar.getText().toString().length()==0) {
                            }else{
                                String licencia = recuperaLicencia();
                                // Unlicensed and over the limit: every head goes back to
                                // non-focusable params at its saved position, which releases
                                // keyboard focus, and the Premium screen opens.
                                if (licencia.equals("NO") && bloqueo == true) {
                                    for(int i = 0; i < chatHeads.size(); i++) {
                                        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                                LayoutParams.TYPE_TOAST, LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);
                                        params.gravity = Gravity.LEFT;
                                        params.y = chatHeads.get(i).posicionY;
                                        params.x = chatHeads.get(i).posicionX;
                                        windowManager.updateViewLayout(chatHeads.get(i).getVista(), params);
                                    }
                                    Intent intent = new Intent(context, Premium.class);
                                    // A service has no task of its own, so starting an activity
                                    // from it needs FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT
                                    // brings an already open Premium screen forward.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }else{
                                    // The reply goes to NLService, keyed by the trimmed displayed
                                    // name of this head.
                                    NLService.enviarRespuesta(txt_title.getText().toString().trim(),textEnviar.getText().toString());
                                        ImageView view=(ImageView) chatHeadNuevo.getVista().findViewById(R.id.imageView1);
                                        // The SEND tag makes controlaCoronas skip this head, so
                                        // the green styling and the literal time text set below
                                        // stay until a new message clears the tag.
                                        view.setTag("SEND");
                                    view.setImageBitmap(GetCurveImage(chatHeadNuevo.getImgUsuario(), 1));
                                    LinearLayout vistaCaja = (LinearLayout) chatHeadNuevo.getVista().findViewById(R.id.vistaTiempo);
                                    vistaCaja.setBackgroundResource(R.drawable.barratiempo_v);
                                    RelativeLayout vistaTexto = (RelativeLayout) chatHead.findViewById(R.id.vistatexto);

                                    TextView txtTiempo = (TextView) chatHeadNuevo.getVista().findViewById(R.id.txtMinutos);
                                    TextView txtUnidades = (TextView) chatHeadNuevo.getVista().findViewById(R.id.txtUnidades);
                                    TextView txtNombre = (TextView) chatHeadNuevo.getVista().findViewById(R.id.textNombre);
                                    RelativeLayout vistaTextoAux = (RelativeLayout) chatHeadNuevo.getVista().findViewById(R.id.vistatexto);
                                    vistaTextoAux.setBackgroundResource(R.drawable.diez_v);
                                    txtTiempo.setText("KIT");
                                    txtTiempo.setTextColor(Color.parseColor("#189d0e"));
                                    txtUnidades.setTextColor(Color.parseColor("#189d0e"));
                                    txtNombre.setTextColor(Color.parseColor("#189d0e"));
                                    Button btnReply = (Button) chatHeadNuevo.getVista().findViewById(R.id.btnSend);
                                    ImageView imgLinea = (ImageView) chatHeadNuevo.getVista().findViewById(R.id.imageView);

                                    if (!bloqueo) {
                                        btnReply.setBackgroundResource(R.drawable.btnreply_v);
                                    } else {
                                        btnReply.setBackgroundResource(R.drawable.candadored);
                                    }

                                    imgLinea.setImageResource(R.drawable.linea_v);



                                    // Last pending message: the panel slides out, collapses to
                                    // 50x120 and the image slides away. Then the head is removed
                                    // and, if none remain, the last notification is cancelled.
                                    if (chatHeadNuevo.getNumero() == 1) {
                                        YoYo.with(Techniques.SlideOutRight)
                                                .duration(500)
                                                .withListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                        vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(50, 120));
                                                        LinearLayout vistaImagen = (LinearLayout) chatHeadNuevo.getVista().findViewById(R.id.vistaContador);

                                                        YoYo.with(Techniques.SlideOutLeft)
                                                                .duration(200).playOn(chatHead.findViewById(R.id.vistaimagen));
                                                        // removeChatHead runs first so that esUltimo sees
                                                        // the list without this head.
                                                        removeChatHead(chatHeadNuevo);
                                                        if (esUltimo(vistaImagen.getTag().toString())) {
                                                            cancelNotification(getApplicationContext(), false);
                                                        }
                                                        textEnviar.setText("");
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                })
                                                .playOn(chatHead.findViewById(R.id.vistatexto));
                                    } else {
                                        // More messages are pending, so the oldest is dropped and
                                        // the next one is shown. Example with [C, B, A] and numero
                                        // 3: numero becomes 2, mensajeNuevo is index 1 (B), and
                                        // index 2 (A) is removed, leaving [C, B].
                                        chatHeadNuevo.setNumero(chatHeadNuevo.getNumero() - 1);
                                        ArrayList<String> arrayMensajes = chatHeadNuevo.getArrayMensaje();
                                        ArrayList<String> arrayEstados = chatHeadNuevo.getArrayEstado();
                                        final String mensajeNuevo = arrayMensajes.get(chatHeadNuevo.getNumero() - 1);
                                        Log.i("SIGUIENTE MENSAJE", mensajeNuevo);

                                        arrayMensajes.remove(chatHeadNuevo.getNumero());
                                        arrayEstados.remove(chatHeadNuevo.getNumero());
                                        view=(ImageView) chatHeadNuevo.getVista().findViewById(R.id.imageView1);
                                        view.setTag("SEND");
                                        chatHeadNuevo.setArrayMensaje(arrayMensajes);
                                        YoYo.with(Techniques.SlideOutRight)
                                                .duration(500)
                                                .withListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {

                                                        YoYo.with(Techniques.Pulse)
                                                                .duration(350)
                                                                .playOn(chatHead.findViewById(R.id.vistaContador));
                                                        TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                        txt_Contador.setText("" + chatHeadNuevo.getNumero());
                                                        TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                                                        TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);

                                                        // Field 1 is the time. When field 2 equals "SI", the
                                                        // text view keeps its previous content and only the
                                                        // time changes.
                                                        String[] hora = mensajeNuevo.split("##########");

                                                        txt_hora.setText(hora[1]);
                                                        if(!hora[2].equals("SI")){
                                                            txt_text.setText(hora[0]);
                                                        }

                                                        ImageView imagen=(ImageView) chatHead.findViewById(R.id.imageView1);
                                                        // The next message's state is OFF, so this simulated
                                                        // tap goes through the click listener and expands
                                                        // its panel right away.
                                                        imagen.performClick();
                                                        textEnviar.setText("");
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                })
                                                .playOn(chatHead.findViewById(R.id.vistatexto));
                                    }
                                }
                            }
                        }

                    });

                    LinearLayout imagenContador = (LinearLayout) chatHead.findViewById(R.id.vistaContador);
                    imagenContador.setBackgroundResource(R.mipmap.whatsapplogo);
                    // Every head tags its counter view "1"; esUltimo relies on this tag.
                    imagenContador.setTag("1");


                    txt_Contador.setText("" + chatHeadNuevo.getNumero());
                    txt_title.setText(intent.getStringExtra("title"));

                    String texto = intent.getStringExtra("text");

                    // The "text" extra needs at least the text and time fields: hora[0] fills the
                    // panel and hora[1] the time label.
                    String[] hora = texto.split("##########");
                    txt_text.setText(hora[0]);
                    TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);
                    txt_hora.setText(hora[1]);



                    // The conversation title is appended to the layout's hint text.
                    textEnviar.setHint(textEnviar.getHint().toString()+intent.getStringExtra("title"));


                    ImageView imageUno = (ImageView) chatHead.findViewById(R.id.imageView1);
                    String encodedImage = intent.getStringExtra("imagen");
                    // Same precondition as on update: the picture must decode, or GetCurveImage
                    // receives null.
                    byte[] imageAsBytes = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
                    final Bitmap RecibedBitmapImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    // Kept so that controlaCoronas can redraw the ring in each color from this
                    // picture.
                    chatHeadNuevo.setImgUsuario(RecibedBitmapImage);

                    imageUno.setImageBitmap(GetCurveImage(RecibedBitmapImage, 1));
                    imageUno.setTag("");

                    TextView txtTiempo = (TextView) chatHead.findViewById(R.id.txtMinutos);
                    TextView txtUnidades = (TextView) chatHead.findViewById(R.id.txtUnidades);
                    TextView txtNombre = (TextView) chatHead.findViewById(R.id.textNombre);

                    LinearLayout vistaCaja = (LinearLayout) chatHead.findViewById(R.id.vistaTiempo);
                    vistaCaja.setBackgroundResource(R.drawable.barratiempo_v);
                    txtTiempo.setTextColor(Color.parseColor("#189d0e"));
                    txtTiempo.setText("0");
                    txtUnidades.setTextColor(Color.parseColor("#189d0e"));

                    View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                    // The panel starts collapsed to 50x120; the first tap on the image expands it.
                    vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(50, 120));
                    vistaCaja.setEnabled(false);

                    RelativeLayout vistaTextoAux = (RelativeLayout) chatHead.findViewById(R.id.vistatexto);
                    vistaTextoAux.setBackgroundResource(R.drawable.diez_v);

                    txtNombre.setTextColor(Color.parseColor("#189d0e"));

                    Button btnEnviar = (Button) chatHead.findViewById(R.id.btnSend);
                    ImageView imgLinea = (ImageView) chatHead.findViewById(R.id.imageView);

                    if (!bloqueo) {
                        btnEnviar.setBackgroundResource(R.drawable.btnreply_v);
                    }

                    imgLinea.setImageResource(R.drawable.linea_v);

                    // These params are shared by both drag listeners and changed in place. x and y
                    // start as zero offsets until the stacking code below adjusts y.
                    final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                            LayoutParams.TYPE_TOAST, LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    // With CENTER_VERTICAL, y is an offset from the screen's vertical middle, so
                    // negative values place the head higher.
                    params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;


                    /* Bloqueamos el long click de la imagen y del rectángulo */
                    chatHead.findViewById(R.id.imageView1).setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View vista) {
                            return true;
                        }
                    });
                    chatHead.findViewById(R.id.vistatexto).setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View vista) {
                            return true;
                        }
                    });



                    /**
                     * Cuando se hace el long click muestra la papelera.
                     */
                    final Handler handlerPapelera = new Handler();
                    // Posted 300 ms after touch-down and cancelled on release, so the trash can
                    // appears only when a press lasts that long.
                    final Runnable mLongPressedPapelera = new Runnable() {
                        public void run() {
                            Log.i("OJO", "SACA LA PAPELERA");
                            // A 200x200 non-focusable overlay anchored at bottom center.
                            // ACTION_MOVE takes its center as 100 px above the bottom edge.
                            LayoutParams params = new LayoutParams(200, 200,
                                    LayoutParams.TYPE_TOAST,
                                    LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                            // Stored in the shared field, so ACTION_MOVE knows a trash target
                            // exists and ACTION_UP can remove it.
                            papelera = new ImageView(context);
                            papelera.setImageResource(R.mipmap.papelera2);
                            windowManager.addView(papelera, params);
                            YoYo.with(Techniques.BounceInUp)
                                    .duration(300)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).playOn(papelera);
                        }
                    };


                    /**
                     * Cuando se hace el long click muestra el contador de tiempo
                     */
                    final Handler handlerTiempo = new Handler();
                    // Shows the time box. Its alpha becomes 1 when the slide starts, and ACTION_UP
                    // reads that alpha to decide whether to slide it away.
                    final Runnable mLongPressedTiempo = new Runnable() {
                        public void run() {
                            Log.i("OJO", "SACA EL TIEMPO");
                            YoYo.with(Techniques.SlideInDown)
                                    .duration(100)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            chatHead.findViewById(R.id.vistaTiempo).setAlpha(1);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).playOn(chatHead.findViewById(R.id.vistaTiempo));
                        }
                    };




                    /**
                     * Si pulsamos sobre el panel imagen de la viewchat.
                     */
                    chatHead.findViewById(R.id.imageView1).setOnTouchListener(new View.OnTouchListener() {
                        // Per-head drag state: the window position and raw touch point at
                        // touch-down, the press start time, and whether the last move ended over
                        // the trash.
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        private long startClickTime = 0;
                        private boolean borramos = false;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startClickTime = System.currentTimeMillis();
                                    papelera = null;
                                    borramos = false;
                                    // Both long-press runnables fire after 300 ms unless ACTION_UP
                                    // cancels them first.
                                    handlerPapelera.postDelayed(mLongPressedPapelera, 300);
                                    handlerTiempo.postDelayed(mLongPressedTiempo, 300);
                                    mImageToAnimate = v;
                                    // End value 0.3 maps through onSpringUpdate to scale 1 - 0.3 ×
                                    // 0.5 = 0.85, a slight press-in; ACTION_UP returns it to 0,
                                    // which is scale 1.
                                    mSpring.setEndValue(0.3f);
                                    initialX = params.x;
                                    initialY = params.y;
                                    // Drag offsets are measured in raw screen coordinates, so
                                    // moving the window under the finger does not distort them.
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    long clickDuration = System.currentTimeMillis() - startClickTime;

                                    if (papelera != null) {
                                        windowManager.removeView(papelera);
                                    }

                                    handlerPapelera.removeCallbacks(mLongPressedPapelera);
                                    handlerTiempo.removeCallbacks(mLongPressedTiempo);

                                    View vistaTiempo = chatHead.findViewById(R.id.vistaTiempo);
                                    // Alpha 1 means the time box was shown during this press; it
                                    // slides up, and its alpha returns to 0 when the slide ends.
                                    if (vistaTiempo.getAlpha() == 1) {
                                        YoYo.with(Techniques.SlideOutUp)
                                                .duration(150)
                                                .withListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        chatHead.findViewById(R.id.vistaTiempo).setAlpha(0);
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).playOn(chatHead.findViewById(R.id.vistaTiempo));
                                    }


                                    // A release under 200 ms counts as a tap. A release between
                                    // 200 and 300 ms is neither a tap nor a trash drop, since the
                                    // trash appears only at 300 ms, so it just ends the gesture.
                                    if (clickDuration < 200) {
                                        Log.i("CLICK", "Es un click " + clickDuration);
                                        ImageView view = (ImageView) chatHead.findViewById(R.id.imageView1);
                                        String ultimoEstado = "";
                                        int donde = 0;
                                        // Finds this head in the list by view identity and reads
                                        // the state of its displayed message at index numero - 1;
                                        // donde keeps the head's index.
                                        for (int b = 0; b < chatHeads.size(); b++) {
                                            View miView = chatHeads.get(b).getVista();
                                            if (chatHead == miView) {
                                                ultimoEstado = chatHeads.get(b).getArrayEstado().get(chatHeads.get(b).getNumero() - 1);
                                                donde = b;
                                            }
                                        }

                                        // A tap on an ON message dismisses it. A tap on an OFF
                                        // message marks it ON and expands the panel in the else
                                        // branch.
                                        if (ultimoEstado.equals("ON") == true) {
                                            Log.d("Entra para borrar", "pulsado");
                                            for (int k = 0; k < chatHeads.size(); k++) {
                                                View miView = chatHeads.get(k).getVista();
                                                if (chatHead == miView) {
                                                    final ChatHead cabezaBorrar = chatHeads.get(k);

                                                    // Last message: the whole head slides out to the
                                                    // left, then it is removed and, when no head
                                                    // remains, the last notification is cancelled.
                                                    if (cabezaBorrar.getNumero() == 1) {

                                                        YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                                            @Override
                                                            public void onAnimationStart(Animator animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                                vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(50, 120));
                                                                LinearLayout vistaImagen = (LinearLayout) miView.findViewById(R.id.vistaContador);
                                                                removeChatHead(cabezaBorrar);
                                                                if (esUltimo(vistaImagen.getTag().toString())) {
                                                                    cancelNotification(getApplicationContext(), false);
                                                                }
                                                            }

                                                            @Override
                                                            public void onAnimationCancel(Animator animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animator animation) {

                                                            }
                                                        })
                                                                .playOn(chatHead.findViewById(R.id.conjuntoTotal));
                                                    } else {
                                                        // Same queue step as after a reply: numero drops by
                                                        // one, the oldest entry goes, and the next message
                                                        // fills the panel once the slide ends. Its
                                                        // performClick expands it because its state is OFF.
                                                        cabezaBorrar.setNumero(cabezaBorrar.getNumero() - 1);
                                                        ArrayList<String> arrayMensajes = cabezaBorrar.getArrayMensaje();
                                                        ArrayList<String> arrayEstados = cabezaBorrar.getArrayEstado();
                                                        final String mensajeNuevo = arrayMensajes.get(cabezaBorrar.getNumero() - 1);
                                                        Log.i("SIGUIENTE MENSAJE", mensajeNuevo);

                                                        arrayMensajes.remove(cabezaBorrar.getNumero());
                                                        arrayEstados.remove(cabezaBorrar.getNumero());
                                                        cabezaBorrar.setArrayMensaje(arrayMensajes);
                                                        chatHeads.set(k, cabezaBorrar);
                                                        YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                                            @Override
                                                            public void onAnimationStart(Animator animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {

                                                                YoYo.with(Techniques.Pulse)
                                                                        .duration(350)
                                                                        .playOn(chatHead.findViewById(R.id.vistaContador));
                                                                TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                                txt_Contador.setText("" + cabezaBorrar.getNumero());
                                                                TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                                                                TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);

                                                                String[] hora = mensajeNuevo.split("##########");
                                                                txt_hora.setText(hora[1]);
                                                                if(!hora[2].equals("SI")){
                                                                    txt_text.setText(hora[0]);
                                                                }

                                                                ImageView imagen=(ImageView) chatHead.findViewById(R.id.imageView1);
                                                                imagen.performClick();
                                                            }


                                                            @Override
                                                            public void onAnimationCancel(Animator animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animator animation) {

                                                            }
                                                        })
                                                                .playOn(chatHead.findViewById(R.id.vistatexto));
                                                    }


                                                }
                                            }

                                        } else {
                                            // Marks the displayed message ON; the panel widens to
                                            // WRAP_CONTENT as the bounce starts.
                                            ChatHead cabezaModificar = chatHeads.get(donde);
                                            ArrayList<String> arrayEstados = cabezaModificar.getArrayEstado();
                                            arrayEstados.set(cabezaModificar.getNumero() - 1, "ON");
                                            cabezaModificar.setArrayEstado(arrayEstados);
                                            chatHeads.set(donde, cabezaModificar);
                                            YoYo.with(Techniques.BounceInLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                    View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                    vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            }).playOn(chatHead.findViewById(R.id.vistatexto));
                                        }
                                    } else {
                                        Log.i("CLICK", "No es un click " + clickDuration);
                                        Log.i("CLICK", "El tiempo anterior " + startClickTime);
                                        // A press of 200 ms or more whose last move ended near the
                                        // trash removes the head from the list and the window.
                                        if (borramos == true) {
                                            removeChatHead(chatHeadNuevo);
                                            borramos = false;
                                        }
                                    }

                                    mImageToAnimate = v;
                                    mSpring.setEndValue(0);
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    if (papelera != null) {
                                        Log.i("PAPELERA", "Hay papelera");
                                        Display display = windowManager.getDefaultDisplay();
                                        Point size = new Point();
                                        display.getSize(size);
                                        // The trash target sits at the horizontal center of the
                                        // screen, 100 px above the bottom, matching the 200x200
                                        // bottom-centered trash view.
                                        int centroPapeleraX = size.x / 2;
                                        int centroPapeleraY = size.y - 100;

                                        int deditoX = (int) event.getRawX();
                                        int deditoY = (int) event.getRawY();
                                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                                        System.out.println("Papelera (x,y):" + centroPapeleraX + "," + centroPapeleraY);
                                        System.out.println("ChatHead (x,y):" + deditoX + "," + deditoY);
                                        System.out.println("Lo máximo a lo que llega:" + params.x);


                                        // Near means within 150 px of that point on both axes,
                                        // measured from the raw finger position.
                                        if (Math.abs(centroPapeleraX - deditoX) < 150 && Math.abs(centroPapeleraY - deditoY) < 150) {
                                            Log.i("PAPELERA", "Cerca de la papelera");
                                            // Snaps to where the window would be if the finger sat
                                            // on the trash center, shifted 25 px right. Example:
                                            // initialX 0, initialTouchX 100 and center x 540 give
                                            // 0 + 440 + 25 = 465.
                                            params.x = initialX + (int) (centroPapeleraX - initialTouchX) + 25;
                                            params.y = initialY + (int) (centroPapeleraY - initialTouchY);

                                            // Saved positions let the reply box, the Premium path
                                            // and borrar put the head back where it was dragged.
                                            chatHeadNuevo.setPosicionY(params.y);
                                            chatHeadNuevo.setPosicionX(params.x);
                                            borramos = true;
                                            windowManager.updateViewLayout(chatHead, params);
                                        } else {
                                            borramos = false;
                                            Log.i("PAPELERA", "fuera de la papelera");
                                            chatHeadNuevo.setPosicionY(params.y);
                                            chatHeadNuevo.setPosicionX(params.x);
                                            windowManager.updateViewLayout(chatHead, params);
                                        }
                                    } else {
                                        // Without a trash view, the head simply follows the finger
                                        // by its raw offset from touch-down.
                                        borramos = false;
                                        Log.i("PAPELERA", "No hay papelera");
                                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        chatHeadNuevo.setPosicionY(params.y);
                                        chatHeadNuevo.setPosicionX(params.x);
                                        windowManager.updateViewLayout(chatHead, params);
                                    }
                                    return true;
                            }
                            // Actions other than down, up and move are not consumed.
                            return false;
                        }
                    });


                    /**Pulsamos sobre la imagen del cabezal**/
                    chatHead.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
                        // The touch listener above consumes every press, so real touch taps never
                        // reach this listener. In this class it runs through performClick after a
                        // message is dismissed, and it repeats the tap logic of ACTION_UP.
                        @Override
                        public void onClick(View v) {
                            ImageView view = (ImageView) chatHead.findViewById(R.id.imageView1);
                            String ultimoEstado = "";
                            int donde = 0;
                            for (int b = 0; b < chatHeads.size(); b++) {
                                View miView = chatHeads.get(b).getVista();
                                if (chatHead == miView) {
                                    ultimoEstado = chatHeads.get(b).getArrayEstado().get(chatHeads.get(b).getNumero() - 1);
                                    donde = b;
                                }
                            }

                            // The same two-step cycle as the tap path: an ON message is dismissed,
                            // an OFF message is expanded.
                            if (ultimoEstado.equals("ON") == true) {
                                Log.d("Entra para borrar", "pulsado");
                                for (int k = 0; k < chatHeads.size(); k++) {
                                    View miView = chatHeads.get(k).getVista();
                                    if (chatHead == miView) {
                                        final ChatHead cabezaBorrar = chatHeads.get(k);


                                        if (cabezaBorrar.getNumero() == 1) {

                                            YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                                    vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(50, 120));
                                                    LinearLayout vistaImagen = (LinearLayout) miView.findViewById(R.id.vistaContador);
                                                    removeChatHead(cabezaBorrar);
                                                    if (esUltimo(vistaImagen.getTag().toString())) {
                                                        cancelNotification(getApplicationContext(), false);
                                                    }
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            })
                                                    .playOn(chatHead.findViewById(R.id.conjuntoTotal));
                                        } else {

                                            // Example with [C, B] and numero 2: numero becomes 1,
                                            // mensajeNuevo is C at index 0, and index 1 (B) is
                                            // removed, leaving [C].
                                            cabezaBorrar.setNumero(cabezaBorrar.getNumero() - 1);
                                            ArrayList<String> arrayMensajes = cabezaBorrar.getArrayMensaje();
                                            ArrayList<String> arrayEstados = cabezaBorrar.getArrayEstado();
                                            final String mensajeNuevo = arrayMensajes.get(cabezaBorrar.getNumero() - 1);
                                            Log.i("SIGUIENTE MENSAJE", mensajeNuevo);
                                            arrayMensajes.remove(cabezaBorrar.getNumero());
                                            arrayEstados.remove(cabezaBorrar.getNumero());
                                            cabezaBorrar.setArrayMensaje(arrayMensajes);
                                            chatHeads.set(k, cabezaBorrar);
                                            YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {

                                                    YoYo.with(Techniques.Pulse)
                                                            .duration(350)
                                                            .playOn(chatHead.findViewById(R.id.vistaContador));
                                                    TextView txt_Contador = (TextView) chatHead.findViewById(R.id.textContador);
                                                    txt_Contador.setText("" + cabezaBorrar.getNumero());
                                                    TextView txt_text = (TextView) chatHead.findViewById(R.id.txt_text);
                                                    TextView txt_hora = (TextView) chatHead.findViewById(R.id.txtHora);

                                                    String[] hora = mensajeNuevo.split("##########");
                                                    txt_hora.setText(hora[1]);
                                                    if(!hora[2].equals("SI")){
                                                        txt_text.setText(hora[0]);
                                                    }

                                                    ImageView imagen=(ImageView) chatHead.findViewById(R.id.imageView1);
                                                    imagen.performClick();



                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            })
                                                    .playOn(chatHead.findViewById(R.id.vistatexto));
                                        }


                                    }
                                }

                            } else {
                                ChatHead cabezaModificar = chatHeads.get(donde);
                                ArrayList<String> arrayEstados = cabezaModificar.getArrayEstado();
                                arrayEstados.set(cabezaModificar.getNumero() - 1, "ON");
                                cabezaModificar.setArrayEstado(arrayEstados);
                                chatHeads.set(donde, cabezaModificar);
                                YoYo.with(Techniques.BounceInLeft).duration(500).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        View vistaTexto = chatHead.findViewById(R.id.vistatexto);
                                        vistaTexto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).playOn(chatHead.findViewById(R.id.vistatexto));
                            }
                        }
                    });


                    Handler handler = new Handler();
                    Runnable mLongPressed = new Runnable() {
                        public void run() {
                        }
                    };




                    // The text panel is a second drag handle. It moves the same params as the
                    // image but has no tap, trash or time-box behavior.
                    chatHead.findViewById(R.id.vistatexto).setOnTouchListener(new View.OnTouchListener() {
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    handler.postDelayed(mLongPressed, 1200);
                                    mImageToAnimate = v;
                                    mSpring.setEndValue(0.3f);
                                    initialX = params.x;
                                    initialY = params.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                    return true;
                                case MotionEvent.ACTION_UP:

                                    mImageToAnimate = v;
                                    mSpring.setEndValue(0);
                                    handler.removeCallbacks(mLongPressed);

                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    // The position follows the finger by its raw offset from
                                    // touch-down and is saved on the head.
                                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    Log.i("Parametros:", params.x + "-" + params.y);
                                    chatHeadNuevo.setPosicionY(params.y);
                                    chatHeadNuevo.setPosicionX(params.x);
                                    windowManager.updateViewLayout(chatHead, params);
                                    return true;
                            }
                            return false;
                        }
                    });


                    // Cada cabeza nueva se coloca más arriba según las que ya hay
                    int b = chatHeads.size();
                    // Example: with two heads already present, b = 2 × -50 - 75 = -175, so this
                    // head sits 175 px above the vertical center; the first head sits 75 px above
                    // it.
                    b = b * (-50) - 75;
                    params.y += b;
                    // Saved before the window is added, so borrar and the reply box can restore
                    // this spot.
                    chatHeadNuevo.setPosicionX(params.x);
                    chatHeadNuevo.setPosicionY(params.y);
                    chatHeadNuevo.setVista(chatHead);
                    // The view stored here is what the listeners' identity lookups compare
                    // against.
                    chatHeads.add(chatHeadNuevo);


                    // The window is added here; the listeners call updateViewLayout only after the
                    // head is on screen.
                    windowManager.addView(chatHead, params);
                    addChatHead(chatHead, params);

                }

                return Service.START_STICKY;
            }
		}
		
	    return Service.START_STICKY;
	}

    /**
     * Anima la cabeza recién añadida
     */
    public void addChatHead(View chatHead, LayoutParams params) {
        // Only animates, shaking the image area for 1500 ms; the caller has already added the
        // window.
        YoYo.with(Techniques.Shake).duration(1500)
                .playOn(chatHead.findViewById(R.id.vistaimagen));
    }

    	public void removeChatHead(ChatHead chatHead) {
        // Drops the entry from the list, then the window. The view must still be attached, since
        // WindowManager.removeView throws for a view it does not hold.
        chatHeads.remove(chatHead);
        windowManager.removeView(chatHead.getVista());

	}
	
    /**
     * Cancela la notificación con el id indicado
     */
    public static void cancelNotificationById(Context ctx, int notifyId) {
	    // Cancels by id through NotificationManager; this reaches only notifications posted by
	    // this app.
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	    nMgr.cancel(notifyId);
	}

	
    @Override
    public void onDestroy() {
        // Stops the timer ticks first, then detaches every head's window. The static list keeps
        // its entries until the next onCreate replaces it.
        temporizador.cancel();
        for (int i = 0; i < chatHeads.size(); i++) {
            windowManager.removeView(chatHeads.get(i).getVista());
        }
    }
    

    /**
     * Transformamos las dps en pixels
     */
    public static float dipToPixels(Context context, float dipValue) {
        // Example: 10 dp at a density of 2.0 gives 20 px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is declined by returning null.
        return null;
    }

    /**
     * Redondea las esquinas de la imagen
     */
    public static Bitmap GetCurveImageOld(Bitmap bitmap) {

        // Builds a mask the size of the bitmap: a rounded rectangle with a 100 px corner radius.
        // The mask is drawn with DST_IN, so only bitmap pixels under it survive. Example: a
        // 200x200 picture becomes a full circle, because the radius is half its side.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap rounder = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);

        canvas.drawRoundRect(new RectF(0, 0, w, h), 100, 100, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(bitmap, 0, 0, null);
        resultCanvas.drawBitmap(rounder, 0, 0, paint);
        return result;
    }

    /**
     * Transformacion imagenes a 500px
     */
    public static Bitmap escalaImagen(Bitmap bitmap) {

        // Scales uniformly so that the shorter side becomes 500 px. Example: 1000x800 gives
        // 500/800 = 0.625 on both axes, so 625x500; 800x1000 gives 500x625.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int newHeigth = 500;
        int newWidth = 500;

        float scaleWidth = (float) newWidth / w;
        float scaleHeigth = (float)newHeigth / h;

        float proporcion;

        // In the wider case the width factor times w/h reduces to 500/h, equal to the height
        // factor. The other branch mirrors this, so the aspect ratio is kept.
        if(w>h){
            proporcion = (float)w/h;
            scaleWidth = ((float) newWidth / w )*proporcion;
            scaleHeigth = (float)newHeigth / h;
        }else{
            proporcion = (float)h/w;
            scaleWidth = (float) newWidth / w ;
            scaleHeigth = ((float)newHeigth / h )*proporcion;
        }

        // Crear un matriz de manipulación de recursos
        Matrix matrix = new Matrix();
        // Post en el escala del proporción ancho-alto
        matrix.postScale(scaleWidth, scaleHeigth);
        // createBitmap with the matrix yields the scaled copy; filter false means no bilinear
        // smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        return resizedBitmap;

    }


    public static Bitmap GetCurveImage(Bitmap bitmap2, int estado) {
        // First rounds the corners, then clips the picture to a circle and strokes a colored ring
        // around it.
        Bitmap background = GetCurveImageOld(bitmap2);

        int w = background.getWidth();
        int h = background.getHeight();
        // The radius is half the shorter side, by integer division: 100x80 gives 40.
        int radius = w/2;

        if(h/2<w/2){
            radius = h/2;
        }

        // The canvas gets 18 px on the left and top and 10 px on the right and bottom. The picture
        // is drawn at offset 18, so the circle center (w/2 + 18, h/2 + 18) matches the picture's
        // center. For 100x80 this gives a 128x108 bitmap with the circle centered at (68, 58).
        Bitmap output = Bitmap.createBitmap(w + 28, h + 28, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Style.FILL);
        c.drawCircle((w / 2) + 18, (h / 2) + 18, radius, p);
        // The filled circle is the mask: with SRC_IN, the picture drawn next is kept only inside
        // it.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(background, 18, 18, p);
        p.setXfermode(null);
        p.setStyle(Style.STROKE);

        // estado 1, 2 and 3 pick the green, yellow and red that controlaCoronas uses. Any other
        // value leaves the Paint's default color, black.
        switch (estado){
            case 1:
                // Estado verde
                p.setColor(Color.parseColor("#189d0e"));
                break;
            case 2:
                // Estado amarillo
                p.setColor(Color.parseColor("#ffed4b"));
                break;
            case 3:
                // Estado rojo
                p.setColor(Color.parseColor("#f40904"));
                break;
        }
        // A 10 px stroke is centered on the circle's edge, so it spreads 5 px inside and 5 px
        // outside the radius.
        p.setStrokeWidth(10);
        c.drawCircle((w / 2) + 18, (h / 2) +18, radius, p);

        return output;
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // On each update of the spring value, we adjust the scale of the image view to match the
        // springs new value. We use the SpringUtil linear interpolation function mapValueFromRangeToRange
        // to translate the spring's 0 to 1 scale to a scale down to 0.5 and then back up to 1
        float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.5);
        mImageToAnimate.setScaleX(mappedValue);
        mImageToAnimate.setScaleY(mappedValue);
    }

    /**
     * Recuperamos Licencia para saber si tiene premium o no
     */
    public String recuperaLicencia (){
        String tim="";
        SharedPreferences prefs = getSharedPreferences("mypre", MODE_PRIVATE);
        // Any value other than "NO" counts as licensed in the reply checks; without the key, the
        // user is treated as unlicensed.
        tim= prefs.getString("Licencia", "NO");
        return tim;
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        // Do nothing.
    }

    @Override
    public void onSpringActivate(Spring spring) {
        // Do nothing.
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
        // Do nothing.
    }

    /**
     * Clase para controlar si has mandado algo
     */
    private class Elimina extends AsyncTask<String, Float, Integer>{

        protected void onPreExecute() {
            // execute is called on the main thread, so this runs there before the sleep starts.
            isSend=false;
        }

        protected Integer doInBackground(String... params) {

            try {
                // These two seconds on a worker thread are the window during which borrar leaves
                // heads in place.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return 0;
        }

        protected void onProgressUpdate(Float... valores) {

        }


        protected void onPostExecute(Integer resultado) {

            // Back on the main thread, borrar may remove heads again.
            isSend=true;
        }
    }






}
