/*
 * Replacement for the app's server (the real one cannot be had): its data and what each endpoint
 * does, kept in memory. The starting data comes from the data file (stubs/server/data.json).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Users, friendships, cities, clubs, events, promotions and news. call() answers one endpoint by
 * the name of its R.string.ip_* without "ip_". The caller is known by its token: "t" in a GET,
 * "tokenLC" in a POST. An unknown token gets mensaje TOKEN_INVALID (with an empty list where the
 * endpoint answers a list), or a 404 for user_by_id and club_by_id.
 *
 * Data file: the text "{base}" becomes http://127.0.0.1:<port>; an event's "dia" and "diaHasta"
 * are days from today, a news item's "min" and a user's "checkMin" minutes before now (a negative
 * "min" is later); a user's "password" is plain (the app sends its MD5 hex); a camera's URLCamara
 * is plain (sent in Base64). A news item's "ciudad" (0 = all) places a club news item and "para"
 * sends a friend news item to one user.
 */
class Store {

	/** The app's versionName: another value makes it offer an update. */
	private static final String VERSION = "1.0";
	private static final int DISTANCIA_CHECKIN = 200;
	/** Metres around the point in get_close_friends. */
	private static final double CERCA = 2000;
	private static final long MINUTO = 60_000, DIA = 86_400_000;
	/** estadoAmistad seen from the other side: "I asked them" (2) is "they asked me" (3), 4 is 5. */
	private static final int[] OTRO_LADO = { 0, 1, 3, 2, 5, 4, 6 };
	/** News of friends (feedUser); the other tipos are club and official news (feedLC). */
	private static final List<Integer> TIPOS_AMIGOS = List.of(2, 3, 4, 6);
	/** What register and the updates may change. */
	private static final String[] CAMPOS = { "nombre", "apellidos", "userName", "fechaNac", "genero",
			"facebookId", "idCiudad", "imgFacebook", "msgDesconocido", "estado" };

	private final String base;
	private final JsonArray ciudades;
	private final JsonObject plantilla;
	private final Map<String, JsonObject> usuarios = new LinkedHashMap<>();
	private final Map<String, JsonObject> locales = new LinkedHashMap<>();
	private final List<JsonObject> eventos = new ArrayList<>();
	private final List<JsonObject> promociones = new ArrayList<>();
	/** Newest (highest idNoticia) first. */
	private final List<JsonObject> noticias = new ArrayList<>();
	/** "a>b" -> estadoAmistad of b as a sees it; no entry is 0. */
	private final Map<String, Integer> amistades = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, byte[]> imagenes = new HashMap<>();
	/** The C2DM registration id that the device of each token sent last (reg_c2dm); null for none. */
	final Map<String, String> registros = Collections.synchronizedMap(new HashMap<>());
	private int ultimoUsuario, ultimaNoticia;

	Store(String file, String base) throws IOException {
		this.base = base;
		JsonObject d = JsonParser.parseString(Files.readString(Path.of(file)).replace("{base}", base)).getAsJsonObject();
		long now = System.currentTimeMillis();
		SimpleDateFormat dia = new SimpleDateFormat("dd/MM/yyyy");
		ciudades = d.getAsJsonArray("ciudades");
		plantilla = d.getAsJsonObject("plantillaUsuario");
		for (JsonElement e : d.getAsJsonArray("locales")) {
			JsonObject c = e.getAsJsonObject();
			c.addProperty("URLCamara", Base64.getEncoder().encodeToString(s(c, "URLCamara").getBytes(UTF_8)));
			locales.put(s(c, "id"), c);
		}
		for (JsonElement e : d.getAsJsonArray("eventos")) {
			JsonObject ev = e.getAsJsonObject();
			JsonElement hasta = ev.remove("diaHasta");
			ev.addProperty("fecha", dia.format(new Date(now + ev.remove("dia").getAsLong() * DIA)));
			ev.addProperty("fechaHasta", hasta == null ? "" : dia.format(new Date(now + hasta.getAsLong() * DIA)));
			locales.get(s(ev, "idLocal")).addProperty("events", true);
			eventos.add(ev);
		}
		d.getAsJsonArray("promociones").forEach(e -> promociones.add(e.getAsJsonObject()));
		for (JsonElement e : d.getAsJsonArray("usuarios")) {
			JsonObject u = e.getAsJsonObject();
			JsonElement min = u.remove("checkMin");
			u.addProperty("pass", md5(u.remove("password").getAsString()));
			u.addProperty("lastCheckTime", min == null ? 0 : now - min.getAsLong() * MINUTO);
			usuarios.put(s(u, "idUsuario"), u);
			if (u.has("token")) tokens.put(s(u, "token"), s(u, "idUsuario"));
			ultimoUsuario = Math.max(ultimoUsuario, u.get("idUsuario").getAsInt());
		}
		for (JsonElement e : d.getAsJsonArray("amistades")) {
			JsonObject a = e.getAsJsonObject();
			amistad(s(a, "de"), s(a, "a"), a.get("estado").getAsInt());
		}
		for (JsonElement e : d.getAsJsonArray("noticias")) {
			JsonObject n = e.getAsJsonObject();
			n.addProperty("t", now - n.remove("min").getAsLong() * MINUTO);
			noticias.add(n);
			ultimaNoticia = Math.max(ultimaNoticia, n.get("idNoticia").getAsInt());
		}
		noticias.sort(Comparator.comparingInt(n -> -n.get("idNoticia").getAsInt()));
	}

	/** The answer of one endpoint to parameters p, or null for a 404. */
	synchronized JsonObject call(String name, JsonObject p) {
		JsonObject yo = usuarios.get(tokens.get(s(p, p.has("t") ? "t" : "tokenLC")));
		switch (name) {
		case "login": {
			JsonObject u = buscar("email", s(p, "email"));
			return u != null && s(p, "pass") != null && s(p, "pass").equalsIgnoreCase(s(u, "pass")) ? entrada(u) : msg("LOGIN_ERROR");
		}
		case "logLC":
			return yo != null ? entrada(yo) : msg("TOKEN_INVALID");
		case "logFB": {
			JsonObject u = buscar("facebookId", s(p, "facebookId"));
			if (u != null) return entrada(u);
			u = buscar("email", s(p, "email"));
			JsonObject r = respuesta(u == null ? "FBID_NOT_FOUND" : "EMAIL_ALREADY_EXISTS");
			if (u != null) r.addProperty("tokenLC", token(u));
			return r;
		}
		case "forgot_pw":
			return msg(buscar("email", s(p, "email")) != null ? "OK" : "EMAIL_NOT_FOUND");
		case "register": {
			if (buscar("email", s(p, "email")) != null) return msg("EMAIL_ALREADY_EXISTS");
			String id = String.valueOf(++ultimoUsuario);
			JsonObject u = plantilla.deepCopy();
			u.addProperty("idUsuario", id);
			u.addProperty("email", s(p, "email"));
			u.addProperty("imagen", base + "/img/user" + id + ".png");
			cambiar(u, p);
			usuarios.put(id, u);
			JsonObject r = msg("OK");
			r.addProperty("tokenLC", token(u));
			r.addProperty("idUsuario", id);
			return r;
		}
		case "reg_c2dm":
			registros.put(s(p, "tokenLC"), s(p, "registrationId"));
			return msg("OK");
		}
		if (yo == null) {
			if (name.endsWith("_by_id")) return null;
			JsonObject r = msg("TOKEN_INVALID");
			String listas = switch (name) {
			case "clubs", "fav" -> "liveClub";
			case "ev" -> "eventoLC";
			case "proms", "prom_local" -> "promocionLC";
			case "friends", "friends_of_friend", "search_friends", "get_know_friends", "get_close_friends" -> "usuarioLC";
			case "get_news" -> "feedUser,feedLC";
			default -> "";
			};
			for (String k : listas.split(",")) if (!k.isEmpty()) r.add(k, new JsonArray());
			return r;
		}
		String id = s(yo, "idUsuario");
		// The other user: the friend, the receiver of a message, or the user asked about.
		JsonObject otro = usuarios.get(s(p, p.has("idUsuarioAmigo") ? "idUsuarioAmigo" : p.has("destUserId") ? "destUserId" : "idUsuario"));
		int ciudad = p.has("idCiudad") ? p.get("idCiudad").getAsInt() : 0;
		switch (name) {
		case "update_fbID": {
			JsonObject u = buscar("facebookId", s(p, "facebookId"));
			if (u != null && u != yo) return msg("FBID_ALREADY_EXISTS");
			yo.addProperty("facebookId", s(p, "facebookId"));
			return msg("OK");
		}
		case "updateuser_FB", "updateuser", "update_properties", "update_city": {
			cambiar(yo, p);
			JsonObject r = msg("OK");
			if (name.equals("updateuser_FB")) r.add("user", propio(yo));
			return r;
		}
		case "notify_fbfriends":
			for (JsonElement e : p.getAsJsonArray("facebookIds")) {
				JsonObject u = buscar("facebookId", s(e.getAsJsonObject(), "facebookId"));
				if (u != null) noticia(6, id, "", s(yo, "userName"), s(yo, "imagen"), s(u, "idUsuario"));
			}
			return msg("OK");
		case "user_by_id":
			return otro == null ? null : visto(yo, otro);
		case "club_by_id":
			return locales.get(s(p, "idLocal"));
		case "friends":
			return gente(yo, u -> amistad(id, s(u, "idUsuario")) != 0);
		case "friends_of_friend":
			return gente(yo, u -> otro != null && amistad(s(otro, "idUsuario"), s(u, "idUsuario")) == 1);
		case "search_friends": {
			String q = s(p, "username").toLowerCase();
			return gente(yo, u -> u != yo && (s(u, "userName") + " " + s(u, "nombre") + " " + s(u, "apellidos")).toLowerCase().contains(q));
		}
		case "get_know_friends":
			// Friends of friends who have no relation with the caller yet.
			return gente(yo, u -> u != yo && amistad(id, s(u, "idUsuario")) == 0
					&& usuarios.keySet().stream().anyMatch(f -> amistad(id, f) == 1 && amistad(f, s(u, "idUsuario")) == 1));
		case "get_close_friends": {
			// Users checked in at a club of the city within CERCA metres of the point.
			double lat = p.get("posLatitud").getAsDouble(), lon = p.get("posLongitud").getAsDouble();
			return gente(yo, u -> {
				JsonObject c = locales.get(s(u, "lastCheck"));
				return u != yo && c != null && c.get("ciudad").getAsInt() == ciudad && distancia(c, lat, lon) <= CERCA;
			});
		}
		case "req_friendsh", "add_friend", "reject_friend", "del_friend": {
			if (otro == null || otro == yo) return msg("USER_NOT_FOUND");
			String oid = s(otro, "idUsuario");
			int antes = amistad(id, oid);
			// The new state as the caller sees it, or -1 when the current state does not allow it.
			int despues = switch (name) {
			case "req_friendsh" -> bloqueado(otro, id) ? -1 : antes == 3 ? 1 : antes == 0 || antes == 5 ? 2 : -1;
			case "add_friend" -> antes == 3 || antes == 5 ? 1 : -1;
			case "reject_friend" -> antes == 3 ? 5 : -1;
			default -> antes != 0 ? 0 : -1;
			};
			if (despues < 0) return msg("NOT_ALLOWED");
			amistad(id, oid, despues);
			if (despues == 1) noticia(2, id, oid, s(otro, "userName"), s(otro, "imagen"), null);
			JsonObject r = msg("OK");
			r.add("item", visto(yo, otro));
			return r;
		}
		case "block_user", "unblock_user": {
			JsonArray b = yo.getAsJsonArray("usuariosBloqueados");
			JsonPrimitive x = new JsonPrimitive(s(p, "idUsuarioAmigo"));
			b.remove(x);
			if (name.equals("block_user")) b.add(x);
			return msg("OK");
		}
		case "send_one_notif":
			// Push delivery (C2DM) is not rebuilt: an allowed message is only acknowledged.
			if (otro == null) return msg("USER_NOT_FOUND");
			return msg(!bloqueado(otro, id) && (amistad(id, s(otro, "idUsuario")) == 1
					|| otro.get("msgDesconocido").getAsBoolean()) ? "OK" : "NOT_ALLOWED");
		case "clubs":
			return lista("liveClub", locales.values().stream().filter(c -> c.get("ciudad").getAsInt() == ciudad));
		case "fav":
			return lista("liveClub", locales.values().stream()
					.filter(c -> otro != null && otro.getAsJsonArray("favoritos").contains(c.get("id"))));
		case "add_fav", "del_fav": {
			JsonPrimitive x = new JsonPrimitive(s(p, "idLocal"));
			yo.getAsJsonArray("favoritos").remove(x);
			if (name.equals("add_fav")) yo.getAsJsonArray("favoritos").add(x);
			return msg("OK");
		}
		case "ev":
			return lista("eventoLC", eventos.stream().filter(e -> enCiudad(e, ciudad)));
		case "proms":
			return lista("promocionLC", promociones.stream().filter(e -> enCiudad(e, ciudad)));
		case "prom_local": {
			JsonObject r = new JsonObject();
			promociones.stream().filter(e -> s(e, "idLocal").equals(s(p, "idLocal"))).findFirst()
					.ifPresent(e -> r.add("promocionLC", e));
			return r;
		}
		case "get_news": {
			int limite = p.get("limit").getAsInt(), trasUser = p.get("afterIdUser").getAsInt(), trasLC = p.get("afterIdLC").getAsInt();
			JsonArray feedUser = new JsonArray(), feedLC = new JsonArray();
			long now = System.currentTimeMillis();
			for (JsonObject n : noticias) {
				boolean amigos = TIPOS_AMIGOS.contains(n.get("tipo").getAsInt());
				JsonArray feed = amigos ? feedUser : feedLC;
				int tras = amigos ? trasUser : trasLC;
				boolean ver = amigos ? amistad(id, s(n, "idPrincipal")) == 1 || id.equals(s(n, "para"))
						: n.get("ciudad").getAsInt() == 0 || n.get("ciudad").getAsInt() == ciudad;
				if (ver && (tras < 0 || n.get("idNoticia").getAsInt() < tras) && feed.size() < limite) {
					JsonObject c = n.deepCopy();
					c.addProperty("fechaMilis", now - c.remove("t").getAsLong());
					c.remove("para");
					c.remove("ciudad");
					feed.add(c);
				}
			}
			JsonObject r = new JsonObject();
			r.add("feedUser", feedUser);
			r.add("feedLC", feedLC);
			return r;
		}
		}
		return null;
	}

	/** A PNG for /img/<name>: the picture a user uploaded, else a plain square coloured by the name. */
	synchronized byte[] image(String name) {
		return imagenes.computeIfAbsent(name, n -> {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((n.hashCode() & 0xff) / 256f, 0.45f, 0.85f);
			for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}

	static JsonObject msg(String mensaje) {
		JsonObject r = new JsonObject();
		r.addProperty("mensaje", mensaje);
		return r;
	}

	private static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** The user whose field k is v (ignoring case), or null; an empty v matches nobody. */
	private JsonObject buscar(String k, String v) {
		for (JsonObject u : usuarios.values()) if (v != null && !v.isEmpty() && v.equalsIgnoreCase(s(u, k))) return u;
		return null;
	}

	/** The user's token, made at the first login or registration. */
	private String token(JsonObject u) {
		if (!u.has("token")) {
			u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
			tokens.put(s(u, "token"), s(u, "idUsuario"));
		}
		return s(u, "token");
	}

	private int amistad(String a, String b) {
		return amistades.getOrDefault(a + ">" + b, 0);
	}

	/** Sets the friendship of a and b to estado as a sees it, and to its other side for b. */
	private void amistad(String a, String b, int estado) {
		amistades.remove(a + ">" + b);
		amistades.remove(b + ">" + a);
		if (estado != 0) {
			amistades.put(a + ">" + b, estado);
			amistades.put(b + ">" + a, OTRO_LADO[estado]);
		}
	}

	/** True when u has blocked the user of that id. */
	private static boolean bloqueado(JsonObject u, String id) {
		return u.getAsJsonArray("usuariosBloqueados").contains(new JsonPrimitive(id));
	}

	/** The logged user's own object. */
	private static JsonObject propio(JsonObject u) {
		JsonObject c = u.deepCopy();
		c.remove("pass");
		c.remove("token");
		return c;
	}

	/** Another user as yo sees it. */
	private JsonObject visto(JsonObject yo, JsonObject u) {
		JsonObject c = propio(u);
		c.remove("eventos");
		c.remove("favoritos");
		c.remove("usuariosBloqueados");
		c.addProperty("estadoAmistad", amistad(s(yo, "idUsuario"), s(u, "idUsuario")));
		return c;
	}

	private JsonObject respuesta(String mensaje) {
		JsonObject r = msg(mensaje);
		r.addProperty("version", VERSION);
		r.addProperty("timeInMillis", System.currentTimeMillis());
		r.addProperty("distanciaCheckin", DISTANCIA_CHECKIN);
		r.addProperty("novedades", false);
		r.add("ciudades", ciudades);
		return r;
	}

	/** The reply to a login. */
	private JsonObject entrada(JsonObject u) {
		JsonObject r = respuesta("OK");
		r.addProperty("tokenLC", token(u));
		r.add("user", propio(u));
		return r;
	}

	private JsonObject gente(JsonObject yo, Predicate<JsonObject> f) {
		return lista("usuarioLC", usuarios.values().stream().filter(f).map(u -> visto(yo, u)));
	}

	private static JsonObject lista(String k, Stream<JsonObject> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		JsonObject r = new JsonObject();
		r.add(k, a);
		return r;
	}

	private boolean enCiudad(JsonObject e, int ciudad) {
		JsonObject c = locales.get(s(e, "idLocal"));
		return c != null && c.get("ciudad").getAsInt() == ciudad;
	}

	private static double distancia(JsonObject c, double lat, double lon) {
		double dy = (c.get("posLatitud").getAsDouble() - lat) * 111_000;
		double dx = (c.get("posLongitud").getAsDouble() - lon) * 111_000 * Math.cos(Math.toRadians(lat));
		return Math.hypot(dx, dy);
	}

	/** Copies the fields of CAMPOS that p holds; a Base64 "imagen" becomes the user's picture. */
	private void cambiar(JsonObject u, JsonObject p) {
		for (String k : CAMPOS) if (p.has(k)) u.add(k, p.get(k));
		String img = s(p, "imagen");
		if (img != null && !img.isEmpty()) {
			String name = "user" + s(u, "idUsuario") + ".png";
			imagenes.put(name, Base64.getMimeDecoder().decode(img));
			u.addProperty("imagen", base + "/img/" + name);
		}
	}

	/** A new friend news item, newest first. */
	private void noticia(int tipo, String principal, String asociado, String texto, String imagen, String para) {
		JsonObject n = new JsonObject();
		n.addProperty("idNoticia", ++ultimaNoticia);
		n.addProperty("tipo", tipo);
		n.addProperty("idPrincipal", principal);
		n.addProperty("idAsociado", asociado);
		n.addProperty("texto", texto);
		n.addProperty("textoAsociado", "");
		n.addProperty("urlImagen", imagen);
		n.addProperty("t", System.currentTimeMillis());
		n.addProperty("para", para);
		noticias.add(0, n);
	}

	private static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
