package com.ralvetia.liveclubs.core.services.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvetia.liveclubs.utils.DevRegister;
import com.ralvetia.liveclubs.utils.LaunchUtils;

/**
 * C2DM Receiver implementation. Notice that in the C2DM pricessing
 * at Application layer all the work is performed by the base receiver,
 * this class just controls how messages are displayed to the final user.
 *
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		// The sender id is handed to the base receiver, which does the C2DM registration work.
		super("YOUR_C2DM_SENDER_ID"); //C2DM sender id
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		DevRegister.registerWithServer(context, registrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		// Drop the stored registration id so that a stale id is not reused after unregistering.
		C2DMessaging.clearRegistrationId(context);
	}
	
	@Override
	public void onError (Context context, String errorId) {
		Log.e("ERROR CON NOTIFICACIONES", errorId);
	}
	
	@Override
	public void onMessage(Context context, Intent intent) {
		//Extract the JSON from the intent
		Bundle extras = intent.getExtras();
			if (extras != null) {
				// The "tipo" extra selects the notification to build. Types other than the three
				// handled below are ignored.
				String tipo = (String) extras.get("tipo");
				if (tipo.equals("amigo") || tipo.equals("amigoAceptado")) {
					//C2DM mesage from other user
					String nombre = (String) extras.get("nombre");
					String urlAmigo = (String) extras.get("urlAmigo");
					// For friend messages the sender id comes from "id". Personal messages below
					// use "idSender" for the sender and "id" for the notification.
					String idSender = (String) extras.get("id");
					LaunchUtils.generateFriendNotification(context, tipo, nombre, urlAmigo, idSender);
				}else if (tipo.equals("promocion")) {
					//C2DM promo
					String mensaje = (String) extras.get("mensaje");
					String nombreLocal = (String) extras.get("nombreLocal");
					String urlTipoPromo = (String) extras.get("urlTipoPromo");
					String horaDesde = (String) extras.get("horaDesde");
					String horaHasta = (String) extras.get("horaHasta");
					String promoId = (String) extras.get("id");
					LaunchUtils.generatePromoNotification(context, tipo, mensaje, nombreLocal, urlTipoPromo, horaDesde, horaHasta, promoId);
				}else if (tipo.equals("personal")) {
					//C2DM mesage from other user
					String urlAmigo = (String) extras.get("urlAmigo");
					String mensaje = (String) extras.get("mensaje");
					String idSender = (String) extras.get("idSender");
					String idNotification = (String) extras.get("id");
					String senderAllowMsg = (String) extras.get("senderAllowMssg");
					String senderFriendsh = (String) extras.get("estadoAmistad");
					String senderLocal = (String) extras.get("nombreLocal");
					String senderName = (String) extras.get("nombre");
					// A reply is allowed when the sender accepts messages ("true") or the
					// friendship state is "1". Both extras are compared as strings.
					boolean allowRespond = senderAllowMsg.equals("true") || senderFriendsh.equals("1") ? true : false;
					LaunchUtils.generatePersonalNotification(context, tipo, urlAmigo, mensaje, idSender, idNotification, senderName, senderLocal, allowRespond);
	          }
		}
	}//end onMessage
}//end C2DMReceiver
