/*
 * Command-line entry point that loads settings through Config, builds a Parser from the configured
 * model paths, and then either starts a Server or parses one file. In single mode, the file's text
 * goes to Parser.process along with a processing-level map. The returned SMSentence list is then
 * printed as tab-separated rows with ten CoNLL-U-style columns. args[0] is the config file in both
 * modes, while args[1] and args[2] are the port and IP in server mode but the input file and
 * processing level in single mode.
 */
package portuguese;

import annotations.SMSentence;
import annotations.SMWord;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

	public static void main(String[] args) {
		String configFile = "passport.config";
	
		// With no arguments, the config file defaults to passport.config in the working directory.
		if( args != null &&  args.length  > 0){
			configFile = args[0];
		}

		// This must run before the Parser is built, because the constructor arguments are read
		// from the Config fields. If the file cannot be read, the defaults stay.
		Config.load(configFile);
		
		Parser parser = new Parser(Config.shortPOSMaxentTagger,
								   Config.verbConjMaxentTagger,
								   Config.pngMaxentTagger,
								   Config.caseModeMaxentTagger,
								   Config.DependencyParserModelFile,
								   Config.ReTokenizer);
		//server mode
		if (Config.parsingMode.equals("webserver")) {
			System.out.println(new Date().toString());
			if( args != null ) {
				if (args.length > 0)
					System.out.println("running from parameterized values");
			}
			Integer port = 5000;
			if( args != null ) {
				// Integer.valueOf throws NumberFormatException if the port argument is not
				// numeric.
				if (args.length > 1)
					port = Integer.valueOf(args[1]);
			}
			String ip = "127.0.0.1";		
			if( args != null ) {
				if (args.length > 2)
					ip = args[2];
			}
			new Server(ip, port, parser);
		}
		// single mode
		else {
			String inputFile = "passaport.input";
			String processingLevel = "ID;FORM;LEMMA;UPOS;DEPREL";

			if( args != null ) {
				if (args.length > 1) {
					inputFile = args[1];
				}
			}
			
			if( args != null ) {
				if (args.length > 2)
					processingLevel = args[2];
			}					
			Map<String, String> parms = new HashMap<>();
			// The same processing-level string is stored under both keys.
			parms.put("processing_level", processingLevel);
			parms.put("msg", processingLevel);
		    // getFile returns null when the file cannot be read, and that null is passed to
		    // process unchanged.
		    String text = getFile(inputFile);
	
		    List<SMSentence> ans = parser.process(text, parms);
	    
		    //convert output
		    String csv = smsentence2csv(ans);
		    System.out.println(csv);
		}
	}

	  private static String smsentence2csv(List<SMSentence> ans) {
	    StringBuffer ret = new StringBuffer();
	
	    for(SMSentence sent: ans) {
	      ret.append("##\t" + sent.getOrignal() + "\n");
	      List<SMWord> words = sent.getWords();
	      
	      for(int i = 0; i < words.size(); i ++) {	        
	        SMWord word = words.get(i);	
	        
	        //split FEATS from POS
	        String pos = word.getPoSTag();
	        String feats = "_";
	        
	        // Splits at the first bar, so NOUN|Gender=Fem gives UPOS NOUN and FEATS Gender=Fem. A
	        // tag without a bar leaves FEATS as _.
	        if((pos != null) && pos.contains("|")) {	        		   
	        	feats = pos.substring(pos.indexOf("|") + 1, pos.length());
	        	pos = pos.substring(0, pos.indexOf("|"));
	        }	        
	        
	        //correct for root
	        int parent = word.getParent();
	        // The parser's root marker is rewritten to 0, the head value CoNLL-U uses for the
	        // root.
	        if( parent == Parser.root ) {
	          parent = 0;
	        }
	        
	        String misc = "_";
	        // Both markers default to -1, so MISC stays _ unless one was set above 0. A marker of
	        // 0 also counts as unset here.
	        if(word.getContraction() > 0 && word.getHifen() > 0) {
	        	misc = "contraction;hifen";
	        } else if(word.getContraction() > 0) {
	        	misc = "contraction";
	        } else if(word.getHifen() > 0) {
	        	misc = "hifen";
	        }
	        
	        // IDs are renumbered from 1 by list position rather than taken from SMWord.getIndex.
	        String ID = (i + 1) + "";
	        String FORM = word.getSurface();
	        String LEMMA = word.getLemma();	        
	        String UPOS = pos;
	        String XPOS = "_";
	        String FEATS = feats;
	        String HEAD = parent + "";
	        String DEPREL = word.getDependency();
	        String DEPS = "_";
	        String MISC = misc;	        
	        // Each row ends with a tab before the newline.
	        ret.append(ID + "\t" + FORM + "\t" + LEMMA + "\t" + UPOS + "\t" + XPOS + "\t" + FEATS + "\t" + HEAD + "\t" + DEPREL + "\t" + DEPS + "\t" + MISC + "\t" + "\n");
	      }
	      // A blank line closes each sentence, after its ## line and its word rows.
	      ret.append("\n");
	    }
	    return ret.toString();
	  }	
	
	  /**
	   * Reads the input entry for the parser, returning the String
	   */
	  private static String getFile(String inputFile) {		    
		    try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
		        StringBuilder sb = new StringBuilder();
		        String line = br.readLine();

		        while (line != null) {
		            sb.append(line);
		            // Lines are rejoined with the platform separator, so input with CRLF line
		            // endings read on a Unix system comes back with LF.
		            sb.append(System.lineSeparator());
		            line = br.readLine();
		        }
		        return sb.toString();
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
		  	}
			return null;
	  }
}
