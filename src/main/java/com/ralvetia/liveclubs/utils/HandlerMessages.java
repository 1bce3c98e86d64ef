package com.ralvetia.liveclubs.utils;

/*Mensajes usados en los manejadores*/
public class HandlerMessages {
	/*Operación exitosa*/
	public static final int RESPONSE_OK = 0;
	/*Carga de lista de clubes lista*/
	public static final int CLUBS_LOADED = 1;
	/*Carga de usuario lista*/
	public static final int USER_OK = 2;
	/*Solicitud de voto completada*/
	public static final int VOTE_OK = 3;
	/*Carga de lista de eventos completa*/
	public static final int EVENTS_LOADED = 4;
	/*Carga de lista de favoritos completa*/
	public static final int FAVS_LOADED = 5;
	/*Carga de lista de promos completa*/
	public static final int PROMS_LOADED = 6;
	/*Operación check completada*/
	public static final int CHECK_OK = 7;
	/*Operación assist completada*/
	public static final int ASSIST_OK = 8;
	/*Operación FBIDS completada*/
	public static final int FBIDS_OK = 9;
	/*Solicitud de amistad completada*/
	public static final int FRIENDSHIP_REQ_OK = 10;
	/*Carga de lista de amigos completa*/
	public static final int FRIENDS_OK = 11;
	/*Aceptar amigo completado*/
	public static final int ADD_FRIEND_OK = 12;
	/*Rechazar amigo completado*/
	public static final int REJ_FRIEND_OK = 13;
	/*Añadir a favoritos completado*/
	public static final int ADD_FAV_OK = 14;
	/*Eliminar de favoritos completado*/
	public static final int DEL_FAV_OK = 15;
	/*Buscar otras personas completado*/
	public static final int PEOPLE_OK = 16;
	/*Operación promo completada*/
	public static final int PROMO_OK = 17;
	/*Carga de usuario a partir del tokenLC lista*/
	public static final int USER_FROM_TOKEN_OK = 18;
	/*Código activado*/
	public static final int CODE_ACTIVATED = 19;
	/*Mensaje enviado*/
	public static final int MSG_SENT = 20;
	/*Borrar amigo completado*/
	public static final int DEL_FRIEND_OK = 21;
	/*Bloquear usuario completado*/
	public static final int BLOCK_USER = 22;
	/*Desbloquear usuario completado*/
	public static final int UNBLOCK_USER = 23;
}
