/*
 * Maps accented vowels, upper and lower case, to their plain letters, either for the first
 * character only or for every character of a string. Both methods copy the text into a char array,
 * look each char up in the shared map and keep chars that have no entry.
 */
package com.ralvetia.liveclubs.utils;

import java.util.HashMap;

/*Función usada para pasar texto acentuado a no acentuado*/
public class AccentUtils {
	/*Lista de caracteres especiales*/
	@SuppressWarnings("serial")
	public static final HashMap<Character, Character> accents = new HashMap<Character, Character>() {{
		put('\u00C1', 'A');
		put('\u00C9', 'E');
		put('\u00CD', 'I');
		put('\u00D3', 'O');
		put('\u00DA', 'U');
		put('\u00C0', 'A');
		put('\u00C8', 'E');
		put('\u00CC', 'I');
		put('\u00D2', 'O');
		put('\u00D9', 'U');
		put('\u00E1', 'a');
		put('\u00E9', 'e');
		put('\u00ED', 'i');
		put('\u00F3', 'o');
		put('\u00FA', 'u');
		put('\u00E0', 'a');
		put('\u00E8', 'e');
		put('\u00EC', 'i');
		put('\u00F2', 'o');
		put('\u00F9', 'u');
	}};
	
	/*Elimina el acento sólo del primer carácter*/
	public static String removeFirstAccent(String text) {
		char[] result = text.toCharArray();
		// Empty text makes result[0] throw ArrayIndexOutOfBoundsException; null text fails at
		// toCharArray.
		Character replacement = accents.get(result[0]);
		if (replacement != null) {
			result[0] = replacement;
		}
		return new String(result);
	}
	
	/*Elimina todos los acentos*/
	public static String removeAccents(String text) {
		char[] result = text.toCharArray();
		for (int i=0; i < result.length; i++) {
			// For example "Canción" becomes "Cancion"; characters absent from the map, such as ñ,
			// stay as they are.
			Character replacement = accents.get(result[i]);
			if (replacement != null) {
				result[i] = replacement;
			}
		}
		return new String(result);
	}
}
