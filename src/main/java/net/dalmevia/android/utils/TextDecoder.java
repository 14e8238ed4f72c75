/*
 * Turns an int array into a string by reversing a fixed per-character transform keyed by a text
 * string.
 */
package net.dalmevia.android.utils;

public final class TextDecoder {

    public static String decode(int[] text) {
	StringBuilder sb = new StringBuilder("");
	final int len = text.length;
	// The last element is an offset into the key, not a character, so an empty array throws. Each
	// other element has 17 subtracted and is XORed with the key character at (i + offset) mod 138.
	final int kk = text[len-1];
	final String key = "Eos no magna tacimates definiebas: Est no mundi postulant interesset, id nec erant antiopam urbanitas, no impetus convenire conceptam ius.";
	for (int i=0; i<len-1; i++) sb.append((char)((int)(text[i]-17)^key.charAt((i+kk)%138)));
	return sb.toString();
    }
    
    
}
