package portuguese;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

	static Server server;
	static int port;

	@BeforeAll
	static void start() throws IOException {
		port = freePort();
		server = new Server("127.0.0.1", port, new Parser());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket closes before the number is
		// returned, so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends a request and returns the body, URL-decoded; a POST sends postBody as the given type. */
	static String request(int port, String query, String postBody, String type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + query).openConnection();
		if (postBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type + "; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			// The body is read as ASCII and then percent-decoded as UTF-8, so assertions see
			// accented text as typed.
			return URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII), StandardCharsets.UTF_8);
		}
	}

	/** Checks a "##" line and ten-column rows; returns the rows' given column. */
	static List<String> rows(String body, String sentence, int column) {
		String[] lines = body.split("\n");
		assertEquals("##\t" + sentence, lines[0]);
		return Arrays.stream(lines).skip(1).map(l -> {
			// split drops trailing empty strings, so a row whose last columns are empty would fail
			// the count of ten.
			String[] cols = l.split("\t");
			assertEquals(10, cols.length, l);
			return cols[column];
		}).toList();
	}

	@Test
	void getWithoutLevelAnswersAllTenColumns() throws IOException {
		String body = request(port, "?msg=" + URLEncoder.encode("Maria gosta do livro novo.", StandardCharsets.UTF_8), null, null);
		assertEquals(List.of("Maria", "gostar", "de", "o", "livro", "novo", "."), rows(body, "Maria gosta do livro novo.", 2));
		// Column 9 of the third row, the "de" of "do", carries the contraction note.
		assertEquals("contraction", rows(body, "Maria gosta do livro novo.", 9).get(2));
		// Column 6 holds heads; exactly one "0" means one root.
		assertEquals(1, rows(body, "Maria gosta do livro novo.", 6).stream().filter("0"::equals).count());
	}

	@Test
	void rawPostIsSplitIntoParameters() throws IOException {
		// This raw body is not percent-encoded: spaces and "ç", "ã" pass as they are, while & and
		// = still separate the parameters.
		String body = request(port, "", "msg=As meninas comeram as maçãs vermelhas.&processing_level=ID;FORM;LEMMA;UPOS", "text/plain");
		assertEquals(List.of("As", "menina", "comer", "o", "maçã", "vermelho", "."), rows(body, "As meninas comeram as maçãs vermelhas.", 2));
		assertEquals(List.of("ART", "N", "V", "ART", "N", "ADJ", "PU"), rows(body, "As meninas comeram as maçãs vermelhas.", 3));
	}

	@Test
	void percentEncodedPostValuesAreDecodedInARawBodyAndInAForm() throws IOException {
		String sentence = "Maria escreveu a=b & c.";
		// Encoding stops the "=" and "&" in the sentence from splitting the parameters; both
		// content types must then decode them back.
		String post = "msg=" + URLEncoder.encode(sentence, StandardCharsets.UTF_8) + "&processing_level=ID;FORM";
		for (String type : List.of("text/plain", "application/x-www-form-urlencoded")) {
			assertEquals(List.of("Maria", "escreveu", "a", "=b", "&", "c", "."), rows(request(port, "", post, type), sentence, 1));
		}
	}

	@Test
	void requestWithoutMsgGetsAnEmptyBody() throws IOException {
		// With no msg the server answers with an empty body rather than an error.
		assertEquals("", request(port, "?processing_level=ID", null, null));
	}
}
