package com.ralvetia.liveclubs.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.beta.LiveClubsTutorialActivity;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsLoginActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsPreferencesActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfilePicActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsRegisterActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsSplashScreen;
import com.ralvetia.liveclubs.core.map.LiveClubsMapActivity;
import com.ralvetia.liveclubs.model.LiveClubsNotification;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.model.lists.friends.LiveClubsFriendsTabActivity;
import com.ralvetia.liveclubs.model.lists.friends.SearchForFriendsListActivity;
import com.ralvetia.liveclubs.model.lists.notifications.LiveClubsConversationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.NotificationActivity;
import com.ralvetia.liveclubs.model.lists.notifications.PendingNotifications;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Clase utilizada para procesar y lanzar notificaciones
 *
 */
public class LaunchUtils {
	
	/*Tipos diferentes de notificaciones*/
	public static final int TYPE_PROMO_NOTIFICATION = 0;
	public static final int TYPE_FRIEND_NOTIFICATION = 1;
	public static final int TYPE_MESSAGE = 2;
	/**
	 * One fixed id is used for every notification, so each new one replaces the last entry in the
	 * status bar. That is why the tickers report a count.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * Genera una notificación de promo
	 * @param context El contexto donde se ha invocado la función
	 * @param tipo El tipo de notificación
	 * @param titulo El título de la promo que recibe la notificación
	 * @param nombreLocal El nombre del local
	 * @param urlPromo La url de la promo
	 * @param horaDesde Hora desde la que se solicita la promo
	 * @param horaHasta Hora hasta la que se solicita la promo
	 * @param id El id de la promo
	 */
	public static void generatePromoNotification(Context context, String tipo, String titulo, String nombreLocal,
			String urlPromo, String horaDesde, String horaHasta, String id) {
		//Recupero el manager de notificaciones pendientes
		PendingNotifications pending = loadNotifications(context);
		// Counted before the new promo is added, so pendingN+1 includes it. With 2 unread promos
		// already stored, the ticker reads "3 " plus new_notification.
		int pendingN = pending.countNotReadPromos();
		String ticker;
		//Si es la primera promo sin leer se describe; si no, se indica cuántas hay
		if (pendingN == 0) {
			ticker = titulo + " " + context.getString(R.string.notif_in) + " " + nombreLocal;	
		} else {
			ticker = Integer.toString(pendingN+1) + " " + context.getString(R.string.new_notification);
		}
		//Construyo y añado la promo al manager de notificaciones pendientes
		LiveClubsNotification notif = new LiveClubsNotification(tipo, getDays(), getHours());
		notif.setDataPromo(titulo, nombreLocal, urlPromo, horaDesde, horaHasta, id);
		pending.addNotification(notif);
		//Guardo las notificaciones
		saveNotifications(context, pending);
		//Lanzo la notificación al usuario
		if (!notifyLiveActivity(TYPE_PROMO_NOTIFICATION, null, null)) {
			notifyUser(context, ticker);
		}
	}
	/**
	 * Genera una notificación de amistad
	 * @param context El contexto donde se ha invocado la función
	 * @param tipo El tipo de notificación
	 * @param nombre Nombre del usuario al que pertenece la notificación
	 * @param url La url del avatar del usuario
	 * @param id El id del usuario notificación
	 */
	public static void generateFriendNotification(Context context, String tipo, String nombre,
			String url, String id) {
		//Recupero el manager de notificaciones pendientes
		PendingNotifications pending = loadNotifications(context);
		int pendingN = pending.countNotReadRequests();
		String ticker;
		//Si es la primera solicitud sin leer se describe; si no, se indica cuántas hay
		if (pendingN == 0) {
			// Any type other than "amigo" is shown as an accepted request.
			if (tipo.equals("amigo")) {
				ticker = nombre + " " + context.getString(R.string.friendship_req);
			} else {
				ticker = nombre + " " + context.getString(R.string.friendship_req_accepted);
			}
		} else {
			ticker = Integer.toString(pendingN+1) + " " + context.getString(R.string.new_notification);
		}
		//Construyo y añado la notificación al manager de notificaciones pendientes
		LiveClubsNotification notif = new LiveClubsNotification(tipo, getDays(), getHours());
		notif.setDataFriend(nombre, url, id);
		pending.addNotification(notif);
		//Guardo las notificaciones
		saveNotifications(context, pending);
		//Lanzo la notificación al usuario
		if (!notifyLiveActivity(TYPE_FRIEND_NOTIFICATION, null, null)) {
			notifyUser(context, ticker);
		}
	}
	
	/**
	 * Genera una notificación personal (mensaje)
	 * @param context El contexto donde se ha invocado la función
	 * @param tipo El tipo de notificación
	 * @param url La url del avatar de usuario
	 * @param msg El mensaje recibido
	 * @param idFriend El id del amigo que manda el mensaje
	 * @param id El id del amigo
	 * @param nombre El nombre del amigo
	 * @param nombreLocal El nombre del local
	 * @param allowsPic Si me autorizan a ver sus imágenes
	 */
	public static void generatePersonalNotification(Context context, String tipo, String url, String msg, String idFriend, 
			String id, String nombre, String nombreLocal, boolean allowsPic) {
		//Recupero el manager de notificaciones pendientes
		PendingNotifications pending = loadNotifications(context);
		// Read before the message is stored. With no earlier unread message, the ticker names the
		// sender; otherwise it shows the generic new_message text.
		int pendingN = pending.countNotReadMsg();
		//Construyo y añado la notificación al manager de notificaciones
		LiveClubsNotification notif = new LiveClubsNotification(tipo, getDays(), getHours());
		notif.setDataPersonal(msg, url, idFriend, id, nombre, nombreLocal, allowsPic);
		// Messages are grouped per sender id. The list is created on the sender's first message.
		List<LiveClubsNotification> list = pending.getMessages().get(idFriend);
		if (list != null) {
			list.add(notif);
		} else {
			list = new ArrayList<LiveClubsNotification>();
			list.add(notif);
			pending.getMessages().put(idFriend, list);
		}
		String ticker;
		if (pendingN == 0) {
			ticker = notif.getNombre() + ": " + notif.getTitle();
		} else {
			ticker = context.getString(R.string.new_message);
		}
		//Guardo las notificaciones
		saveNotifications(context, pending);
		//Notifico al usuario
		if (!notifyLiveActivity(TYPE_MESSAGE, idFriend, pending)) {
			notifyUser(context, ticker);
		}
	}
	
	/**Función que notifica a una actividad de la aparición de una nueva notificación
	 * 
	 * @param notificationType El tipo de notificación recibida
	 * @param idFriend La id del amigo al que pertenece la notificación
	 * @param pending El manager de las notificaciones pendientes
	 * @return Si había alguna actividad de la aplicación en primer plano
	 */
	private static boolean notifyLiveActivity(int notificationType, String idFriend, PendingNotifications pending) {
		// Only the first registered activity in this order is notified. Empty branches still count
		// as live, so those screens suppress the status-bar notification without reacting.
		boolean isLive = true;
		if (LiveClubsMapActivity.activity != null) {
			LiveClubsMapActivity.activity.notify(notificationType);
		} else if (LiveClubsContentsListActivity.activity != null) {
			LiveClubsContentsListActivity.activity.notify(notificationType);
		} else if (LiveClubsConversationActivity.activity != null) {
			// Promo and friend calls pass a null idFriend, so this never matches for them. Those
			// notifications, and messages of other friends, go to the status bar.
			if (LiveClubsConversationActivity.activity.id.equals(idFriend)) {
				LiveClubsConversationActivity.activity.notifyConversation(pending);
			} else {
				isLive = false;
			}
		} else if (LiveClubsFriendsTabActivity.activity != null) {
			LiveClubsFriendsTabActivity.activity.notify(notificationType);
		} else if (LiveClubsPreferencesActivity.activity != null) {
			LiveClubsPreferencesActivity.activity.notify(notificationType);
		} else if (LiveClubsProfileActivity.activity != null) {
			LiveClubsProfileActivity.activity.notify(notificationType);
		} else if (LiveClubsProfilePicActivity.activity != null) {
			
		} else if (LiveClubsTutorialActivity.activity != null) {
			
		} else if (EventsDetailedActivity.activity != null) {
			
		} else if (LiveClubsDetailedActivity.activity != null) {
				
		} else if (LiveClubsLoginActivity.activity != null) {
				
		} else if (LiveClubsRegisterActivity.activity != null) {

		} else if (LiveClubsSplashScreen.activity != null) {
			
		} else if (SearchForFriendsListActivity.activity != null) {
			
		} else {
			isLive = false;
		}
        return isLive;
	}
	
	/**Función que notifica al usuario de la recepción de una nueva notificación
	 * 
	 * @param context
	 * @param ticker Texto a mostrar en la barra de estado
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void notifyUser(Context context, String ticker) {
		//Construyo la notificación
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.icon_notification)
		        .setContentTitle(context.getString(R.string.app_name))
		        .setContentText(ticker)
		        .setWhen(System.currentTimeMillis())
		        .setAutoCancel(true)
		        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND |
		        		Notification.DEFAULT_VIBRATE);
		//Añado el icono a partir de la API 11
		if (Build.VERSION.SDK_INT > 10) {
			Resources res = context.getResources();
			// The cast requires notification_large_icon to resolve to a bitmap drawable.
			BitmapDrawable bit = (BitmapDrawable) res.getDrawable(R.drawable.notification_large_icon);
			Bitmap b = bit.getBitmap();
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, res.getDisplayMetrics());
			b = Bitmap.createScaledBitmap(b, size, size, true);  
			mBuilder.setLargeIcon(b);
		}
		//Añado la intención que abre la actividad de notificaciones
		Intent resultIntent = new Intent(context, NotificationActivity.class);

		// FLAG_ONE_SHOT lets the intent fire only once. Request code 0 is the same for every
		// notification.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_ONE_SHOT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		
		/*Recupero el object manager y lanzo la notificación*/
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/** Función que recupera el manager de las notificaciones pendientes
	 * 
	 * @param context 
	 * @return El manager de las notificaciones pendientes
	 */
	public static PendingNotifications loadNotifications(Context context) {
		// Recupero el fichero de configuración de la aplicación
		SharedPreferences mSP = context.getSharedPreferences(DevRegister.USER_SESSION, 0);
		// Gives null when nothing has been saved yet. Gson returns null for null input, and the
		// check below replaces it with an empty manager.
		String save = mSP.getString("notificationSave", null);
		PendingNotifications pending;
		/* Deserializa el manager desde json */
		try {
			pending = new Gson().fromJson(save, PendingNotifications.class);
		} catch (JsonSyntaxException e) {
			// Text that is not valid JSON is handed to the String constructor instead of being
			// discarded.
			pending = new PendingNotifications(save);
		}
		/*Si no se pudo recuperar el objeto, se fuerza un PendingNotification vacio*/
		if (pending == null) pending = new PendingNotifications();
		return pending;
	}
	
	/**Función que guarda las notificaciones pendientes
	 * 
	 * @param context
	 * @param notification Las notificaciones a salvar
	 */
	public static synchronized void saveNotifications(Context context, PendingNotifications notification) {
		/*Genera un json a partir del objeto*/
		String s = new Gson().toJson(notification);
		// Recupero el fichero de configuración de la aplicación
		SharedPreferences mSP = context.getSharedPreferences(DevRegister.USER_SESSION, 0);
		// La edito para guardarla
		SharedPreferences.Editor preferencesEditor = mSP.edit();
		// Añado el json
		preferencesEditor.putString("notificationSave", s);
		// Guardo
		preferencesEditor.commit();
	}
	
	/** Obtiene el día actual
	 * 
	 * @return El día actual
	 */
	public static String getDays() {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		// Day first, then month and four-digit year, each two digits zero-padded, separated by
		// slashes.
		SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		return formater.format(c.getTime());
	}
	
	/** Obtiene la hora actual
	 * 
	 * @return La hora actual
	 */
	public static String getHours() {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		// 24-hour clock with two-digit fields, so 9:05 pm becomes "21:05".
		SimpleDateFormat formater = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return formater.format(c.getTime());
	}
}
