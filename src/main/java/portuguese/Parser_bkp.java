/*
 * Turns raw Portuguese text into dependency-parsed SMSentence objects by chaining four maxent
 * taggers, a contraction splitter, a neural dependency parser and a lemmatizer. process splits the
 * text into sentences and tokens and tags the tokens with the contracted-POS model. reTokenizer
 * then splits listed contractions into two tokens, the three feature models re-tag the new token
 * list, and join merges all four tags into one label per token. The parsed dependencies become
 * SMWord entries whose lemmas, contraction and hyphen links, parents and daughters are filled in
 * afterwards.
 */
package portuguese;

import annotations.SMSentence;
import annotations.SMWord;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.parser.nndep.DependencyParser;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.tagger.maxent.TaggerConfig;
import edu.stanford.nlp.trees.GrammaticalRelation;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.TypedDependency;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lemma.Lemmatizer;

public class Parser_bkp {

	/**
	 * Parent value that process stores for words whose governor index is 0, the parse root.
	 */
	public static int root = -1;
	private DependencyParser parser;
	private MaxentTagger shortPOS;
	private MaxentTagger verbConj;
	private MaxentTagger png;
	private MaxentTagger caseMode;
	/**
	 * Stays null if the Lemmatizer constructor throws; getLemmas then falls back to the surface
	 * forms.
	 */
	private Lemmatizer LemPORT;
	/**
	 * Contraction table keyed by "surface/firstTag", each value holding the combined tag and the
	 * two expanded tokens; filled by setReTokenizer.
	 */
	private Map<String, String[]> reTokenizer;

	/**
	 * Loads every model from fixed paths under resources, resolved against the working directory.
	 */
	public Parser_bkp() { // Default model files
		this.shortPOS = new MaxentTagger("resources/ud-pt-pos_tagger_POS_Contracted.dat");
		this.verbConj = new MaxentTagger("resources/ud-pt-pos_tagger_1.dat");
		this.png = new MaxentTagger("resources/ud-pt-pos_tagger_2.dat");
		this.caseMode = new MaxentTagger("resources/ud-pt-pos_tagger_3.dat");
		this.parser = DependencyParser.loadFromModelFile("resources/dep-parser_pt-ud_7_new_vectors");
		this.setReTokenizer("resources/lista_de_contracoes-PT.csv");
		try {
			this.LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same setup as the default constructor but with caller-supplied paths; the morphoFeats model
	 * becomes the png tagger.
	 */
	public Parser_bkp(String shortPoS_model_maxent, String verbConj_model_maxent, String morphoFeats_model_maxent, String caseMode_model_maxent, String depParser_model, String listOfContractions) {
		this.shortPOS = new MaxentTagger(shortPoS_model_maxent);
		this.verbConj = new MaxentTagger(verbConj_model_maxent);
		this.png = new MaxentTagger(morphoFeats_model_maxent);
		this.caseMode = new MaxentTagger(caseMode_model_maxent);
		this.parser = DependencyParser.loadFromModelFile(depParser_model);
		this.setReTokenizer(listOfContractions);
		try {
			this.LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the taggers from TaggerConfig objects instead of model paths; the parser and
	 * contraction table still come from files.
	 */
	public Parser_bkp(
			TaggerConfig shortPoS_model_maxent, TaggerConfig verbConj_model_maxent, TaggerConfig morphoFeats_model_maxent, TaggerConfig caseMode_model_maxent, String depParser_model, String listOfContractions) {
		this.shortPOS = new MaxentTagger(shortPoS_model_maxent);
		this.verbConj = new MaxentTagger(verbConj_model_maxent);
		this.png = new MaxentTagger(morphoFeats_model_maxent);
		this.caseMode = new MaxentTagger(caseMode_model_maxent);
		this.parser = DependencyParser.loadFromModelFile(depParser_model);
		this.setReTokenizer(listOfContractions);
		try {
			this.LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges four parallel tag lists into one label per token, so every list must be index-aligned
	 * with pos. Extra tags are appended after "|" according to the short tag's prefix: verb tags
	 * for V and AUX, png tags for V, AUX, N, ADJ, PROP, INDP, ART, DET and PERS, and case-mode
	 * tags for V, AUX and PERS. Any "_" tag is skipped. Example: short tag "V" with verb "a", png
	 * "_" and case "c" gives "V|a|c".
	 */
	private List<TaggedWord> join(List<TaggedWord> pos, List<TaggedWord> verb, List<TaggedWord> png, List<TaggedWord> cm) {
		List<TaggedWord> ret = new ArrayList<>();

		for (int i = 0; i < pos.size(); i++) {
			String label = pos.get(i).tag();

			if (label.startsWith("V") || label.startsWith("AUX")) {
				if (!verb.get(i).tag().equals("_")) {
					label += "|" + verb.get(i).tag();
				}
			}

			if (label.startsWith("V") || label.startsWith("AUX") || // common verbs
					label.startsWith("N") || label.startsWith("ADJ") ||
					label.startsWith("PROP") || label.startsWith("INDP") ||
					label.startsWith("ART") || label.startsWith("DET") || // articles
					label.startsWith("PERS")) {
				if (!png.get(i).tag().equals("_")) {
					label += "|" + png.get(i).tag();
				}
			}

			if (label.startsWith("V") || label.startsWith("AUX") || label.startsWith("PERS")) {
				if (!cm.get(i).tag().equals("_")) {
					label += "|" + cm.get(i).tag();
				}
			}

			ret.add(new TaggedWord(pos.get(i).value(), label));
		}

		return ret;
	}

	/**
	 * Tags starting with K, PRP, PU or ADV return false, and process then uses the surface form as
	 * the lemma.
	 */
	private boolean isLemmatizable(String posLabel){
		return !(posLabel.startsWith("K") || posLabel.startsWith("PRP") || posLabel.startsWith("PU") || posLabel.startsWith("ADV"));
	}

	public List<SMSentence> process(String text, Map<String, String> parms) {
		// Line breaks and tabs become spaces, and other control characters are removed before splitting.
		text = text.replaceAll("[\n\t]", " ");
		text = text.replaceAll("\\p{C}", "");

		List<SMSentence> ret = new ArrayList<>();

		// Splits on whitespace after '.', '?' or '!', except where the stop ends a pattern like
		// "e.g." or a capitalised abbreviation such as "Dr.", so "Dr. X" stays in one sentence.
		String[] cols = text.split("(?<!\\w\\.\\w.)(?<![A-Z][a-z]\\.)(?<=\\.|\\?|\\!)\\s"); // splitting sentence!
		List<List<HasWord>> sentences = new ArrayList<>();
		List<List<Integer>> hifens = new ArrayList<>();
		List<String> lstSentences = new ArrayList<>();

		/* --------------------------------
		 * Splitting words and marking hifens
		 * -------------------------------- */
		for (String s : cols) {
			lstSentences.add(s);
			List<Integer> hifen = new ArrayList<>();
			List<HasWord> newSentence = new ArrayList<>();
			// Splits on spaces, before every punctuation character and after each parenthesis, so
			// "guarda-chuva" yields "guarda" and "-chuva"; only the second token holds the dash,
			// so it gets flag 1 and loses the dash.
			String[] split = s.split(" |(?=\\p{Punct})|(?<=(\\(|\\)))");
			for (String w : split) {
				if (w.length() > 0) {
					if (w.contains("-")) { // it was hifenized!
						hifen.add(1);
						w = w.replace("-", "");
					} else {
						hifen.add(-1);
					}

					newSentence.add(new TaggedWord(w.trim()));
				}
			}
			hifens.add(hifen);
			sentences.add(newSentence);
		}

		for (int si = 0; si < sentences.size(); si++) {
			List<HasWord> sentence = sentences.get(si);
			List<Integer> hifen = hifens.get(si);


			List<TaggedWord> tagged = shortPOS.tagSentence(sentence);
			List<Integer> contractions = new ArrayList<>();
			// reTokenizer may insert tokens, so contractions receives each token's original
			// position and hifen gains matching entries to stay index-aligned with tagged.
			tagged = reTokenizer(tagged, contractions, hifen);

			// The feature taggers re-tag bare words so that their outputs align with the
			// re-tokenized list.
			List<HasWord> sent = new ArrayList<>();
			for (TaggedWord t : tagged) {
				sent.add(new TaggedWord(t.value()));
			}

			List<TaggedWord> verbTags = verbConj.tagSentence(sent);
			List<TaggedWord> pngTags = png.tagSentence(sent);
			List<TaggedWord> caseTags = caseMode.tagSentence(sent);

			List<TaggedWord> tagged1 = join(tagged, verbTags, pngTags, caseTags);

			SMSentence s = new SMSentence(si, lstSentences.get(si));
			ret.add(s);

			Map<Integer, SMWord> map = new HashMap<>();

			GrammaticalStructure gs = parser.predict(tagged1);

			for (TypedDependency t : gs.allTypedDependencies()) {
				SMWord w = new SMWord();
				w.setIndex(t.dep().index());
				w.setLemma(t.dep().lemma());
				w.setSurface(t.dep().value());
				w.setPoSTag(t.dep().tag());
				w.setParent(t.gov().index());
				w.setDependency(t.reln().getShortName());
				w.setDependencyName(t.reln().getLongName());
				w.setDependencyTypes(getAllParents(t.reln()));

				// Keyed by the 1-based token index so the next loop can read words in sentence
				// order; that loop assumes the indexes run from 1 to map.size() without gaps.
				map.put(t.dep().index(), w);
			}

			String[] surf = new String[map.size()];
			String[] pos = new String[map.size()];

			for (int i = 1; i <= map.size(); i++) {
				SMWord word = map.get(i);
				s.addWord(word);
				surf[i - 1] = word.getSurface();
				// Builds the tag format passed to the lemmatizer: lowercased, aux renamed to v,
				// the first two parts kept for verbs and up to three for nouns, joined by "-".
				// Example: "AUX|a|b" becomes "v-a", "N|x|y" becomes "n-x-y" and "ADJ|z" becomes
				// "adj".
				String p = tagged1.get(i - 1).tag().toLowerCase().replace("aux", "v");
				if (p.startsWith("v|")) {
					p = p.split("\\|")[0] + "-" + p.split("\\|")[1];
				} else if (p.startsWith("n|")) {
					if (p.split("\\|").length == 2){
						p = p.split("\\|")[0] + "-" + p.split("\\|")[1];
					} else {
						p = p.split("\\|")[0] + "-" + p.split("\\|")[1] + "-" + p.split("\\|")[2];
					}
				} else {
					p = p.split("\\|")[0];
				}

				pos[i - 1] = p;

				// tokens split from the same contraction share one original position
				if (i < map.size()) {
					// Only the first token of a split pair is marked, and it points to its
					// partner's index.
					if (contractions.get(i - 1).equals(contractions.get(i))) {
						word.setContraction(word.getIndex() + 1);
					}
				}

				// This token followed a hyphen in the word split, so it records the index of the
				// token before it.
				if (hifen.get(i - 1) > 0) {
					word.setHifen(word.getIndex() - 1);
				}
			}

			String[] lemmas = getLemmas(surf, pos);

			for (int i = 1; i <= s.size(); i++) {
				SMWord aux = s.get(i);

				if (isLemmatizable(aux.getPoSTag())){
					aux.setLemma(lemmas[i-1]);
				} else {
					aux.setLemma(aux.getSurface());
				}

				// Governor 0 means the parse root, so those words get root; all other words are
				// registered as daughters of their governor.
				int p = aux.getParent();
				if (p > 0) {
					s.get(p).setDaughter(aux.getIndex());
				} else {
					aux.setParent(root);
				}
			}
		}

		return ret;
	}

	/**
	 * Replaces each token whose "surface/tag" key is in the contraction table with two tokens,
	 * tagged from the combined tag split on "+". Both new tokens get the same position number, and
	 * the original token's hyphen flag is duplicated in place. Other tokens pass through with
	 * their own position.
	 */
	private List<TaggedWord> reTokenizer(List<TaggedWord> original, List<Integer> positions, List<Integer> hifen) {
		List<TaggedWord> ret = new ArrayList<>();
		int position = 0;

		for (TaggedWord w : original) {
			if (this.reTokenizer.containsKey(w.value() + "/" + w.tag())) {
				String[] info = this.reTokenizer.get(w.value() + "/" + w.tag());

				TaggedWord w1 = new TaggedWord(info[1], info[0].split("\\+")[0]);
				TaggedWord w2 = new TaggedWord(info[2], info[0].split("\\+")[1]);

				ret.add(w1);
				ret.add(w2);
				positions.add(position);
				positions.add(position);
				// After both parts are added, ret.size() - 2 is the first part's index, which is
				// also where the original token's flag now sits in hifen, because earlier
				// insertions shifted both lists equally.
				Integer h = hifen.get(ret.size() - 2);
				hifen.add(ret.size() - 2, h);
				position++;
			} else {
				ret.add(w);
				positions.add(position);
				position++;
			}
		}

		return ret;
	}

	/**
	 * Walks up the relation hierarchy from the direct parent, so the relation itself is excluded;
	 * the result is List.toString output such as "[a, b]", or "[]" when there is no parent.
	 */
	private String getAllParents(GrammaticalRelation reln) {
		GrammaticalRelation p = reln.getParent();
		List<String> parent = new ArrayList<String>();

		while (p != null){
			parent.add(p.getShortName());
			p = p.getParent();
		}

		return parent.toString();
	}

	/**
	 * Falls back to the surface forms when lemmatization throws, including the case where LemPORT
	 * failed to load.
	 */
	private String[] getLemmas(String[] surf, String[] pos) {
		String[] lemmas = surf;
		try {
			lemmas = this.LemPORT.lemmatize(surf, pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lemmas;
	}

	/**
	 * Reads tab-separated lines holding the surface form, a combined tag "A+B" and the two
	 * expanded tokens. The key uses only the tag part before "+", because reTokenizer looks words
	 * up by their contracted-POS tag. A failure, such as a line with fewer than four columns, is
	 * printed and leaves the lines read so far in the map.
	 */
	private Map<String, String[]> setReTokenizer(String file) {
		try {
			this.reTokenizer = new HashMap<>();
			try (BufferedReader f = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"))) {
				String ln = f.readLine();

				while (ln != null) {
					String[] cols = ln.split("\t");
					String pos = cols[1];
					pos = pos.split("\\+")[0];
					String[] info = {cols[1], cols[2], cols[3]};
					this.reTokenizer.put(cols[0] + "/" + pos, info);
					ln = f.readLine();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
