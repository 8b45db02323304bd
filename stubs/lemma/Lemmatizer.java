/*
 * Stand-in for the outside Portuguese lemmatizer that Parser and Parser_bkp call, which no package
 * registry serves. It holds only the two members they use and hands the work on to the served
 * morfologik dictionary of Portuguese (org.languagetool:portuguese-pos-dict).
 */
package lemma;

import java.util.List;

import morfologik.stemming.Dictionary;
import morfologik.stemming.DictionaryLookup;
import morfologik.stemming.WordData;

public class Lemmatizer {

	private final Dictionary dictionary;

	public Lemmatizer() throws Exception {
		dictionary = Dictionary.read(Lemmatizer.class.getResource("/org/languagetool/resource/pt/portuguese.dict"));
	}

	/**
	 * One lemma per token: the stem of the first reading whose tag class matches the token's tag
	 * (the part of pos before the first "-"), else the first reading's stem, else the token itself.
	 */
	public String[] lemmatize(String[] surf, String[] pos) {
		// A lookup keeps state between calls, so each call (the server's threads share one Parser)
		// takes its own over the shared dictionary.
		DictionaryLookup lookup = new DictionaryLookup(dictionary);
		String[] lemmas = new String[surf.length];
		for (int i = 0; i < surf.length; i++) {
			String tagClass = tagClass(pos[i].split("-")[0]);
			List<WordData> readings = lookup.lookup(surf[i]);
			lemmas[i] = readings.isEmpty() ? surf[i] : readings.get(0).getStem().toString();
			for (WordData reading : readings) {
				if (tagClass != null && reading.getTag().toString().startsWith(tagClass)) {
					lemmas[i] = reading.getStem().toString();
					break;
				}
			}
		}
		return lemmas;
	}

	private static String tagClass(String tag) {
		switch (tag) {
			case "n": case "prop": return "N";
			case "v": return "V";
			case "adj": return "A";
			case "art": case "det": return "D";
			case "pers": case "indp": return "P";
			case "num": return "Z";
			default: return null;
		}
	}
}
