/*
 * Command-line driver that loads a PDF with PDFParser and runs a PDFEngine over it with one
 * Processing strategy. In -l mode a CollectProcessing gathers the pattern's tags, which are
 * written one per line to a text file. In -r mode a ReplaceProcessing substitutes tags with values
 * from a properties file and saves a new PDF. The static isLogging flag, set by
 * configurateLogging, decides whether debug writes to java.util.logging or to standard output.
 */
package aldenix;

import aldenix.processing.CollectProcessing;
import aldenix.processing.Processing;
import aldenix.processing.ReplaceProcessing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;

public class ProcessPDF
{
	private     PDFEngine  streamEngine = null;
	/**
	 * Static, so shared by all instances; it stays false until a file handler has been installed.
	 */
	public static boolean            isLogging = false;
	
    public ProcessPDF( Processing processing, Properties properties ) throws IOException {
    	streamEngine = new PDFEngine(processing, properties);
    }

	/**
	 * Removes every existing handler, console included, then adds an appending file handler at
	 * level ALL to the root logger. If that fails, the exception message is written to a file of
	 * the same name in the current directory, and isLogging stays false so debug prints to
	 * standard output.
	 */
	public static void configurateLogging(String logFileName) throws IOException{
		LogManager.getLogManager().reset();
		try { 
			// true for append
			Handler h = new FileHandler(logFileName, true);
			h.setLevel(Level.ALL);
			h.setFormatter(new SimpleFormatter());

			Logger.getLogger("").addHandler(h);
			isLogging = true;
		 
		} catch (Exception e) {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter("."+File.separator+logFileName));
 			bufferedWriter.write(e.getMessage());
			bufferedWriter.close();
			bufferedWriter = null;
		}
		 
	}

	/**
	 * Logs at INFO under the class name when file logging is on, otherwise prints with the class
	 * name as prefix.
	 */
	public static void debug(Class classz, String str) {
		if (isLogging) {
			Logger logger = Logger.getLogger(classz.getName());
			logger.info(str);
		}
		else {
			System.out.println( classz.getName() + ": " + str );
		}
	}


	/**
	 * Returns true only when parsing, processing and writing all finish; any exception is reported
	 * through debug and gives false. The document is closed before writing, since
	 * collectProcessing already holds the tags.
	 */
	public static boolean parsingPDFFile(String pdfFilename, String stringPattern, String txtFilename) {
		try {
			Pattern pattern = Pattern.compile(stringPattern);
			CollectProcessing collectProcessing = new CollectProcessing(pattern);
	  
			FileInputStream in = new FileInputStream(pdfFilename);
			PDFParser parser = new PDFParser(in);
			parser.parse();
			PDDocument document = parser.getPDDocument();

			// Collecting needs no properties, so null is passed.
			ProcessPDF processor = new ProcessPDF(collectProcessing, null);

			try {
				processor.getStreamEngine().process(document);
			} finally {
				document.close();
			}
			
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new FileWriter(txtFilename));
				for (Iterator iterator = collectProcessing.getTags().iterator(); iterator
						.hasNext();) {
					bw.write((String) iterator.next());
					bw.newLine();
				}
			} finally {
				bw.close();
			}
			  			
			debug(ProcessPDF.class, "Parsing end with success [ok]");
			return true;
		}
		catch (Exception e) {
			debug(ProcessPDF.class, "Parsing error " + e.getMessage());
			debug(ProcessPDF.class, "Parsing end with failure [bad]");
			return false;
		}
	}

	/**
	 * Properties are loaded and their stream closed before parsing. save has to run inside the
	 * try, before the finally closes the document. Any exception is printed, logged and turned
	 * into false.
	 */
	public static boolean replacePDFTags(String pdfFilename,
			String propFilename, String stringPattern, String outputPdf) {
		try {
			Properties prop = new Properties();
			FileInputStream propIn = new FileInputStream(propFilename);
			try {
				prop.load(propIn);
			} finally {
				propIn.close();
			}
			Pattern pattern = Pattern.compile(stringPattern);
			FileInputStream in = new FileInputStream(pdfFilename);
			PDFParser parser = new PDFParser(in);
			parser.parse();
			PDDocument document = parser.getPDDocument();
			ReplaceProcessing replaceProcessing = new ReplaceProcessing(
					pattern, prop);
			ProcessPDF processor = new ProcessPDF(replaceProcessing, prop);

			try {
				processor.getStreamEngine().process(document);

				document.save(outputPdf);
			} finally {
				document.close();
			}
			debug(ProcessPDF.class, "Replace end with success [ok]");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			debug(ProcessPDF.class, "Replace error " + e.getMessage());
			debug(ProcessPDF.class, "Replace end with failure [bad]");
			return false;
		}
	}

    /**
     * -l reads four arguments and turns on logging only when there are six with -d fifth; -r reads
     * five and logs only when there are seven with -d sixth; other extra arguments are ignored. A
     * first argument other than -l or -r returns silently. Example: -l in.pdf \{(\w+)\} tags.txt
     * -d run.log.
     */
    public static void main(String[] args) throws Exception {

    	if (args.length != 4 && args.length != 5 && args.length != 6 && args.length != 7) {
			usage();
			return;
		}
    	if (args[0].equals("-l")) {
			String inputFileNamePDF = args[1];
			String pattern = args[2];
			String outputFileNameTxt = args[3];
			if (!(new File(inputFileNamePDF)).exists()) {
				System.err.println("Missing input file "+inputFileNamePDF);
				usage();
				return;
			}
			
			if (args.length == 6 && args[4].equals("-d")) {
				configurateLogging(args[5]);
			}

			// An existing output file is deleted first; if deletion fails the run stops with a
			// message.
			File f = new File(outputFileNameTxt);
			if(f.exists() && !f.delete()){
				System.err.println("The file is in use"+ outputFileNameTxt);
				usage();
				return;
			}
			parsingPDFFile(inputFileNamePDF, pattern, outputFileNameTxt);
			return;
		}
		// The "-r" mode needs a fifth argument for the output PDF; with only four arguments it
		// only prints the usage text.
		if (args[0].equals("-r")) {
			if (args.length < 5) {
				usage();
				return;
			}
			String inputFileNamePDF = args[1];
			String pattern = args[2];
			String inputFileNameTxt = args[3];
			String outputFileNamePDF = args[4];
			if (!(new File(inputFileNamePDF)).exists() || !(new File(inputFileNameTxt)).exists()) {
				System.err.println("Missing input file "+inputFileNameTxt +" or "+inputFileNamePDF);
				usage();
		    	return;
			}

			if (args.length == 7 && args[5].equals("-d")) {
				configurateLogging(args[6]);
			}

			File f = new File(outputFileNamePDF);
			if(f.exists() && !f.delete()){
				System.err.println("The file is in use "+ outputFileNamePDF);
				usage();
		    	return;
			}
			replacePDFTags(inputFileNamePDF, inputFileNameTxt, pattern, outputFileNamePDF);
			return;
		}
    }
    
	public        PDFEngine  getStreamEngine() {
		return streamEngine;
	}

	public void setStreamEngine(PDFEngine streamEngine) {
		this.streamEngine = streamEngine;
	}
	 
	private static void usage(){
		System.err.println("usage: \n" +ProcessPDF.class.getName() + " -l <input-file-pdf> <pattern> <output-file.txt> ");
		System.err.println(ProcessPDF.class.getName() + " -r <input-file-pdf> <pattern> <input-file-txt> <output-file.txt> ");

 	}


}
