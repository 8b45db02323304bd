/*
 * Checks how Config.load reads a key = value file into Config's static fields, resetting
 * afterwards the fields a file changes. One test loads a missing file and then one with comments,
 * spacing and an empty value; the other swaps System.err to capture the report of an unknown key.
 */
package portuguese;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	@TempDir
	Path dir;

	@AfterEach
	void restoreDefaults() {
		// Config's fields are static and other test classes read them, so values set by a loaded
		// file must not leak into later tests.
		Config.parsingMode = "webserver";
		Config.ReTokenizer = "resources/lista_de_contracoes-PT.csv";
		Config.pngMaxentTagger = "resources/ud-pt-pos_tagger_2.dat";
	}

	@Test
	void keysInTheFileOverrideTheDefaultsEvenWithAnEmptyValueAndAMissingFileKeepsThem() throws Exception {
		Path file = dir.resolve("test.config");
		Files.writeString(file, "# comment\nparsingMode = single # trailing comment\nReTokenizer=other.csv\npngMaxentTagger =\n");

		Config.load(dir.resolve("missing.config").toString());
		assertEquals("webserver", Config.parsingMode);

		Config.load(file.toString());
		assertEquals("single", Config.parsingMode);
		assertEquals("other.csv", Config.ReTokenizer);
		// No line in the file names this key, so it keeps its default.
		assertEquals("resources/ud-pt-pos_tagger_1.dat", Config.verbConjMaxentTagger);
		assertEquals("", Config.pngMaxentTagger);
	}

	@Test
	void anUnknownKeyIsReportedByItsNameAndTheKnownKeysStillApply() throws Exception {
		Path file = dir.resolve("test.config");
		Files.writeString(file, "colour = blue\nparsingMode = single\n");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			Config.load(file.toString());
		} finally {
			// Restored in finally so later output reaches the real stream even if load throws.
			System.setErr(err);
		}
		assertEquals("Invalid parameter: colour", captured.toString().trim());
		assertEquals("single", Config.parsingMode);
	}
}
