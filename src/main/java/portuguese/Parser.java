/*
 * Turns raw text into SMSentence objects at a depth chosen by the processing_level entry of the
 * parameter map: tokens only, part-of-speech tags, dependency relations, and lemmas. getSentences
 * first splits the text into sentences and tokens, and flags each token that held a hyphen.
 * Tagging runs the contracted-tag model and splits contractions using a table read from a
 * tab-separated file. It then runs three more taggers, whose labels are joined onto each tag with
 * "|". The dependency parser and the lemmatizer consume those joined tags. Each sentence's hyphen
 * list is shared state: retokenizing grows it in place so it keeps one entry per final word, and
 * the later word-building loops index it.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lemma.Lemmatizer;

public class Parser {

    /**
     * Parent value that setLemmas gives to every word whose parent index is not positive, marking
     * it as a sentence root.
     */
    public static int root = -1;

	private DependencyParser parser;

	/**
	 * The base tagger gives contracted tags; the other three give labels that join appends in the
	 * order verbConj, png, caseMode.
	 */
	private MaxentTagger shortPOS;
	private MaxentTagger verbConj;
	private MaxentTagger png;
	private MaxentTagger caseMode;

	/**
	 * Stays null if the Lemmatizer constructor throws; getLemmas then falls back to surface forms.
	 */
	private Lemmatizer LemPORT;

	/**
	 * Maps "surface/firstTag" to {combined tag "A+B", first part, second part}; setReTokenizer
	 * fills it.
	 */
	private Map<String, String[]> reTokenizer;


	/**
	 * Loads every model from fixed paths under resources; a failing Lemmatizer is only printed, so
	 * lemmas then equal surfaces.
	 */
	public Parser() {
		shortPOS = new MaxentTagger("resources/ud-pt-pos_tagger_POS_Contracted.dat");
		verbConj = new MaxentTagger("resources/ud-pt-pos_tagger_1.dat");
		png = new MaxentTagger("resources/ud-pt-pos_tagger_2.dat");
		caseMode = new MaxentTagger("resources/ud-pt-pos_tagger_3.dat");

		parser = DependencyParser.loadFromModelFile("resources/dep-parser_pt-ud_7_new_vectors");

		setReTokenizer("resources/lista_de_contracoes-PT.csv");

		try {
			LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Same steps as the default constructor, with model and contraction-list paths given by the
	 * caller.
	 */
	public Parser(final String shortPoS_model_maxent, final String verbConj_model_maxent,
			final String morphoFeats_model_maxent, final String caseMode_model_maxent,
			final String depParser_model, final String listOfContractions) {
		shortPOS = new MaxentTagger(shortPoS_model_maxent);
		verbConj = new MaxentTagger(verbConj_model_maxent);
		png = new MaxentTagger(morphoFeats_model_maxent);
		caseMode = new MaxentTagger(caseMode_model_maxent);

		parser = DependencyParser.loadFromModelFile(depParser_model);

		setReTokenizer(listOfContractions);

		try {
			LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the four taggers from TaggerConfig objects; the parser and contraction list still
	 * come from paths.
	 */
	public Parser(final TaggerConfig shortPoS_model_maxent, final TaggerConfig verbConj_model_maxent,
			final TaggerConfig morphoFeats_model_maxent, final TaggerConfig caseMode_model_maxent,
			final String depParser_model, final String listOfContractions) {
		shortPOS = new MaxentTagger(shortPoS_model_maxent);
		verbConj = new MaxentTagger(verbConj_model_maxent);
		png = new MaxentTagger(morphoFeats_model_maxent);
		caseMode = new MaxentTagger(caseMode_model_maxent);

		parser = DependencyParser.loadFromModelFile(depParser_model);

		setReTokenizer(listOfContractions);

		try {
			LemPORT = new Lemmatizer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private List<TaggedWord> join(final List<TaggedWord> pos, final List<TaggedWord> verb,
								  final List<TaggedWord> png, final List<TaggedWord> cm) {
		// appends the verb, person/number/gender and case/mode labels to the short PoS label

		List<TaggedWord> ret = new ArrayList<TaggedWord>();

		// All four lists must be as long as pos and aligned by index, since each is read at i; a
		// "_" label adds nothing. Example: base "V", verb "A", png "B", case "_" gives "V|A|B";
		// setLemmas relies on this fixed order.
		for (int i = 0; i < pos.size(); i++) {

			String label = pos.get(i).tag();

			if (label.startsWith("V") || label.startsWith("AUX")) {//VERBS, AUXILIARIES
				if (!verb.get(i).tag().equals("_")) {//conjugation
					label += "|" + verb.get(i).tag();
				}
			}

			// These are plain startsWith tests, so any base tag beginning with N, for example,
			// takes the number/gender/person label.
			if (label.startsWith("V") || label.startsWith("AUX") || label.startsWith("N") || label.startsWith("ADJ") || label.startsWith("PROP") || label.startsWith("INDP") || label.startsWith("ART") || label.startsWith("DET") || label.startsWith("PERS")) {//NOUNS, PROPERS, INDEFINITE PRONOUNS, PERSONAL PRONOUNS, ...
				if (!png.get(i).tag().equals("_")) {//number/gender/person
					label += "|" + png.get(i).tag();
				}
			}

			if (label.startsWith("V") || label.startsWith("AUX") || label.startsWith("PERS")) {//VERBS, AUXILIARIES, PERSONAL PRONOUNS
				if (!cm.get(i).tag().equals("_")) {//case/mode
					label += "|" + cm.get(i).tag();
				}
			}

			ret.add(new TaggedWord(pos.get(i).value(), label));
		}

		return ret;

	}

	/**
	 * Receives the joined tag, so only its prefix matters; words refused here keep their surface
	 * as lemma in setLemmas.
	 */
	private boolean isLemmatizable(final String posLabel) {
		return ((!posLabel.startsWith("K")) && //CONJUNCTION
				(!posLabel.startsWith("PRP")) && //PREPOSITION
				(!posLabel.startsWith("PU")) && //PUNCTUATION
				(!posLabel.startsWith("ADV"))); //ADVERB
	}

	/**
	 * parms must hold a processing_level entry, whose text is searched for UPOS, DEPREL or LEMMA;
	 * if none is found, only tokens are produced. Output sentences are numbered from 0 in split
	 * order.
	 */
	public List<SMSentence> process(final String text, final Map<String, String> parms) {
		List<SMSentence> ret = new ArrayList<SMSentence>();

		List<List<HasWord>> sentences = new ArrayList<List<HasWord>>();
		List<List<Integer>> hifens = new ArrayList<>();
		List<String> sentencesOriginal = new ArrayList<String>();

		getSentences(text, sentences, hifens, sentencesOriginal);

		for (int si = 0; si < sentences.size(); si++) {

			List<HasWord> sentence = sentences.get(si);
			// The same list object that reTokenizer grows inside getPoS, so after tagging it is
			// indexed per retokenized word.
			List<Integer> hifen = hifens.get(si);

			// getPoS fills this with the original token position of each retokenized word; two
			// equal neighbours mark one split contraction.
			List<Integer> contractions = new ArrayList<Integer>();

			SMSentence s;

			if (parms.get("processing_level").contains("UPOS") || parms.get("processing_level").contains("DEPREL") || parms.get("processing_level").contains("LEMMA")) {//UPOS

				List<TaggedWord> tagged1 = getPoS(sentence, hifen, contractions);

				if (!parms.get("processing_level").contains("DEPREL")) {//POS
					s = new SMSentence(si, sentencesOriginal.get(si));
					int wIndex = 1;
					for (TaggedWord w : tagged1) {

						SMWord word = new SMWord();
						word.setSurface(w.word());
						word.setPoSTag(w.tag());

						// wIndex is 1-based. Example: a token at position 3 split in two gives
						// contractions [..,3,3,..]; the first half, word k, gets contraction k+1,
						// the index of its second half. The bound stops the lookahead at the last
						// word.
						if ((wIndex < tagged1.size()) && (contractions.get(wIndex - 1).equals(contractions.get(wIndex)))) {
							word.setContraction(wIndex + 1);
						}

						// A flagged word records the index of the word before it, wIndex-1.
						if (hifen.get(wIndex - 1) > 0) {
							word.setHifen(wIndex - 1);
						}

						wIndex++;
						s.addWord(word);

					}
				} else {
					s = getParsing(tagged1, si, sentencesOriginal.get(si), contractions, hifen);
				}

				// Runs after the words exist, because setLemmas reads surfaces from s and tags
				// from tagged1 by the same position.
				if (parms.get("processing_level").contains("LEMMA")) {
					setLemmas(s, tagged1);
				}

			} else {//TK
				// Token-only path: nothing is retokenized, so hifen still matches the sentence one
				// to one.
				s = new SMSentence(si, sentencesOriginal.get(si));
				int wIndex = 1;
				for (HasWord w : sentence) {

					SMWord word = new SMWord();
					word.setSurface(w.word());
					if (hifen.get(wIndex - 1) > 0) {
						word.setHifen(wIndex - 1);
					}

					wIndex++;
					s.addWord(word);
				}
			}
			ret.add(s);
		}

		return ret;

	}

	private void setLemmas(final SMSentence s, final List<TaggedWord> tagged1) {

		// Both arrays assume s holds exactly as many words as tagged1, in the same order.
		String[] surf = new String[s.size()];
		String[] pos = new String[s.size()];

		for (int i = 1; i <= s.size(); i++) {
			SMWord word = s.get(i);
			surf[i - 1] = word.getSurface();

			// Lowercases the tag and maps any "aux" to "v", then rewrites it in dash form: verbs
			// keep two fields, nouns two or three, others only the base. Example: "N|X|Y" becomes
			// "n-x-y", and "AUX|X|Y" becomes "v-x".
			String p = tagged1.get(i - 1).tag().toLowerCase().replace("aux", "v");
			if (p.startsWith("v|")) {
				p = p.split("\\|")[0] + "-" + p.split("\\|")[1];
			} else if (p.startsWith("n|")) {
				if (p.split("\\|").length == 2) {
					p = p.split("\\|")[0] + "-" + p.split("\\|")[1];
				} else {
					p = p.split("\\|")[0] + "-" + p.split("\\|")[1] + "-" + p.split("\\|")[2];
				}
			} else {
				p = p.split("\\|")[0];
			}
			pos[i - 1] = p;

		}

		String[] lemmas = getLemmas(surf, pos);

		for (int i = 1; i <= s.size(); i++) {
			SMWord aux = s.get(i);

			if (isLemmatizable(aux.getPoSTag())) {
				aux.setLemma(lemmas[i - 1]);
			} else {
				aux.setLemma(aux.getSurface());
			}

			// Also links each word to its head: a head above 0 gets this word as daughter, and any
			// other word gets root as parent.
			int p = aux.getParent();
			if (p > 0) {
				s.get(p).setDaughter(aux.getIndex());
			} else {
				aux.setParent(root);
			}
		}
	}

	/**
	 * Words are built in the order allTypedDependencies returns them; the contraction and hyphen
	 * lists are read by that iteration count, while the stored targets use the word's own index.
	 */
	private SMSentence getParsing(final List<TaggedWord> tagged1, final int si, final String sentencesOriginal, final List<Integer> contractions, final List<Integer> hifen) {
		SMSentence s = new SMSentence(si, sentencesOriginal);
		GrammaticalStructure gs = parser.predict(tagged1);
		int wIndex = 1;
		Collection<TypedDependency> dependencies = gs.allTypedDependencies();

		for (TypedDependency t : dependencies) {
			SMWord w = new SMWord();

			w.setIndex(t.dep().index());
			w.setLemma(t.dep().lemma());
			w.setSurface(t.dep().value());
			w.setPoSTag(t.dep().tag());

			// A head index of zero or below is later replaced by root in setLemmas, when lemmas
			// are requested.
			w.setParent(t.gov().index());

			w.setDependency(t.reln().getShortName());
			w.setDependencyName(t.reln().getLongName());
			w.setDependencyTypes(getAllParents(t.reln()));

			s.addWord(w);

			if ((wIndex < dependencies.size()) && (contractions.get(wIndex - 1).equals(contractions.get(wIndex)))) {
				w.setContraction(w.getIndex() + 1);
			}

			if (hifen.get(wIndex - 1) > 0) {
				w.setHifen(w.getIndex() - 1);
			}

			wIndex++;

		}

		return s;
	}

	/**
	 * Tags with the contracted-tag model and splits contractions, which fills contractions and
	 * grows hifen. It then retags the split words with the other three models and joins the
	 * labels.
	 */
	private List<TaggedWord> getPoS(final List<HasWord> sentence, final List<Integer> hifen, final List<Integer> contractions) {
		List<TaggedWord> tagged = shortPOS.tagSentence(sentence);
		tagged = reTokenizer(tagged, contractions, hifen);

		List<HasWord> sent = new ArrayList<HasWord>();

		for (TaggedWord t : tagged) {
			// Only the word is kept, so the three taggers see the retokenized surfaces without the
			// first tagger's labels.
			sent.add(new TaggedWord(t.value()));
		}

		List<TaggedWord> verbTags = verbConj.tagSentence(sent);
		List<TaggedWord> pngTags = png.tagSentence(sent);
		List<TaggedWord> caseTags = caseMode.tagSentence(sent);

		return join(tagged, verbTags, pngTags, caseTags);
	}

	/**
	 * Fills three lists in step, one entry per sentence: tokens, hyphen flags (1 if the token held
	 * a hyphen, -1 if not) and the sentence text.
	 */
	private void getSentences(String text, final List<List<HasWord>> sentences, final List<List<Integer>> hifens, final List<String> lstSentences) {
		text = text.replaceAll("[\n\t]", " ");
		// \p{C} drops control, format and other invisible characters; newlines and tabs were
		// already turned into spaces.
		text = text.replaceAll("\\p{C}", "");
		// Splits at whitespace after '.', '?' or '!'. It does not split after a
		// capital-plus-lowercase abbreviation such as "Sr.", or when the four chars before read
		// like "e.g.". Example: "Ele saiu. Ela ficou." gives two sentences.
		String[] cols = text.split("(?<!\\w\\.\\w.)(?<![A-Z][a-z]\\.)(?<=\\.|\\?|\\!)\\s");

		for (String s : cols) {
			lstSentences.add(s);
			List<Integer> hifen = new ArrayList<>();
			List<HasWord> newSentence = new ArrayList<HasWord>();
			// Splits at spaces, before each punctuation mark and after each parenthesis. A hyphen
			// counts as punctuation, so "guarda-chuva" gives "guarda" and "-chuva", and the latter
			// is flagged 1 and stored as "chuva". Empty pieces are skipped and get no flag, which
			// keeps flags aligned with tokens.
			for (String w : s.split(" |(?=\\p{Punct})|(?<=(\\(|\\)))")) { // divide em palavras
				if (w.length() > 0) {
					if (w.contains("-")) {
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

	}

	/**
	 * Walks the tagged tokens; a token whose "surface/tag" key is in the table becomes two tagged
	 * words. positions gets the original token index for each output word, so both halves share
	 * one.
	 */
	private List<TaggedWord> reTokenizer(final List<TaggedWord> original, final List<Integer> positions, final List<Integer> hifen) {
		List<TaggedWord> ret = new ArrayList<TaggedWord>();
		int position = 0;
		for (TaggedWord w : original) {

			if (reTokenizer.containsKey(w.value() + "/" + w.tag())) {
				String[] info = reTokenizer.get(w.value() + "/" + w.tag());
				// info[0] must hold two tags joined by "+"; the first goes to the first half, the
				// second to the second half.
				TaggedWord w1 = new TaggedWord(info[1], info[0].split("\\+")[0]);
				TaggedWord w2 = new TaggedWord(info[2], info[0].split("\\+")[1]);
				ret.add(w1);
				ret.add(w2);

				positions.add(position);
				positions.add(position);

				// Inserts a copy of the hyphen flag at the token's place in the growing list, so
				// hifen grows by one with each split and stays as long as the retokenized list.
				Integer h = hifen.get(ret.size() - 2);
				hifen.add(ret.size() - 2, h);

				position++;
			} else {//fica como esta
				ret.add(w);
				positions.add(position);
				position++;
			}

		}
		return ret;
	}

	/**
	 * Climbs the relation's parent chain, leaving out the relation itself, and returns the short
	 * names in List.toString form, or "[]" when there is no parent.
	 */
	private String getAllParents(final GrammaticalRelation reln) {
		GrammaticalRelation p = reln.getParent();

		List<String> parent = new ArrayList<String>();
		while (p != null) {
			parent.add(p.getShortName());
			p = p.getParent();

		}

		return parent.toString();
	}

	/**
	 * Starts from the surface array, so any exception, including a null lemmatizer, yields the
	 * surface forms as lemmas.
	 */
	private String[] getLemmas(final String[] surf, final String[] pos) {

		String[] lemmas = surf;
		try {
			lemmas = LemPORT.lemmatize(surf, pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lemmas;

	}

	/**
	 * Reads a UTF-8 tab-separated file whose columns are surface, combined tag "A+B", first part
	 * and second part. The key keeps only the tag before "+", since reTokenizer looks keys up with
	 * the tagger's single tag. A later duplicate key overwrites an earlier one, and an error is
	 * printed and keeps the entries read so far. The map lives in the field; the method always
	 * returns null.
	 */
	private Map<String, String[]> setReTokenizer(final String file) {

		try {
			reTokenizer = new HashMap<String, String[]>();

			try (BufferedReader f = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"))) {

				for (String ln = f.readLine(); ln != null; ln = f.readLine()) {

					String[] cols = ln.split("\t");

					String pos = cols[1];
					pos = pos.split("\\+")[0];

					String[] info = {cols[1], cols[2], cols[3]};
					reTokenizer.put(cols[0] + "/" + pos, info);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
