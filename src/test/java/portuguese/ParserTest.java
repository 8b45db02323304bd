/*
 * Runs Parser on single Portuguese sentences and checks tokens, tags, lemmas and dependency heads
 * for each processing level. One Parser is built before all tests and shared. parse asks for one
 * level and insists on exactly one sentence, and column maps each word to a string so a whole
 * column compares with a List.of. The last test also checks that the path and TaggerConfig
 * constructors and Parser_bkp agree with the shared parser.
 */
package portuguese;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import annotations.SMSentence;
import annotations.SMWord;
import edu.stanford.nlp.tagger.maxent.TaggerConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParserTest {

	/**
	 * Level for the tagging tests; with it, PoS tags come back with features joined by "|", as in
	 * "V|PR|3S|IND".
	 */
	static final String TAGS = "ID;FORM;UPOS;FEATS;MISC";

	static Parser parser;

	@BeforeAll
	static void load() {
		parser = new Parser();
	}

	static SMSentence parse(Parser p, String text, String level) {
		List<SMSentence> sentences = p.process(text, new HashMap<>(Map.of("processing_level", level)));
		assertEquals(1, sentences.size());
		return sentences.get(0);
	}

	static List<String> column(SMSentence s, Function<SMWord, Object> f) {
		List<String> ret = new ArrayList<>();
		for (SMWord w : s.getWords()) {
			// String.valueOf turns ints into text and a null into "null".
			ret.add(String.valueOf(f.apply(w)));
		}
		return ret;
	}

	@Test
	void tokensOnlyKeepsContractionsWholeAndMarksTheWordAfterAHyphen() {
		SMSentence s = parse(parser, "Gosto do guarda-chuva na mesa.", "ID;FORM");
		assertEquals(List.of("Gosto", "do", "guarda", "chuva", "na", "mesa", "."), column(s, SMWord::getSurface));
		// The word after a hyphen gets its own 0-based position, here 3 for "chuva"; every other
		// word gets -1.
		assertEquals(List.of("-1", "-1", "-1", "3", "-1", "-1", "-1"), column(s, SMWord::getHifen));
		// UPOS is not in the level, so no tag is set.
		assertNull(s.get(1).getPoSTag());
	}

	@Test
	void tagsSplitContractionsAndJoinTheFeatureTags() {
		SMSentence s = parse(parser, "Maria gosta do livro novo.", TAGS);
		assertEquals(List.of("Maria", "gosta", "de", "o", "livro", "novo", "."), column(s, SMWord::getSurface));
		assertEquals(List.of("PROP|F|S", "V|PR|3S|IND", "PRP", "ART|M|S", "N|M|S", "ADJ|M|S", "PU"), column(s, SMWord::getPoSTag));
		// Only "de", the first part split from "do", carries a contraction mark.
		assertEquals(List.of("-1", "-1", "4", "-1", "-1", "-1", "-1"), column(s, SMWord::getContraction));
	}

	@Test
	void hyphenMarkStaysOnTheWordAfterTheHyphenWhenContractionsAreSplit() {
		SMSentence s = parse(parser, "Gosto do guarda-chuva na mesa.", TAGS);
		assertEquals(List.of("Gosto", "de", "o", "guarda", "chuva", "em", "a", "mesa", "."), column(s, SMWord::getSurface));
		// Splitting "do" moves "chuva" from position 3 to 4, and its mark moves with it.
		assertEquals(List.of("-1", "-1", "-1", "-1", "4", "-1", "-1", "-1", "-1"), column(s, SMWord::getHifen));
	}

	@Test
	void lemmasComeFromTheDictionaryExceptForClosedClasses() {
		SMSentence s = parse(parser, "As meninas comeram as maçãs vermelhas.", "ID;FORM;LEMMA;UPOS");
		// Lowercase "as" maps to "o", while the first word "As" keeps its surface form.
		assertEquals(List.of("As", "menina", "comer", "o", "maçã", "vermelho", "."), column(s, SMWord::getLemma));
		s = parse(parser, "Gosto do guarda-chuva na mesa.", "ID;FORM;LEMMA;UPOS");
		// Read against the surface list, get(2) is the "de" split from "do".
		assertEquals("de", s.get(2).getLemma());
	}

	@Test
	void dependencyParseGivesOneRootAndHeadsInsideTheSentence() {
		SMSentence s = parse(parser, "Os alunos tinham estudado muito para a prova.", "ID;FORM;UPOS;HEAD;DEPREL");
		// Eight words and the full stop; "para a" is not a contraction, so nothing is split.
		assertEquals(9, s.size());
		int roots = 0;
		for (SMWord w : s.getWords()) {
			assertNotNull(w.getDependency());
			// Head 0 marks the root; every head must lie between 0 and the sentence size.
			if (w.getParent() == 0) {
				roots++;
				assertEquals("root", w.getDependency());
			}
			assertTrue(w.getParent() >= 0 && w.getParent() <= s.size());
		}
		assertEquals(1, roots);
	}

	@Test
	void otherConstructorsAndTheOlderPipelineGiveTheSameTags() {
		String[] paths = {Config.shortPOSMaxentTagger, Config.verbConjMaxentTagger, Config.pngMaxentTagger, Config.caseModeMaxentTagger};
		TaggerConfig[] configs = new TaggerConfig[4];
		for (int i = 0; i < 4; i++) {
			configs[i] = new TaggerConfig("-model", paths[i]);
		}
		List<String> expected = column(parse(parser, "Maria gosta do livro novo.", TAGS), SMWord::getPoSTag);
		// The same four tagger models, first passed as paths and then wrapped in TaggerConfig
		// objects.
		Parser byPath = new Parser(paths[0], paths[1], paths[2], paths[3], Config.DependencyParserModelFile, Config.ReTokenizer);
		Parser byConfig = new Parser(configs[0], configs[1], configs[2], configs[3], Config.DependencyParserModelFile, Config.ReTokenizer);
		assertEquals(expected, column(parse(byPath, "Maria gosta do livro novo.", TAGS), SMWord::getPoSTag));
		assertEquals(expected, column(parse(byConfig, "Maria gosta do livro novo.", TAGS), SMWord::getPoSTag));

		// Parser_bkp is given an empty map, so it receives no processing_level.
		SMSentence old = new Parser_bkp().process("Maria gosta do livro novo.", Map.of()).get(0);
		assertEquals(expected, column(old, SMWord::getPoSTag));
		assertEquals(List.of("Maria", "gostar", "de", "o", "livro", "novo", "."), column(old, SMWord::getLemma));
		assertEquals(4, old.get(3).getContraction());
		// In this pipeline the root's head is -1, not 0 as in Parser.
		assertEquals(1, old.getWords().stream().filter(w -> w.getParent() == -1).count());
	}
}
