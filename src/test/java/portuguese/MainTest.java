/*
 * Runs Main and Server in child JVMs and checks what they print or serve. start builds the command
 * from the running JVM's java binary and class path. getFromProcess retries ServerTest.request
 * until the child's server accepts, then always ends the child. The single-mode test reads the
 * child's standard output instead of a socket.
 */
package portuguese;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program's two main classes as their own processes, as the README does. */
class MainTest {

	@TempDir
	Path dir;

	static Process start(String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Standard error is discarded rather than piped, since a pipe nobody reads can fill up and
		// stall the child.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	/** Polls the server until it answers a GET, then stops its process. */
	static String getFromProcess(Process p, int port, String text) throws Exception {
		try {
			for (int i = 0; ; i++) {
				try {
					return ServerTest.request(port, "?msg=" + URLEncoder.encode(text, StandardCharsets.UTF_8), null, null);
				} catch (ConnectException e) {
					// Gives up once the child has died or after about 300 retries of 200 ms,
					// roughly a minute; until then a refused connection means the server is still
					// starting.
					if (i > 300 || !p.isAlive()) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
		} finally {
			// Runs whether the request succeeded or failed, and waitFor makes sure no child
			// outlives the test.
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void singleModePrintsRowsForTheInputFile() throws Exception {
		Path config = Files.writeString(dir.resolve("single.config"), "parsingMode = single\n");
		Path input = Files.writeString(dir.resolve("input.txt"), "Maria gosta do livro novo.\n");
		Process p = start("portuguese.Main", config.toString(), input.toString(), "ID;FORM;UPOS");
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertEquals(List.of("PROP", "V", "PRP", "ART", "N", "ADJ", "PU"), ServerTest.rows(out.trim(), "Maria gosta do livro novo.", 3));
	}

	@Test
	void serverMainServesOnTheGivenPort() throws Exception {
		int port = ServerTest.freePort();
		String body = getFromProcess(start("portuguese.Server", "" + port), port, "Maria gosta do livro novo.");
		assertEquals(List.of("PROP", "V", "PRP", "ART", "N", "ADJ", "PU"), ServerTest.rows(body, "Maria gosta do livro novo.", 3));
	}

	@Test
	void mainServesOnThePortAfterTheConfigPath() throws Exception {
		int port = ServerTest.freePort();
		// Column 1 is FORM: the hyphenated "deu-me" comes back as two tokens.
		String body = getFromProcess(start("portuguese.Main", "passport.config", "" + port), port, "Ele deu-me dois livros.");
		assertEquals(List.of("Ele", "deu", "me", "dois", "livros", "."), ServerTest.rows(body, "Ele deu-me dois livros.", 1));
	}
}
