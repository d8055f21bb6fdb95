/*
 * Reads posted and removed status bar notifications, and for those from the com.whatsapp package
 * works out the sender, group, text and avatar. It stores the avatar in the aliasImagenes table
 * and the message in the mensajesRecibidos table through DatabaseHelper, then starts
 * ChatHeadService with the result. Reply-capable wearable actions are cached per sender in the
 * static notificationsArray, so the static enviarRespuesta can later fill in the remote input and
 * fire the reply PendingIntent. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy cancels the last or all notifications, using the snapshot that
 * updateCurrentNotifications refreshes on each callback. Settings are strings in the "mypre"
 * shared preferences.
 */
package renrelio.whatsapp.semaphore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The static fields carry state between the listener callbacks and the static reply entry point,
 * so every instance in the process shares them.
 */
@SuppressLint("NewApi")
public class NLService extends NotificationListenerService {

	private String TAG = this.getClass().getSimpleName();
	private static final boolean D = true;
	/**
	 * Set to the application context in onCreate and used by the static enviarRespuesta to send
	 * the reply intent, so the service must be created before a reply is sent.
	 */
	static Context context;
	/**
	 * Set to "whatsapp" for each matching notification and written as the tipo column of both
	 * tables and the chat head intent.
	 */
	String tipo;
	private NLServiceReceiver nlservicereciver;
	private GoogleApiClient mGoogleApiClient;

	private Node mWearableNode = null;

	/**
	 * Sender name for the notification being processed. It starts as the trimmed title and is
	 * replaced by the text before the first colon when the title is the literal "WhatsApp".
	 */
	static String usuarioLanza = "";
	/**
	 * Base64 WEBP of the sender's avatar, passed to ChatHeadService as the imagen extra.
	 */
	static String usuarioImagen = "";

	/**
	 * Action matched by NLServiceReceiver; the command extra selects cancel_last or cancel_all.
	 */
	public final static String ACTION_NLS_CONTROL = "renrelio.whatsapp.reply.NLSCONTROL";
	public static StatusBarNotification mPostedNotification, mRemovedNotification;
	/**
	 * One NotificationWear per sender key; the packageName field holds a sender name, not an app
	 * package. A new notification for an existing key replaces that entry in place, otherwise it
	 * is appended, and enviarRespuesta scans this list to find the reply action.
	 */
	public static ArrayList<NotificationWear> notificationsArray = new ArrayList<NotificationWear>();

	/**
	 * Outcome of the last enviarRespuesta call. Each call first resets these to false and "KONo
	 * Reply...", and they change to true and "OKReply..." after a reply intent is sent.
	 */
	static boolean enviado = false;
	static String mensajeEnvio = "";

	/**
	 * texto is the text stored in the database, with line markers and the summary; frase is the
	 * text shown in the chat head.
	 */
	String texto = "";
	String frase = "";

	/**
	 * Absolute path of the newest matching image file. It is sent in place of the text when the
	 * message is taken as an image.
	 */
	String imagenRuta = "";

	/**
	 * Current local time as yyyy-MM-dd HH:mm:ss, in the device's default time zone.
	 */
	public String getTime() {
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return mDateFormat.format(new java.util.Date());
	}

	private boolean[] thumbnailsselection;
	private int[] ids;
	private String[] arrPath;
	private int count;
	/**
	 * Last removed notification, set in onNotificationRemoved.
	 */
	private StatusBarNotification sbn;

	/**
	 * Used as a one-slot holder: index 0 keeps the latest getActiveNotifications snapshot, and
	 * mCurrentNotificationsCounts keeps its length.
	 */
	public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();

	public static int mCurrentNotificationsCounts = 0;

	/**
	 * Returns null until the first snapshot has been stored, so callers must check for it.
	 */
	public static StatusBarNotification[] getCurrentNotifications() {
		if (mCurrentNotifications.size() == 0) {
			Log.i("ATENCION", "mCurrentNotifications size is ZERO!!");
			return null;
		}
		return mCurrentNotifications.get(0);
	}

	/**
	 * Captures the application context for the static reply path and registers the control
	 * receiver for two actions. The receiver acts on ACTION_NLS_CONTROL alone.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		nlservicereciver = new NLServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("renrelio.whatsapp.reply.NOTIFICATION_LISTENER_SERVICE_EXAMPLE");
		filter.addAction("renrelio.whatsapp.reply.NLSCONTROL");

		registerReceiver(nlservicereciver, filter);

	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Must match the registerReceiver call in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		super.onDestroy();
		unregisterReceiver(nlservicereciver);
	}

	/**
	 * Encodes into a ByteBuffer and copies just the remaining bytes, so the array length is the
	 * encoded byte count rather than the buffer capacity; "é" gives 2 bytes.
	 */
	private static byte[] encodeUtf8(CharSequence s) {
		Charset UTF8 = Charset.forName("UTF-8");
		ByteBuffer bb = UTF8.encode(CharBuffer.wrap(s));
		byte[] result = new byte[bb.remaining()];
		bb.get(result);
		return result;
	}

	/**
	 * Counts code points first to size the array, then advances i by charCount so a surrogate pair
	 * becomes one entry. A string of "a" plus one character outside the Basic Multilingual Plane
	 * has 3 chars and yields 2 ints.
	 */
	public static int[] toCodePointArray(String str) {
		char[] ach = str.toCharArray();
		int len = ach.length;
		int[] acp = new int[Character.codePointCount(ach, 0, len)];
		int j = 0;
		for (int i = 0; i < len;) {
			int cp = Character.codePointAt(ach, i);
			acp[j++] = cp;
			i += Character.charCount(cp);
		}
		return acp;
	}

	/**
	 * Decodes the bytes as UTF-8 and returns the lowercase hex of the first code point; the bytes
	 * of "A" give "41". An empty array makes codePointAt throw, which is caught, so the result is
	 * null.
	 */
	public static String convert(byte[] s) {
		String emoji = null;
		try {
			emoji = new String(s, Charset.forName("UTF-8"));

			int[] result = toCodePointArray(emoji);

			for (int i = 0; i < result.length; i++) {
				Integer.toHexString(result[i]);
			}

			int  codePoint = emoji.codePointAt(0);
			emoji = Integer.toHexString(codePoint);

		} catch (Exception e) {
			e.printStackTrace();
			emoji = null;
		}
		return emoji;
	}

	/**
	 * Inner class so it can call the service's cancelNotification and cancelAllNotifications
	 * directly.
	 */
	class NLServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i("LLAMA","LLEGA");


			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(ACTION_NLS_CONTROL)) {
					String command = intent.getStringExtra("command");
					if (TextUtils.equals(command, "cancel_last")) {
						// cancel_last takes the final entry of the latest snapshot, in the order
						// getActiveNotifications returned them; with 3 active it cancels index 2,
						// and with a count of 0 nothing is cancelled.
						if (mCurrentNotifications != null && mCurrentNotificationsCounts >= 1) {
							StatusBarNotification sbnn = getCurrentNotifications()[mCurrentNotificationsCounts - 1];
							cancelNotification(sbnn.getKey());
						}
					} else if (TextUtils.equals(command, "cancel_all")) {
						cancelAllNotifications();
					}
				}
			}
		}
	}

	/**
	 * Cancels by package, tag and id instead of by key.
	 */
	private void clearNotificationExample(StatusBarNotification sbn) {
		cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
	}


	/**
	 * Slot 0 is created before set because ArrayList.set on an empty list throws. Any exception is
	 * logged and swallowed so that a failed refresh does not end the calling callback.
	 */
	private void updateCurrentNotifications() {
		try {
			StatusBarNotification[] activeNos = getActiveNotifications();
			if (mCurrentNotifications.size() == 0) {
				mCurrentNotifications.add(null);
			}
			mCurrentNotifications.set(0, activeNos);
			mCurrentNotificationsCounts = activeNos.length;
		} catch (Exception e) {
			Log.i("Atencion_1", "Should not be here!!");
			e.printStackTrace();
		}
	}

	/**
	 * The caller parses the result with Integer.parseInt, so the stored value must be a decimal
	 * integer.
	 */
	public String recuperaCombinacion() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		// Unsaved, it reads as the value MainActivity saves on its first start.
		String resultado = pref.getString("COMBINACION_1", "1155");
		return resultado;
	}

	/**
	 * Finds the cached NotificationWear whose key equals the trimmed user name, and the last match
	 * wins. For each of its wearable actions that has remote inputs, it puts the message under
	 * every input's result key, packs the results into a fresh intent and sends the action's
	 * PendingIntent. The outcome is reported through enviado and mensajeEnvio; with no match they
	 * keep the failure values set at the start.
	 */
	public static void enviarRespuesta(String usuario, String mensaje) {

		Log.i("LLAMO", "CASTAÑA");
		Log.i("USUARIO", usuario);
		// Failure is the default, so a missing sender or action leaves these values unchanged.
		mensajeEnvio = "KONo Reply...";
		enviado = false;
		NotificationWear notificationWear = null;

		for (NotificationWear notificacion : notificationsArray) {

			Log.i("YA TENGO ESTO", notificacion.packageName);

			if (notificacion.packageName.equals(usuario.trim())) {
				notificationWear = notificacion;
			}
		}

		if (notificationWear != null) {
			WearableExtender wearableExtender = notificationWear.wearableExtender;

			Log.i("TAMAÑO", wearableExtender.getActions().size() + "");

			if (wearableExtender.getActions().size() > 0) {

				for (Action action : wearableExtender.getActions()) {

					Log.i("ACCION RECIBIDA", action.title.toString().toLowerCase());
					Log.i("ACCION RECIBIDA2", action.title.toString().toLowerCase());

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Only the reply action, the one that takes text, is fired.
					if (action != null && action.getRemoteInputs() != null) {
						for (RemoteInput remoteIn : action.getRemoteInputs()) {
							Log.i("", "RemoteInput: " + remoteIn.getLabel());
							// Every remote input of the action gets the same message, and accion
							// records the action being answered.
							bundle.putCharSequence(remoteIn.getResultKey(), mensaje);
							notificationWear.accion = action;
						}

						// Packs the bundle into the intent as remote input results, which the
						// receiving app reads as the typed reply.
						RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, bundle);

						try {
							// Throws CanceledException when the PendingIntent has been cancelled,
							// which resets the outcome to failure.
							action.actionIntent.send(context, 0, intent);

							enviado = true;
							mensajeEnvio = "OKReply...";
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();

							mensajeEnvio = "KONo Reply...";
							enviado = false;
						}
					}

				}

			}

		}

	}

	/**
	 * Refreshes the snapshot, then handles com.whatsapp notifications on one of two paths chosen
	 * by tickerText. With no ticker, the title gives the sender key and the wearable actions are
	 * cached for replies. With a ticker, it works out sender, group and text, records the avatar,
	 * stores the message or attaches an image path to the last stored row, and starts
	 * ChatHeadService when the combination setting is a multiple of 3.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		// Refreshed first, so that a following cancel_last sees this notification.
		updateCurrentNotifications();
		Notification mNotification = null;

		boolean grupo = false;

		Bundle extras;

		mNotification = sbn.getNotification();
		extras = mNotification.extras;

		System.out.println(extras.toString());
		System.out.println(sbn.toString());

		System.out.println(extras.getString("android.title"));

		String combinacion = recuperaCombinacion();
		// Parsed for every posted notification, before the package check.
		int intCombinacion = Integer.parseInt(combinacion);

		if (sbn.getPackageName().equals("com.whatsapp")) {

			Log.i(TAG, "**********  onNotificationPosted");
			tipo = "whatsapp";

			String notificationTitle = extras.getString("android.title");
			String descripcion = mNotification.toString();
			String contentExtras = mNotification.extras.toString();

			texto = "";

			int smallIconWhatsApp = extras.getInt("android.icon");
			CharSequence[] cs = extras.getCharSequenceArray("android.textLines");
			String nombreUsuario = "";
			String nombreGrupo = "";
			CharSequence resumen = sbn.getNotification().extras.getCharSequence("android.summaryText");

			if (sbn.getNotification().tickerText == null) {
				String identificador = "";
				// The part before the first "@" goes to nombreGrupo and the second part becomes
				// the key. Title "A @ B" gives key "B", "A@B@C" also gives "B", and "A@" splits to
				// just ["A"] because trailing empty strings are dropped, giving key "A".
				if (extras.getString("android.title").contains("@")) {

					String[] partesNombre = extras.getString("android.title").split("@");

					if (partesNombre.length > 1) {
						nombreGrupo = partesNombre[0].trim();
						nombreUsuario = partesNombre[1].trim();
						identificador = partesNombre[1].trim();
					} else {
						nombreUsuario = partesNombre[0].trim();
						identificador = partesNombre[0].trim();
					}
				} else {
					nombreUsuario = extras.getString("android.title").trim();
					identificador = extras.getString("android.title").trim();
				}
				NotificationWear notificationWear = new NotificationWear();

				Notification n = sbn.getNotification();
				// The extender reads the wearable actions carried in the notification, which is
				// where the reply action with its remote inputs is found.
				WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);
				notificationWear.wearableExtender = wearableExtender;
				notificationWear.packageName = identificador;

				// Only notifications with at least one wearable action are cached; the rest are
				// logged and dropped.
				if (wearableExtender.getActions().size() > 0) {

					for (Action action1 : wearableExtender.getActions()) {

						System.out.println("ENTRA POR AQUi");
					}

					boolean existe = false;

					Log.i("BUSCO", identificador);

					int indice = 0;

					// For-each has no index, so indice tracks the position. ArrayList.set leaves
					// the list's structure unchanged, so replacing during iteration does not throw
					// ConcurrentModificationException.
					for (NotificationWear notificacion : notificationsArray) {

						Log.i("ARRAY", notificacion.packageName);

						if (notificacion.packageName.equals(identificador)) {
							existe = true;
							Log.i("EXISTE", "SI_actualizo1");
							notificationsArray.set(indice, notificationWear);
						}

						indice++;
					}

					if (!existe) {
						Log.i("EXISTE", "NO y Meto");
						notificationsArray.add(notificationWear);
					}

					Log.i("YA HE GRABADO", "Me voy sin dejar rastro...");

				} else {

					Log.i("OJO", "Notificación sin acción");
				}

			} else {
				Log.i("ENTRA CON LA RESPUESTA", "HUELE A PROBLEMAS");

				// An "@" in the ticker marks a group message, which selects the group default
				// avatar and the user@group text split below.
				if (sbn.getNotification().tickerText.toString().contains("@")) {
					grupo = true;
				} else {
					System.out.println(sbn.getNotification().tickerText.toString());
				}

				Bitmap cara = sbn.getNotification().largeIcon;
				Bitmap parcelable = (Bitmap) extras.getParcelable("android.picture");

				// Avatars are rounded when the "icono" preference is "SI"; an unset preference
				// reads as "" and skips rounding.
				if (recuperaIcono().equals("SI") && cara != null) {

					cara = GetCurveImage(cara);
				}

				if (cara != null) {
					nombreUsuario = extras.getString("android.title");
				}
				usuarioLanza = notificationTitle.trim();

				System.out.println("EXTRAS->" + extras.toString());

				if (cs != null) {
					if (cs.length > 0) {
						// When chat2 is anything but "NO", both limits point at the newest line,
						// so lines [x, y] give "-y\n" and the summary is then appended to texto
						// after frase is taken. With "NO", the summary comes first and all lines
						// run newest to oldest with a blank line after each, giving "[
						// s...]-y\n\n-x\n\n" for both texto and frase.
						int limiteSup = cs.length - 1;
						int limiteInf = cs.length - 1;

						texto = "";

						if (recuperaChat().equals("NO")) {
							System.out.println("Sacamos el último mensaje");
							texto = "[ " + extras.getString("android.summaryText") + "...]";
							limiteSup = cs.length - 1;
							limiteInf = 0;

						}

						for (int i = limiteSup; i >= limiteInf; i--) {
							System.out.println("Empezamos la palabra: " + cs[i]);
							texto = texto + "-" + cs[i] + "\n";

							if (recuperaChat().equals("NO")) {
								texto = texto + "\n";
							}
						}

						frase = texto;
						if (!recuperaChat().equals("NO")) {
							texto = texto + "[ " + extras.getString("android.summaryText") + "...]";

						}

					} else {
						// An empty textLines array falls back to android.text, or "Vacío" when
						// that extra is missing. Text "Ana@Team: hi" in a group sets nombreUsuario
						// "Ana" and nombreGrupo "Team"; outside a group the sender is "Ana@Team".
						texto = extras.getCharSequence("android.text", "Vacío") + "";

						frase = texto;

						String[] partesTexto = texto.split(":");

						if (partesTexto.length > 1) {
							if (grupo) {
								String[] partesNombre = partesTexto[0].split("@");

								if (partesNombre.length > 1) {
									nombreUsuario = partesNombre[0];
									nombreGrupo = partesNombre[1];
								} else {
									nombreUsuario = partesNombre[0];
								}
							} else {
								nombreUsuario = partesTexto[0];
							}
						}
					}
				} else {
					// Same fallback and parsing as above when the notification has no textLines
					// extra.
					texto = extras.getCharSequence("android.text", "Vacío") + "";

					frase = texto;

					String[] partesTexto = texto.split(":");

					if (partesTexto.length > 1) {
						if (grupo) {
							String[] partesNombre = partesTexto[0].split("@");

							if (partesNombre.length > 1) {
								nombreUsuario = partesNombre[0];
								nombreGrupo = partesNombre[1];
							} else {
								nombreUsuario = partesNombre[0];
							}
						} else {
							nombreUsuario = partesTexto[0];
						}
					}
				}

				nombreUsuario = nombreUsuario.trim();
				nombreGrupo = nombreGrupo.trim();
				System.out.println("-" + nombreUsuario);
				System.out.println("--" + nombreGrupo);

				// A failed create is raised as an Error and a failed open rethrows the
				// SQLException, so either aborts the callback before anything is stored.
				DatabaseHelper myDbHelper = new DatabaseHelper(this);

				try {

					myDbHelper.createDataBase();

				} catch (IOException ioe) {

					throw new Error("Unable to create database");

				}

				try {

					myDbHelper.openDataBase();

				} catch (SQLException sqle) {

					throw sqle;

				}

				// A title of "WhatsApp" means the sender is inside the text. The split uses limit
				// 2, so colons in the message stay; "-Ana@Team: hi" gives usuarioLanza "Ana@Team"
				// and frase "hi", and the "@" split then makes usuarioLanza "Team" and frase
				// "Ana:hi".
				if (usuarioLanza.equals("WhatsApp")) {
					frase = frase.startsWith("-") ? frase.substring(1) : frase;

					if (frase.contains(":")) {
						String[] partes = frase.split(":", 2);

						usuarioLanza = partes[0];
						frase = partes[1].trim();

						if (usuarioLanza.contains("@")) {
							partes = usuarioLanza.split("@");
							usuarioLanza = partes[1].trim();

							frase = partes[0] + ":" + frase;
						}
					}
				}

				SQLiteDatabase db_imagen = myDbHelper.getReadableDatabase();

				boolean existe = false;

				// Single quotes are doubled so a name with an apostrophe stays one SQL string
				// literal; O'Neil becomes 'O''Neil'.
				String clausula = "usuario='" + usuarioLanza.trim().replace("'", "''") + "'";

				String[] campos_imagen = { "_id", "usuario", "imagen", "tipo" };

				Cursor cursor_imagen = null;

				String strImagenAlias = "";

				cursor_imagen = db_imagen.query("aliasImagenes", campos_imagen, clausula, null, null, null, null);

				// Nos aseguramos de que existe al menos un registro
				if (cursor_imagen.moveToFirst()) {

					do {
						Log.i("OJO", "ESTO YA EXISTE, no hace falta grabarlo");

						existe = true;

						strImagenAlias = cursor_imagen.getString(2);

						usuarioImagen = strImagenAlias;

					} while (cursor_imagen.moveToNext());
				}

				db_imagen.close();
				cursor_imagen.close();

				db_imagen = myDbHelper.getReadableDatabase();

				// With no avatar, a new sender gets the group or user default image, and an
				// existing row is rewritten with its stored image.
				if (cara == null) {
					if (!existe) {

						System.out.println("Entramos aqui");

						Bitmap bm;

						if (grupo) {
							bm = BitmapFactory.decodeResource(getResources(), R.mipmap.widget_default_grouppic_bg);
						} else {
							bm = BitmapFactory.decodeResource(getResources(), R.mipmap.usuarionew);
						}

						usuarioImagen = BitMapToString(bm);

						ContentValues values = new ContentValues();
						values.put("usuario", notificationTitle.trim());
						values.put("imagen", BitMapToString(bm));
						values.put("tipo", tipo);

						db_imagen = myDbHelper.getWritableDatabase();

						long rowId = db_imagen.insert("aliasImagenes", null, values);

						db_imagen.close();

					} else {
						System.out.println("Actualizamos");

						ContentValues values = new ContentValues();
						values.put("usuario", notificationTitle.trim());
						values.put("imagen", strImagenAlias);
						values.put("tipo", tipo);

						db_imagen = myDbHelper.getWritableDatabase();

						db_imagen.update("aliasImagenes", values, "usuario=? and tipo=?", new String[] {
								notificationTitle, tipo });

						db_imagen.close();

					}
				} else {

					// The shorter side is scaled to 100 and the longer side keeps the aspect
					// ratio. For 400×200, proporcion is 2, scaleX is 0.25 × 2 = 0.5 and scaleY is
					// 0.5, giving 200×100.
					int ancho = cara.getWidth();
					int alto = cara.getHeight();

					int newWidth = 100;
					int newHeight = 100;
					float scaleXC = (float) newWidth / ancho;
					float scaleYC = (float) newHeight / alto;

					float scaleX = 0;
					float scaleY = 0;
					float proporcion = 0;

					// Escala manteniendo la proporción del lado mayor
					if (ancho > alto) {
						proporcion = (float) ancho / alto;
						scaleX = ((float) newWidth / ancho) * proporcion;
						scaleY = (float) newHeight / alto;
					} else {
						proporcion = (float) alto / ancho;
						scaleX = (float) newWidth / ancho;
						scaleY = ((float) newHeight / alto) * proporcion;
					}

					Matrix matrix = new Matrix();
					matrix.postScale(scaleX, scaleY);
					// Passing false disables filtering, so scaling uses nearest-neighbour
					// sampling.
					Bitmap resizedBitmap = Bitmap.createBitmap(cara, 0, 0, ancho, alto, matrix, false);

					if (!existe) {
						System.out.println("Insertamos 2");

						ContentValues values = new ContentValues();
						values.put("usuario", notificationTitle.trim());
						values.put("imagen", BitMapToString(resizedBitmap));
						values.put("tipo", tipo);

						db_imagen = myDbHelper.getWritableDatabase();

						long rowId = db_imagen.insert("aliasImagenes", null, values);

						db_imagen.close();

					} else {

						System.out.println("Actualizamos 2 ");
						ContentValues values = new ContentValues();
						values.put("usuario", notificationTitle.trim());
						values.put("imagen", BitMapToString(resizedBitmap));
						values.put("tipo", tipo);

						db_imagen = myDbHelper.getWritableDatabase();

						db_imagen.update("aliasImagenes", values, "usuario=? and tipo=?", new String[] {
								notificationTitle.trim(), tipo });

						db_imagen.close();

					}

				}

				// Set up the projection
				String[] projection = { "_id", "resumen", "texto" };

				Mensaje m = new Mensaje();
				System.out.println("Vamos a meter en la base de datos");
				db_imagen = myDbHelper.getReadableDatabase();

				boolean isImagen = false;
				String idMensajeImagen = "0";

				// Orders by _id descending with limit "1", so only the newest stored message is
				// compared.
				cursor_imagen = db_imagen.query("mensajesRecibidos", projection, null, null, null, null, "_id DESC", "1");

				// Nos aseguramos de que existe al menos un registro
				if (cursor_imagen.moveToFirst()) {

					do {

						idMensajeImagen = cursor_imagen.getString(0);

						String resumenAnterior = cursor_imagen.getString(1);

						System.out.println("El último mensaje de texto es " + cursor_imagen.getString(2)
								+ "\nEl mensaje que queremos introducir es " + texto);

						System.out.println("Resumen anterior 2: " + resumenAnterior);

						// The new notification is taken as an image when the newest row has the
						// same summary and the same text, or when the new text equals the summary.
						// A repeat of the same summary and text therefore marks that row instead
						// of inserting a duplicate.
						if (resumenAnterior != null) {
							if ((resumenAnterior.equals(extras.getString("android.summaryText")) && cursor_imagen
									.getString(2).equals(texto))
									|| (texto.equals(extras.getString("android.summaryText")))) {

								isImagen = true;
							}
						}

					} while (cursor_imagen.moveToNext());
				}

				db_imagen.close();
				cursor_imagen.close();
				myDbHelper.close();

				// The newest row is updated by its _id: isImg becomes "SI", fecha becomes now, and
				// nombreImagen is added if a fresh file is found.
				if (isImagen) {
					System.out.println("Es una imagen");
					ContentValues values = new ContentValues();

					values.put("isImg", "SI");
					values.put("fecha", System.currentTimeMillis());

					clausula = "_id=\"" + idMensajeImagen + "\"";

					// Imágenes de WhatsApp de hoy, de hace menos de 10 segundos y aún no registradas
					FileFilter filtro = new FileFilter() {
						// Get a new Date object.
						Date date = new Date(System.currentTimeMillis());
						// Computed once when the filter is created, so every file is compared with
						// the same yyyyMMdd string.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

						String dateString = formatter.format(date);

						public boolean accept(File file) {
							if (file.getName().startsWith("IMG-" + dateString + "-WA")) {

								// Integer division on milliseconds: a file 9,999 ms old gives 9
								// and passes, while one 10,000 ms old gives 10 and is rejected.
								long diff = System.currentTimeMillis() - file.lastModified();

								if ((diff / 1000) < 10) {

									// Each candidate file opens its own helper to check whether
									// its path is already stored as nombreImagen, so the same
									// image is not attached to two messages.
									DatabaseHelper myDbHelper = new DatabaseHelper(NLService.this);

									try {

										myDbHelper.createDataBase();

									} catch (IOException ioe) {

										throw new Error("Unable to create database");

									}

									try {

										myDbHelper.openDataBase();

									} catch (SQLException sqle) {

										throw sqle;

									}

									// Consultar si no está repetido
									String clausula = "nombreImagen=?";

									SQLiteDatabase db_imagen = myDbHelper.getReadableDatabase();

									Cursor cursor_imagen = null;

									String[] campos_imagen = { "_id", "resumen" };

									cursor_imagen = db_imagen.query("mensajesRecibidos", campos_imagen, clausula,
											new String[] { file.getAbsolutePath() }, null, null, null);

									// Nos aseguramos de que existe al menos un registro
									if (cursor_imagen.moveToFirst()) {

										db_imagen.close();
										cursor_imagen.close();
										myDbHelper.close();
										return false;

									} else {

										db_imagen.close();
										cursor_imagen.close();
										myDbHelper.close();

										return true;
									}
								} else
									return false;
							} else
								return false;

						}
					};

					// The images folder is resolved under the external storage root.
					String sdcard = Environment.getExternalStorageDirectory().toString();

					File imagenRecibida = new File(sdcard, "WhatsApp/Media/WhatsApp Images/");

					// listFiles returns null when the folder is missing or cannot be read, and
					// that case is handled below.
					File[] imagenes = imagenRecibida.listFiles(filtro);

					// With no fresh image file the message is shown as text. Otherwise the newest
					// file is the last by name, as WhatsApp numbers them in order.
					if (imagenes == null || imagenes.length == 0) {
						isImagen = false;
					} else {
						// Sorted by path name, so the last element is the highest name.
						Arrays.sort(imagenes);
						int contadorFicheros = imagenes.length;
						System.out.println("Número de ficheros que cumplen " + contadorFicheros);

						values.put("nombreImagen", imagenes[contadorFicheros - 1].getAbsolutePath());
						imagenRuta = imagenes[contadorFicheros - 1].getAbsolutePath();

						db_imagen = myDbHelper.getWritableDatabase();

						db_imagen.update("mensajesRecibidos", values, clausula, null);

						db_imagen.close();
					}
				} else {

					// Text path: a new row is inserted with the sender, text and summary.
					usuarioLanza = notificationTitle.trim();

					if (notificationTitle.trim().equals("WhatsApp")) {
						frase = texto.startsWith("-") ? texto.substring(1) : texto;

						if (frase.contains(":")) {
							String[] partes = frase.split(":", 2);

							usuarioLanza = partes[0];
							frase = partes[1].trim();

							if (usuarioLanza.contains("@")) {
								partes = usuarioLanza.split("@");
								usuarioLanza = partes[1].trim();

								frase = partes[0] + ":" + frase;
							}
						}

					}

					ContentValues values = new ContentValues();
					values.put("usuario", usuarioLanza.trim());
					// Both usuario and grupo receive the sender name.
					values.put("grupo", usuarioLanza.trim());
					values.put("texto", texto);
					// The summary is stored so that the next notification's image check can
					// compare against it.
					values.put("resumen", extras.getString("android.summaryText"));

					// Obtener la fecha actual
					long time = System.currentTimeMillis();

					// fecha holds epoch milliseconds, and fecha_format holds the same instant as
					// an eight-digit yyyyMMdd string in the default time zone.
					values.put("fecha", time);
					values.put("isImg", "NO");
					values.put("nombreImagen", "NO");
					values.put("tipo", tipo);

					// Le insertamos el string de fecha directamente
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

					// Get a new Date object.
					Date date = new Date(time);

					// Format the date to a string value
					String dateString = formatter.format(date);

					values.put("fecha_format", dateString);

					db_imagen = myDbHelper.getWritableDatabase();

					long rowId = db_imagen.insert("mensajesRecibidos", null, values);

					db_imagen.close();

				}

				myDbHelper.close();

				// Repeats the first-colon split. It acts only while usuarioLanza is still the
				// literal title, and a frase with no colon is left as it is.
				if (usuarioLanza.equals("WhatsApp")) {
					frase = frase.startsWith("-") ? frase.substring(1) : frase;

					if (frase.contains(":")) {

						String[] partes = frase.split(":", 2);

						usuarioLanza = partes[0];
						frase = partes[1].trim();

						if (usuarioLanza.contains("@")) {
							partes = usuarioLanza.split("@");
							usuarioLanza = partes[1].trim();

							frase = partes[0] + ":" + frase;
						}

					}

				}

				// A fresh helper reads back the avatar stored under the final sender name.
				DatabaseHelper myDbHelperRead = new DatabaseHelper(this);

				try {

					myDbHelperRead.createDataBase();

				} catch (IOException ioe) {

					throw new Error("Unable to create database");

				}

				try {

					myDbHelperRead.openDataBase();

				} catch (SQLException sqle) {

					throw sqle;

				}

				// ***************Imagen

				db_imagen = myDbHelperRead.getReadableDatabase();

				// Quotes are doubled here as well; the name may differ from the one used earlier
				// because of the split above.
				String clausula_imagen = "usuario='" + usuarioLanza.trim().replace("'", "''") + "'";

				campos_imagen = new String[] { "_id", "usuario", "imagen", "tipo" };

				boolean distinct = true;

				// Distinct with group by usuario returns at most one row per name. The stored
				// Base64 is decoded and re-encoded as WEBP, and with no row the group or user
				// default image is used.
				cursor_imagen = db_imagen.query(distinct, "aliasImagenes", campos_imagen, clausula_imagen, null, "usuario", null,
						null, null);

				// Nos aseguramos de que existe al menos un registro
				if (cursor_imagen.moveToFirst()) {

					do {
						System.out.println("Aqui llega 11" + cursor_imagen.getString(1) + "<<->>"
								+ cursor_imagen.getString(3));

						byte[] imageAsBytes = Base64.decode(cursor_imagen.getString(2).getBytes(), Base64.DEFAULT);

						Bitmap bitmapImagen = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
						usuarioImagen = BitMapToString(bitmapImagen);

					} while (cursor_imagen.moveToNext());
				} else {
					if (grupo) {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.widget_default_grouppic_bg);
						usuarioImagen = BitMapToString(bm);
					} else {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.usuarionew);

						usuarioImagen = BitMapToString(bm);
					}
				}

				db_imagen.close();
				cursor_imagen.close();
				myDbHelperRead.close();

				// Missing preferences are written on first use (pop "NO", vibrate "SI", chathead
				// "SI"), so the reads below return those values.
				if (recuperarPop().equals("")) {
					guardarPop("NO");
				}

				if (recuperarVibrate().equals("")) {
					guardarVibrate("SI");
				}

				if (recuperarChatHead().equals("")) {
					guardarChatHead("SI");
				}

				// Fields are joined with "#####" in the order sender, text, avatar, tipo, pop and
				// chathead; the string is printed.
				String strEnviar = usuarioLanza + "#####" + frase + "#####" + usuarioImagen + "#####" + tipo
						+ "#####" + recuperarPop() + "#####" + recuperarChatHead();

				System.out.println("ENVIAR A PANTALLA" + strEnviar);

				// Hour and minute of arrival, shown next to the text in the chat head.
				DateFormat df = new SimpleDateFormat("HH:mm");
				String date = df.format(Calendar.getInstance().getTime());

				// Chat heads start when the combination is a multiple of 3; the default 1155 is 3
				// × 385 and qualifies, while 1154 does not.
				if (intCombinacion % 3 == 0) {
					Intent intentCabeza = new Intent(this, ChatHeadService.class);
					intentCabeza.putExtra("title", usuarioLanza);
					if (isImagen) {
						// The text extra joins body, time and image flag with "##########"; for
						// example "hi##########14:05##########NO". For an image, the file path
						// replaces the body and the flag is "SI".
						intentCabeza.putExtra("text", imagenRuta + "##########" + date + "##########SI");

					} else {
						intentCabeza.putExtra("text", frase.trim() + "##########" + date + "##########NO");
					}

					// The reply cache is refreshed here under the final sender name, and the
					// notification itself is kept, using the same replace-or-append rule as the
					// no-ticker path.
					NotificationWear notificationWear = new NotificationWear();

					if (usuarioLanza.equals("WhatsApp")) {
						frase = frase.startsWith("-") ? frase.substring(1) : frase;

						if (frase.contains(":")) {
							String[] partes = frase.split(":", 2);

							usuarioLanza = partes[0].trim();
							frase = partes[1].trim();

							if (usuarioLanza.contains("@")) {
								partes = usuarioLanza.split("@");
								usuarioLanza = partes[1].trim();

								frase = partes[0] + ":" + frase;
							}

						}

					}

					notificationWear.packageName = usuarioLanza.trim();
					notificationWear.notificacion = sbn.getNotification();

					Notification n = sbn.getNotification();

					WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);

					notificationWear.wearableExtender = wearableExtender;

					if (wearableExtender.getActions().size() > 0) {

						for (Action action1 : wearableExtender.getActions()) {

							System.out.println("ENTRA POR AQUi");
						}

						boolean existeRespuesta = false;

						Log.i("BUSCO", usuarioLanza);

						int indice = 0;

						for (NotificationWear notificacion : notificationsArray) {

							Log.i("ARRAY", notificacion.packageName);

							if (notificacion.packageName.equals(usuarioLanza)) {
								existeRespuesta = true;
								Log.i("EXISTE", "SI_actualizo");
								notificationsArray.set(indice, notificationWear);
							}

							indice++;
						}

						if (!existeRespuesta) {
							Log.i("EXISTE", "NO y Meto");
							notificationsArray.add(notificationWear);
						}

					} else {

						Log.i("OJO", "Notificación sin acción");
					}

					// "añadir" asks ChatHeadService to add a head; onNotificationRemoved sends
					// "borrar".
					intentCabeza.putExtra("imagen", usuarioImagen);
					intentCabeza.putExtra("accion", "añadir");
					intentCabeza.putExtra("tipo", tipo);
					intentCabeza.putExtra("filtro", "");

					// setPackage keeps the service intent inside this app.
					intentCabeza.setPackage(getPackageName());
					startService(intentCabeza);
				}

			}

		}

	}

	/**
	 * Refreshes the snapshot and asks ChatHeadService to remove heads matching the removed
	 * notification's title. This runs for any package, and "paquete" is "1" for com.whatsapp
	 * notifications.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		updateCurrentNotifications();
		this.sbn = sbn;
		Log.i("", "---Notification Removed---");
		Log.i("", "ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
		Log.i("", "--------------------------");

		Intent i = new Intent(this, ChatHeadService.class);
		i.putExtra("accion", "borrar");
		i.putExtra("filtro", sbn.getNotification().extras.getString("android.title"));

		i.setPackage(getPackageName());

		if (sbn.getPackageName().equals("com.whatsapp")) {
			i.putExtra("paquete", "1");
		}

		startService(i);
	}

	/**
	 * Each getter returns "" when its key is unset.
	 */
	public String recuperaFiltro() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("textFiltro", "");
		return resultado;
	}

	public String recuperaIcono() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("icono", "");
		return resultado;
	}

	/**
	 * onNotificationPosted compares this with "NO", so an unset chat2 takes the single-newest-line
	 * branch.
	 */
	public String recuperaChat() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("chat2", "");
		return resultado;
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * Draws a rounded rectangle with corner radius 100 into a mask, then draws the source and
	 * applies the mask with DST_IN, which keeps the source pixels only where the mask is opaque.
	 * The paint colour does not matter, only its alpha, and a 200×200 avatar comes out as a
	 * circle.
	 */
	public static Bitmap GetCurveImage(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounder);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.RED);

		canvas.drawRoundRect((new RectF(0, 0, w, h)), 100, 100, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas composer = new Canvas(output);

		composer.drawBitmap(bitmap, 0, 0, null);

		composer.drawBitmap(rounder, 0, 0, paint);

		return output;
	}

	/**
	 * WEBP at quality 100, then Base64 with DEFAULT flags, which inserts line breaks;
	 * Base64.decode with DEFAULT accepts them when the string is read back.
	 */
	public String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos);

		byte[] b = baos.toByteArray();
		String temp = Base64.encodeToString(b, Base64.DEFAULT);

		return temp;
	}

	/**
	 * commit writes before returning, and the result is not checked.
	 */
	public void guardarVibrate(String texto) {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("vibrate", texto);
		editor.commit();
	}

	public String recuperarVibrate() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("vibrate", "");
		return resultado;
	}

	/**
	 * Saves the pop setting that goes into strEnviar.
	 */
	public void guardarPop(String texto) {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("pop", texto);
		editor.commit();
	}

	public String recuperarPop() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("pop", "");
		return resultado;
	}

	/**
	 * Saves the chat head setting that goes into strEnviar.
	 */
	public void guardarChatHead(String texto) {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("chathead", texto);
		editor.commit();
	}

	public String recuperarChatHead() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("chathead", "");
		return resultado;
	}

	/**
	 * Returns the QAccess preference, or "" when unset.
	 */
	public String recuperaQAccess() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("QAccess", "");
		return resultado;
	}

	/**
	 * Returns the SALIR_PANEL preference, or "" when unset.
	 */
	public String recuperaSalirPanel() {
		SharedPreferences pref = getSharedPreferences("mypre", Activity.MODE_PRIVATE);
		String resultado = pref.getString("SALIR_PANEL", "");
		return resultado;
	}
}
