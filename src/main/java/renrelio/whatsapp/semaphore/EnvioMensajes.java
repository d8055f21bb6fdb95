/*
 * Runs a floating overlay, added through WindowManager as a toast-type window, that shows a row of
 * round contact heads and a panel for typing a reply to one of them. Started intents drive it:
 * onStartCommand hides and clears the heads on "delete", reveals the open button on "show", and
 * otherwise adds a head for the named contact, with its Base64 image rounded by GetCurveImage.
 * Tapping a head calls sacaLeer, which slides in the reply panel and records the recipient in
 * nombreEnvio. The send button passes that name and the typed text to NLService.enviarRespuesta,
 * and MiTarea then shows a success or failure badge through sacaOK. Hidden views are collapsed to
 * 1x1 layout params rather than removed, and every view lookup goes through chatHead, so
 * mostrarInterfaz must run from onCreate before any intent is handled.
 */
package renrelio.whatsapp.semaphore;

import android.app.Service;
import android.content.Context;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

public class EnvioMensajes extends Service {
    private LayoutInflater inflater;
    private WindowManager windowManager;

    /**
     * One Cabeza per contact head currently shown, matched by name. It is used to skip duplicate
     * heads and is cleared together with the head views on "delete".
     */
    private ArrayList<Cabeza> arrayCabezas;

    /**
     * True while the message panel (horizontalScrollView) is slid in. btnAbrir's listener and the
     * "delete" action read it to choose between opening and closing. It is flipped before the
     * animation starts, so a second tap during the slide takes the other branch.
     */
    private boolean aparece = false;

    /**
     * Returns no binder, so the service can only be started with intents, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.enviomensajes, null);
        arrayCabezas = new ArrayList<Cabeza>();
        // Builds and attaches the overlay once per service instance; onStartCommand relies on
        // chatHead already existing.
        mostrarInterfaz();
    }

    /**
     * Root of the overlay window and the view every lookup in this class searches. It is set by
     * mostrarInterfaz and removed from WindowManager in onDestroy.
     */
    View chatHead = null;
    /**
     * Recipient of the next reply, set by sacaLeer when a head is tapped and read by the send
     * button. It is static and keeps its value after the panel closes.
     */
    public static String nombreEnvio = "";
    InputMethodManager inputManager;

    /**
     * Inflates the overlay, collapses the text panel, reply panel and status badge, wires the
     * open/close button, and adds the view at the top-left corner of the screen.
     */
    public void mostrarInterfaz() {
        Log.i("ENTRADA","Vamos a crear el tenderete");
        chatHead = inflater.inflate(R.layout.enviomensajes, null);
        final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
        final View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
        // A 1x1 size keeps a view in the layout but effectively invisible until a later step gives
        // it a real size; the badge and reply panel below are hidden the same way.
        final RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(  1, 1 );
        final ImageView okSend = (ImageView) chatHead.findViewById(R.id.oksend );
        okSend.setLayoutParams(new RelativeLayout.LayoutParams(  1, 1 ));

        // 30 dp converted to pixels for the current density, e.g. 60 px at density 2.0. It is the
        // panel's top offset here and again when the panel is reopened.
        int sitioCorrecto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        tamano.setMargins( 0, sitioCorrecto, 0, 0 );
        vistaTexto.setLayoutParams(tamano);



        final View vistaResponder = chatHead.findViewById(R.id.vistaResponder);
        vistaResponder.setLayoutParams(new RelativeLayout.LayoutParams( 1, 1 ));

        btnAbrir.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                // Opening: the flag is set first, then the panel gets back its wrap_content size
                // at animation start so SlideInLeft has something visible to move.
                if (!aparece){
                    aparece = true;

                    // Mostramos el panel de mandar mensaje
                    YoYo.with(Techniques.SlideInLeft)
                        .duration(400)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                                RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                                int sitioCorrecto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                                tamano.setMargins( 0, sitioCorrecto, 0, 0 );
                                vistaTexto.setLayoutParams(tamano);

                                // Plays a 200 ms bounce on the button and swaps to the botonacox
                                // background only once the bounce ends.
                                YoYo.with(Techniques.RubberBand)
                                        .duration(200)
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                btnAbrir.setBackgroundResource(R.drawable.botonacox);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        })
                                        .playOn(chatHead.findViewById(R.id.btnAbrir));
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
                        }).playOn(chatHead.findViewById(R.id.horizontalScrollView));

                }else{
                    // Closing: meteLeer slides out the reply panel and clears its text, running
                    // alongside the message panel's own slide-out.
                    aparece = false;

                    meteLeer();
                    // Escondemos el panel de mandar mensaje
                    YoYo.with(Techniques.SlideOutLeft)
                            .duration(400)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    YoYo.with(Techniques.RubberBand)
                                            .duration(200)
                                            .withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    btnAbrir.setBackgroundResource(R.drawable.botonaco);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            })
                                            .playOn(chatHead.findViewById(R.id.btnAbrir));
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After the slide-out the panel is collapsed back to 1x1 and
                                    // the vistaGrande view's window layout is reset to the
                                    // top-left.
                                    View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                                    vistaTexto.setLayoutParams(new RelativeLayout.LayoutParams( 1, 1 ));

                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    // applyDimension of 0 dp is always 0 px, so y is just the
                                    // view's Y truncated to an int. Compare the 25 dp offset added
                                    // when the text field is tapped.
                                    params.y = (int) vistaResponder.getY() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                                    windowManager.updateViewLayout(vistaResponder, params);

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(chatHead.findViewById(R.id.horizontalScrollView));
                }
            }
        });

        // FLAG_NOT_FOCUSABLE keeps key input with the app behind the overlay and lets touches
        // outside the overlay reach the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the overlay so its window does not stay attached after the service ends.
        windowManager.removeView(chatHead);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Under START_STICKY the service can be restarted with a null intent, so null is checked
        // first. Only intents whose package is this app's package are handled; any other intent
        // just falls through to the return.
        if (intent!=null && intent.getPackage().equals("renrelio.whatsapp.semaphore")) {

            // The "accion" extra selects the branch: "delete", "show", or any other value to add a
            // contact head.
            String accion = intent.getStringExtra("accion");
            if (accion.equals("delete")) {
                Log.i("PESTAÑA","Eliminamos");
                // delete: hides and disables the open button, removes every head view and its
                // Cabeza, then closes the panel if it was open.
                final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                btnAbrir.setAlpha(0);
                btnAbrir.setEnabled(false);
                final LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);

                vistaCabezas.removeAllViews();
                arrayCabezas.clear();

                if (aparece){
                    aparece = false;

                    meteLeer();
                    // Escondemos el panel de mandar mensaje
                    YoYo.with(Techniques.SlideOutLeft)
                            .duration(400)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    YoYo.with(Techniques.RubberBand)
                                            .duration(200)
                                            .withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // The closing bounce ends after the button was
                                                    // already hidden above, so alpha and enabled are set
                                                    // again here to leave it invisible and untappable
                                                    // after the background swap.
                                                    btnAbrir.setBackgroundResource(R.drawable.botonaco);
                                                    btnAbrir.setAlpha(0);
                                                    btnAbrir.setEnabled(false);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            }).playOn(chatHead.findViewById(R.id.btnAbrir));
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    View vistaTexto = chatHead.findViewById(R.id.horizontalScrollView);
                                    View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                                    vistaTexto.setLayoutParams(new RelativeLayout.LayoutParams( 1, 1 ));

                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                    params.gravity = Gravity.TOP | Gravity.LEFT;
                                    params.y = (int) vistaResponder.getY() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                                    windowManager.updateViewLayout(vistaResponder, params);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(chatHead.findViewById(R.id.horizontalScrollView));
                }
            }else if (accion.equals("show")) {
                // show: only makes the open button visible and tappable again; existing heads are
                // left as they are.
                final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                btnAbrir.setAlpha(1);
                btnAbrir.setEnabled(true);
            }else {
                // Default action: re-shows the button, then adds a head for "nombre" unless a head
                // with that name already exists.
                final Button btnAbrir = (Button) chatHead.findViewById(R.id.btnAbrir);
                btnAbrir.setAlpha(1);
                btnAbrir.setEnabled(true);


                final String nombre = intent.getStringExtra("nombre");
                boolean encontrado = false;
                // Scans every head without stopping early; any equal name blocks a second head for
                // the same contact.
                for (int i = 0; i < arrayCabezas.size(); i++) {
                    if (arrayCabezas.get(i).getNombre().equals(nombre)) {
                        encontrado = true;
                    }
                }

                if (!encontrado) {
                    Cabeza nuevoCabeza = new Cabeza();
                    nuevoCabeza.setNombre(nombre);
                    arrayCabezas.add(nuevoCabeza);
                    // Each head is a vertical box holding the round image button and the name
                    // beneath it, spaced 5 dp from its left neighbour.
                    final LinearLayout cajaLayout = new LinearLayout(this);
                    cajaLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams layoutParamsCaja = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int lado = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    layoutParamsCaja.setMargins(lado, 0, 0, 0);
                    cajaLayout.setLayoutParams(layoutParamsCaja);
                    Button btnCabeza = new Button(this);
                    // The head is a 40 dp square, e.g. 120x120 px at density 3.0. The name label
                    // below uses the same width.
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                    btnCabeza.setWidth(width);
                    btnCabeza.setHeight(height);
                    // The "imagen" extra is Base64 text of an encoded image. It is decoded to
                    // bytes, then to a Bitmap, then rounded by GetCurveImage before it becomes the
                    // button background.
                    byte[] imageAsBytes = Base64.decode(intent.getStringExtra("imagen").getBytes(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), GetCurveImage(bitmap));
                    btnCabeza.setBackgroundDrawable(bitmapDrawable);
                    // The tag carries the contact name so the long-click handler can find the
                    // matching Cabeza.
                    btnCabeza.setTag(nombre);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                    layoutParams.setMargins(0, 0, 0, 2);
                    // Tap: opens the reply panel addressed to this contact.
                    btnCabeza.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Log.i("PULSADO", "->" + v.getTag());
                            sacaLeer(nombre);
                        }
                    });
                    // Long press: closes the reply panel, drops the matching Cabeza and removes
                    // this head's box from the row. Returning true consumes the event, so no click
                    // follows.
                    btnCabeza.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            Log.i("ELIMINAMOS A", "->" + v.getTag());
                            meteLeer();
                            for (Cabeza seleccionada : arrayCabezas) {
                                if (seleccionada.getNombre().equals(v.getTag())) {
                                    arrayCabezas.remove(seleccionada);
                                    // Names are unique, stop before the iterator notices the removal
                                    break;
                                }
                            }

                            LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);
                            vistaCabezas.removeView(cajaLayout);

                            return true;
                        }
                    });
                    cajaLayout.addView(btnCabeza, layoutParams);

                    // Hay que ponerle el nombre debajo en un textview
                    TextView txtNombre = new TextView(this);
                    txtNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    txtNombre.setTextColor(Color.parseColor("#eeeeee"));
                    txtNombre.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtNombre.setText(nombre);
                    txtNombre.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams layoutParamsTexto = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsTexto.setMargins(0, 1, 0, 0);


                    cajaLayout.addView(txtNombre, layoutParamsTexto);
                    LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);
                    // Index 0 puts the newest contact at the start of the row.
                    vistaCabezas.addView(cajaLayout, 0);
                }

                // The text-field and send listeners are set again on every add-head intent. Each
                // setOnClickListener replaces the previous listener, so only the latest pair is
                // active.
                final EditText textEnviar = (EditText) chatHead.findViewById(R.id.editText);
                textEnviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Log.i("PULSO", "EditText");
                        // These params leave out FLAG_NOT_FOCUSABLE so the overlay can take focus
                        // for typing, and they push vistaGrande 25 dp below its current Y.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                        View vistaResponder = chatHead.findViewById(R.id.vistaGrande);
                        Log.i("PARAMS_Ant", params.toString());

                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.y = (int) vistaResponder.getY() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                        Log.i("PARAMS_Des", params.toString());

                        textEnviar.setFocusable(true);
                        textEnviar.requestFocus();
                        windowManager.updateViewLayout(vistaResponder, params);

                        // toggleSoftInput flips the keyboard state, so it brings the keyboard up
                        // when it is hidden.
                        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            Log.i("Teclado", "Lo saca");
                        } else {
                            Log.i("Teclado", "No lo saca");
                        }



                    }
                });

                final Button btnEnviar = (Button) chatHead.findViewById(R.id.btnSend);
                btnEnviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Log.i("ENVIAR", "->" + v.getTag());


                        // The recipient and text are read before meteLeer runs. meteLeer clears
                        // the field only when its slide-out ends, so the text sent here is
                        // unaffected.
                        NLService.enviarRespuesta(nombreEnvio, textEnviar.getText().toString());

                        // MiTarea waits in the background, then reports the outcome through
                        // sacaOK.
                        new MiTarea().execute("");



                        meteLeer();

                    }
                });
            }// altas
        }// Intent

        return START_STICKY;
    }

    /**
     * Shows a status badge under the head row: 1 uses oksend, 2 uses kosend, and any other value
     * keeps the badge's current background. The badge slides in over 600 ms, slides out over 600
     * ms, and is then collapsed to 1x1 again.
     */
    public void sacaOK(int ok){
        final ImageView okSend = (ImageView) chatHead.findViewById(R.id.oksend);

        switch (ok) {
            case 1:
                okSend.setBackgroundResource(R.drawable.oksend);
                break;
            case 2:
                okSend.setBackgroundResource(R.drawable.kosend);

                break;
        }

        YoYo.with(Techniques.SlideInLeft)
            .duration(600)
            .withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                final ImageView okSend = (ImageView) chatHead.findViewById(R.id.oksend);


                LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);

                RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int sitioCorrecto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                // The top margin is the head row's height plus 30 dp, so the badge sits below the
                // heads. Its size is fixed at 50x30 dp.
                tamano.setMargins(0, vistaCabezas.getHeight() + sitioCorrecto, 0, 0);
                int alto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                int ancho = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                tamano.width = ancho;
                tamano.height = alto;
                okSend.setLayoutParams(tamano );
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(600)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                final ImageView okSend = (ImageView) chatHead.findViewById(R.id.oksend );
                                okSend.setLayoutParams(new RelativeLayout.LayoutParams( 1, 1 ));
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(chatHead.findViewById(R.id.oksend));
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(chatHead.findViewById(R.id.oksend));
    }

    /**
     * Slides in the reply panel for one contact. The hint and nombreEnvio are set at animation
     * start, so a following send goes to this contact.
     */
    public void sacaLeer(final String nombre) {
        YoYo.with(Techniques.SlideInLeft)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                EditText textEnviar = (EditText) chatHead.findViewById(R.id.editText);
                textEnviar.setHint("Send to " + nombre);
                nombreEnvio = nombre;

                View vistaResponder = chatHead.findViewById(R.id.vistaResponder);

                LinearLayout vistaCabezas = (LinearLayout) chatHead.findViewById(R.id.vistaGrandeMensaje);

                RelativeLayout.LayoutParams tamano = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int sitioCorrecto = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                tamano.setMargins(0, vistaCabezas.getHeight() + sitioCorrecto, 0, 0);
                // The width is at least 600 px: a 400 px head row gives 600, and an 800 px row
                // gives 800. The top margin places the panel below the head row, as with the
                // badge.
                if (vistaCabezas.getWidth() < 600){
                    tamano.width = 600;
                }else{
                    tamano.width = vistaCabezas.getWidth();
                }

                Log.i("Tamaño","" + tamano.width);
                vistaResponder.setLayoutParams(tamano);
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
        }).playOn(chatHead.findViewById(R.id.vistaResponder));

    }

    /**
     * Slides the reply panel out over 400 ms. Only at the end is it collapsed to 1x1 and its text
     * cleared, so text read earlier in the same handler is unaffected.
     */
    public void meteLeer() {
        YoYo.with(Techniques.SlideOutLeft)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        View vistaResponder = chatHead.findViewById(R.id.vistaResponder);
                        vistaResponder.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                        EditText textEnviar = (EditText) chatHead.findViewById(R.id.editText);
                        textEnviar.setText("");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(chatHead.findViewById(R.id.vistaResponder));

    }

    /**
     * Opens the reply panel with an empty recipient name, which also sets nombreEnvio to the empty
     * string.
     */
    public void sacaMensaje(final View v) {
        Log.i("PULSADO", "->" + v.getTag());
        sacaLeer("");
    }

    /**
     * Reads the "PANEL" string from the private "mypre" preferences, giving an empty string when
     * the key was never stored.
     */
    public String recuperaPanel() {
        String texto = "";
        SharedPreferences preferencias = getSharedPreferences("mypre", Context.MODE_PRIVATE);
        texto = preferencias.getString("PANEL", "");
        return (texto);
    }

    /**
     * Waits off the main thread, then, on the main thread, chooses the badge from
     * NLService.enviado.
     */
    private class MiTarea extends AsyncTask<String, Float, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params)
         {

            try {
                // A 1200 ms pause before onPostExecute reads the flag.
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
             try {
                Log.i("EJECUTA","LLEGA AQUI");
             } catch (Throwable t) {
                 t.printStackTrace();
             }


         return 0;
        }

        @Override
        protected void onProgressUpdate(Float... valores)
        {

        }


        @Override
        protected void onPostExecute(Integer resultado)
        {

            // true shows the success badge through sacaOK(1); false shows the failure badge
            // through sacaOK(2).
            if (NLService.enviado){
                Log.i("EJECUTA","BIEN ENVIADO ");
                sacaOK(1);
            }else{
                sacaOK(2);
                Log.i("EJECUTA","MAL ENVIADO ");
            }


        }


    }


    /**
     * Same as recuperaPanel, but for the "QAccess" key.
     */
    public String recuperaQAccess() {
        String texto = "";
        SharedPreferences preferencias = getSharedPreferences("mypre", Context.MODE_PRIVATE);
        texto = preferencias.getString("QAccess", "");
        return (texto);
    }

    /**
     * Rounds the corners with GetCurveImageOld, clips the result to a circle on a canvas 8 px
     * larger in each direction, and outlines it. For a 100x80 input the canvas is 108x88 and the
     * radius is min(40, 50) = 40. The circle is centred at (56, 46), and the image is drawn at (6,
     * 6), so its centre lands on the circle's centre.
     */
    public static Bitmap GetCurveImage(Bitmap bitmap) {
        Bitmap bitmap2 = GetCurveImageOld(bitmap);

        int w = bitmap2.getWidth();
        int h = bitmap2.getHeight();

        Bitmap letterbox = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        // initialize stuff
        int radius = Math.min(h / 2, w / 2);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(letterbox);
        // Clearing to fully transparent matters: SRC_IN keeps image pixels only where the
        // destination already has alpha, which means only inside the filled circle.
        c.drawARGB(0, 0, 0, 0);

        // paint a circle
        p.setStyle(Paint.Style.FILL);
        c.drawCircle((w / 2 + 6), (h / 2 + 6), radius, p);

        // draw the source image INTO the destination,
        // honoring transparency by using SRC_IN
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap2, 6, 6, p);

        // draw a circle as outline
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#0f84a6"));
        p.setStrokeWidth(3);
        // A 3 px stroke in #0f84a6 on the same circle borders the clipped image.
        c.drawCircle((w / 2 + 6), (h / 2 + 6), radius, p);

        return letterbox;
    }

    /**
     * Clips a bitmap to a rectangle with 30 px rounded corners, measured in pixels whatever the
     * bitmap's size or the screen density.
     */
    public static Bitmap GetCurveImageOld(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);
        float roundPx = 30;
        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xferPaint.setColor(Color.RED);
        // Draw the rounded mask
        canvas.drawRoundRect(new RectF(0, 0, w, h), roundPx, roundPx, xferPaint);
        // Mask the bitmap
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // draw the bitmap, then apply the rounded mask over it
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawBitmap(bitmap, 0, 0, null);
        // DST_IN keeps the already drawn bitmap only where the mask from rounder is opaque, which
        // cuts away the corners. The mask's red colour never shows; only its alpha is used.
        resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);
        return resultBitmap;
    }
}
