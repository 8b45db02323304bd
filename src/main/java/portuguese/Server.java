/*
 * Serves the Parser over HTTP with NanoHTTPD and answers each request's "msg" parameter with a
 * URL-encoded, tab-separated table of ten columns per token. serve merges the GET and POST
 * parameters, process truncates and parses the text, and smsentence2csv formats the resulting
 * sentences. main builds the parser from Config settings and starts the server on the given port
 * and host.
 */
package portuguese;

import annotations.SMSentence;
import annotations.SMWord;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class Server extends NanoHTTPD {

	private Parser parser;

	/**
	 * Starts listening as soon as it is constructed; the false flag runs the listener as a
	 * non-daemon thread, which keeps the JVM alive after main returns. A startup failure is only
	 * printed.
	 */
	public Server(String hostname, int port, Parser parser){
		super(hostname, port);

		try {
			this.parser = parser;
			start(SOCKET_READ_TIMEOUT, false);
			System.out.println("\nRunning! Point your browsers to " + hostname + " : " + port);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> parms = session.getParms();
		System.out.println(session.getMethod());
		if (session.getMethod().equals(Method.POST)) {
			try {
				// Rebuilds parms by re-splitting every value on & and = and URL-decoding each value;
				// a value keeps any further "=". Parameters NanoHTTPD decoded itself are added last.
				session.parseBody(parms);

				Collection<String> collections = parms.values();
				System.out.println(parms);

				parms = new Hashtable<String, String>();

				for (String val : collections){
					String[] terms = val.split("&");
					for (String term : terms){
						System.out.println(term);
						String[] aux = term.split("=", 2);
						parms.put(aux[0], aux.length > 1 ? decodePercent(aux[1]) : "");
					}
				}
				parms.putAll(session.getParms());
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (NanoHTTPD.ResponseException e1) {
				e1.printStackTrace();
			}
		}
		// Supplies a default column list when the client sends none.
		if (!parms.containsKey("processing_level")) {
			parms.put("processing_level", "ID;FORM;LEMMA;UPOS;XPOS;FEATS;HEAD;DEPREL;DEPS;MISC");
		}
		System.out.println(parms);
		String[] msg = this.process(parms);
		// newFixedLengthResponse takes the MIME type before the body, hence msg[1] comes before
		// msg[0]; the added headers allow cross-origin calls from any origin.
		Response response = newFixedLengthResponse(Status.OK, msg[1], msg[0]);
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
		response.addHeader("Access-Control-Max-Age", "86400");
		response.addHeader("Content-Security-Policy-Report-Only", "script-src 'self'; report-to csp-reporting-endpoint");

		try {
			// Discards any request bytes still available after the response is built.
			InputStream is = session.getInputStream();
			is.skip(is.available());
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("ANS: " + response.getStatus() + "++" + response.getMimeType() + "**" + response.getData());
		return response;
	}

	private String[] process(Map<String, String> parms) {
		// A request without "msg" gets an empty text/html body.
		String text = parms.get("msg");

		if (text == null) {
			String[] empty = {"", "text/html"};
			return empty;
		}

		// Caps the input at 1000 characters, so a 1500-character message is parsed from its first
		// 1000 only.
		if (text.length() > 1000) {
			text = text.substring(0, 1000);
		}

		List<SMSentence> ans = this.parser.process(text, parms);

		String csv = this.smsentence2csv(ans);

		try {
			// URLEncoder turns spaces into "+", which are then rewritten as "%20"; literal plus
			// signs are already encoded as "%2B" and are unaffected.
			csv = URLEncoder.encode(csv, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String[] aux = {csv, "text/html"};
		return aux;
	}

	/**
	 * Writes each sentence as a "##" header line with the original text. Each word then gets one
	 * line with ID, FORM, LEMMA, UPOS, XPOS, FEATS, HEAD, DEPREL, DEPS and MISC separated by tabs,
	 * plus a trailing tab. A blank line follows each sentence.
	 */
	private String smsentence2csv(List<SMSentence> ans) {
		StringBuffer ret = new StringBuffer();

		for (SMSentence sent : ans) {
			ret.append("##\t" + sent.getOrignal() + "\n");
			List<SMWord> words  = sent.getWords();

			for (int i = 0; i < words.size(); i++) {
				SMWord word = words.get(i);
				String pos = word.getPoSTag();
				String feats = "_";

				// A tag like "V|a|b" is split at the first "|" into UPOS "V" and FEATS "a|b"; tags
				// without "|" keep FEATS as "_".
				if (pos != null && pos.contains("|")) {
					feats = pos.substring(pos.indexOf("|") + 1, pos.length());
					pos = pos.substring(0, pos.indexOf("|"));
				}

				int parent = word.getParent();
				// Root attachments are stored as Parser.root and written out as head 0.
				if (parent == Parser.root) parent = 0;

				String misc = "_";

				if (word.getContraction() > 0 && word.getHifen() > 0) {
					misc = "contraction;hifen";
				} else if (word.getContraction() > 0) {
					misc = "contraction";
				} else if (word.getHifen() > 0) {
					misc = "hifen";
				}

				// IDs are the list position plus one, not the stored word index.
				String ID = "" + (i + 1);
				String FORM = word.getSurface();
				String LEMMA = word.getLemma();
				String UPOS = pos;
				String XPOS = "_";
				String FEATS = feats;
				String HEAD = "" + parent;
				String DEPREL = word.getDependency();
				String DEPS = "_";
				String MISC = misc;

				ret.append(ID + "\t" + FORM + "\t" + LEMMA + "\t" + UPOS + "\t" + XPOS + "\t" + FEATS + "\t" + HEAD + "\t" + DEPREL + "\t" + DEPS + "\t" + MISC + "\t" + "\n");
			}

			ret.append("\n");
		}

		return ret.toString();
	}

	public static void main(String[] args) {
		System.out.println(new Date().toString());
		if (args != null && args.length > 0) {
			System.out.println("running from parameterized values");
		}

		Integer port = 5000;
		if (args != null && args.length > 0) {
			port = Integer.valueOf(args[0]);
		}
		String ip = "127.0.0.1";
		if (args != null && args.length > 1) {
			ip = args[1];
		}
		Parser parser = new Parser(Config.shortPOSMaxentTagger, Config.verbConjMaxentTagger, Config.pngMaxentTagger, Config.caseModeMaxentTagger, Config.DependencyParserModelFile, Config.ReTokenizer);
		new Server(ip, port, parser);
	}
}
