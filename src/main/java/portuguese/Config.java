package portuguese;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings are static and read by Main when it builds the Parser, so load must run first.
 */
public class Config {
	//default values

	public static String shortPOSMaxentTagger = "resources/ud-pt-pos_tagger_POS_Contracted.dat";
	public static String verbConjMaxentTagger = "resources/ud-pt-pos_tagger_1.dat";
	public static String pngMaxentTagger = "resources/ud-pt-pos_tagger_2.dat";
	public static String caseModeMaxentTagger = "resources/ud-pt-pos_tagger_3.dat";
	public static String DependencyParserModelFile = "resources/dep-parser_pt-ud_7_new_vectors";
	public static String ReTokenizer = "resources/lista_de_contracoes-PT.csv";
	public static String parsingMode = "webserver";

	/**
	 * Only keys present in the file override the defaults. A missing or unreadable file leaves
	 * every value unchanged.
	 */
	public static void load(String configFile) {		
		Map<String, String> map = getFile(configFile);
		//unreadable config file: keep the default values
		if (map == null) {
			return;
		}
		
		for(String key : map.keySet()) {						
			String val = map.get(key);			
			switch(key) {
				case "parsingMode":  		parsingMode = val;
						  					break;
				case "shortPOSMaxentTagger" : shortPOSMaxentTagger = val;
										  	break;
				case "verbConjMaxentTagger": verbConjMaxentTagger = val;
					  					  	break;
				case "pngMaxentTagger": 	pngMaxentTagger = val;
					  					  	break;
				case "caseModeMaxentTagger":caseModeMaxentTagger = val;
					  					  	break;
				case "DependencyParserModelFile": 	DependencyParserModelFile = val;
										  	break;
				case "ReTokenizer":  		ReTokenizer = val;
										  	break;				
				// Keys match case-sensitively. An unknown key is reported by its name.
				default: System.err.println("Invalid parameter: "+ key);
			}
		}			
	}	
	
	  /**
	   * Reads the config file of a given path, returning a map of parameters from it,
	   * or null if it cannot be read
	   */
	  private static Map<String, String> getFile(String inputFile) {
		  try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
		    String line = br.readLine();
		    Map<String, String> ret = new HashMap<>();

		    while (line != null) {
		        //remove extra comments
		        if (line.contains("#")) {
		        	// Everything from the first # on is dropped, so values cannot contain #.
		        	line = line.substring(0, line.indexOf("#"));
		        }
		        //check if is a valid param line
		        if (line.contains("=")) {
		        	// Only the text between the first and second = is kept: "a = b = c" gives key
		        	// "a" and value "b".
		        	String key = line.split("=")[0].trim();
		        	String val = line.split("=", -1)[1].trim();

		            // A repeated key keeps its last value.
		            ret.put(key, val);
		        }
		        
		        line = br.readLine();
		    }
		    return ret;
		    
		  } catch (FileNotFoundException e) {
			e.printStackTrace();
		  } catch (IOException e) {
			e.printStackTrace();
		  }
		  
		  return null;
	  }
}
