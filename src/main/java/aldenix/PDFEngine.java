/*
 * Rewrites the text-bearing parts of a PDF page by page through a pluggable Processing object.
 * process decrypts the document if needed. For each page it hands link annotations to the
 * processor, loads the page's font resources into a cache, parses the content stream into tokens
 * and walks them. During the walk it records operand positions in a shared PDFContext and its
 * PDFSubContext, then calls the processor's callbacks for rectangles, lines and shown strings.
 * Fonts the processor reports as new are then added to the page, and the token list is passed back
 * to the processor to update the page.
 */
package aldenix;

import aldenix.model.PDFContext;
import aldenix.model.PDFLine;
import aldenix.model.PDFRect;
import aldenix.model.PDFSubContext;
import aldenix.processing.Processing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.cos.COSString;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.exceptions.WrappedIOException;
import org.pdfbox.pdfparser.PDFStreamParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDStream;
import org.pdfbox.pdmodel.font.PDFont;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.pdfbox.util.PDFOperator;

public class PDFEngine {
	
	private static Logger logger = Logger.getLogger(PDFEngine.class.getName());
	/**
	 * Font resources of the page being processed, keyed by resource name; process replaces it for
	 * each page and addPDFont reloads it after adding a font.
	 */
	private Map documentFontCache = new HashMap();
	/**
	 * State read by the Processing callbacks; processPage overwrites its tokens, page and sub
	 * context on every page.
	 */
	private PDFContext context = new PDFContext();
	private Properties props;
	private Processing processing;
	/**
	 * Used only when the document reports itself as encrypted; null until setDecryptPassword is
	 * called.
	 */
	private String decryptPassword;
	
	private PDFEngine(){
	}
	
	
	public PDFEngine( Processing processing, Properties props) {
		this.props = props;
		this.processing = processing;
	}

	/**
	 * Per-page order matters: the font cache must be loaded before processPage so string decoding
	 * finds the page's fonts, and fonts from newsFonts are added after the walk, before
	 * updatePageTokens is called.
	 */
	public void process(PDDocument document) throws IOException{
		this.startDocument(document); 
		document = this.decryptDocument(document);

		List pages = document.getDocumentCatalog().getAllPages();
		for( int i=0; i<pages.size(); i++ )
		{
			PDPage page = (PDPage)pages.get( i );
			
			//Procesar primero los www properties
			this.processLink(page);
			this.documentFontCache = page.getResources().getFonts(); 
			List tokens = this.processPage(page);
			Map map = processing.newsFonts();
			if(map != null && map.size()>0){
				Iterator fontNames = map.keySet().iterator();
				while(fontNames.hasNext()){
					String fontIndex = (String)fontNames.next();
					PDFont fontItem = (PDFont)map.get(fontIndex);
					this.addPDFont(page, fontIndex, fontItem);
				}
			}
			processing.updatePageTokens(document, page, tokens);
		}
		//Done.
		this.endDocument(document);
	}
	
	/**
	 * Passes each link annotation, and no other kind, to postProcessLink; the full annotation list
	 * is returned.
	 */
	private List processLink(PDPage page) throws IOException{
		List annotations = page.getAnnotations();
		for( int j=0; j<annotations.size(); j++ )
		{
			PDAnnotation annot = (PDAnnotation)annotations.get( j );
			if( annot instanceof PDAnnotationLink )
			{
				PDAnnotationLink link = (PDAnnotationLink)annot;
				processing.postProcessLink(page, link);
			}
		}
		return annotations;
	}
	
	/**
	 * PDF operands come before their operator, so each case below finds its operands at fixed
	 * offsets behind position j and stores those token indices, not their values, in the context.
	 * The whole content stream is parsed before the walk starts.
	 */
	private List processPage(PDPage page) throws IOException{
		PDStream contents = page.getContents();
		
	    PDFStreamParser parser = new PDFStreamParser( contents.getStream() );
	    String displayString=null;
	    parser.parse();
	    List tokens = parser.getTokens();
	    context.setTokens(tokens);
	    context.setPage(page);
	    PDFSubContext currentSubContext = new PDFSubContext(tokens);
	    getContext().setPDFSubContext(currentSubContext);
	    for( int j=0; j<tokens.size(); j++ ){
	        Object next = tokens.get( j );
	        if( next instanceof PDFOperator ){
	        	PDFOperator op = (PDFOperator)next;
	            //Tj and TJ are the two operators that display strings in a PDF
	        	if( op.getOperation().equals( "q" ) ){
	        		// A q operator opens a new sub context built from the current one, so
	        		// positions recorded afterwards land at the new level.
	        		currentSubContext  = new PDFSubContext(currentSubContext);
	        		getContext().setPDFSubContext(currentSubContext);
	        	}else if( op.getOperation().equals( "Tf" ) ) {
	        		// Tf has two operands, font resource name and size: in "/F1 12 Tf" with Tf at
	        		// j=10, the name is at 8 and the size at 9.
	        		currentSubContext.setIndexCurrentFont(j-2);
	        		currentSubContext.setIndexCurrentFontSize(j-1);
	            }else if( op.getOperation().equals( "re" ) ){
	            	//indices de rectangulos
	            	PDFRect rect = context.getPDFRect();
	            	// re takes x, y, width and height, the four tokens before the operator; only
	            	// rectangles that ParseUtil.isLinkRect accepts reach postProcessLine.
	            	rect.setRectX(j-4);
	            	rect.setRectY(j-3);
	            	rect.setRectDX(j-2);
	            	rect.setRectDY(j-1);
	            	if(ParseUtil.isLinkRect(page,rect)){
	            		context.haveToProcessRect();
	            		processing.postProcessLine(context);
	            	}
	            }else if( op.getOperation().equals( "cm" ) ){
	            	//Indices del nivel anterior
	            	currentSubContext.setCmX(j-2);
	            	currentSubContext.setCmY(j-1);
	            }else if( op.getOperation().equals( "Tm" ) ){
	            	//Indices del nivel anterior
	            	currentSubContext.setTmX(j-2);
	            	currentSubContext.setTmY(j-1);
	            }else if( op.getOperation().equals( "Td" ) ){
	            	//Indices del nivel anterior
	            	currentSubContext.setTdX(j-2);
	            	currentSubContext.setTdY(j-1);
	            }else if( op.getOperation().equals( "m" ) ){
	            	//Linea en el nivel anterior
	            	PDFLine line = context.getPDFLine();
	            	// m's two operands are the start point of a segment; the following l supplies
	            	// the end point, and only then is the segment tested.
	            	line.setMDX(j-2);
	            	line.setMDY(j-1);
	            }else if( op.getOperation().equals( "l" ) ){
	            	//Linea en el nivel anterior
	            	PDFLine line = context.getPDFLine();
	            	line.setLDX(j-2);
	            	line.setLDY(j-1);
	            	// The segment is checked together with the current sub context, the graphics
	            	// level it is drawn in, before postProcessLine is called.
	            	if(ParseUtil.isLinkRect(page, currentSubContext, line)){
	            		context.haveToProcessLine();
	            		processing.postProcessLine(context);
	            	}
	            }else if( op.getOperation().equals( "Tj" ) ) {
	                // Tj takes one operator and that is the string
	                COSString previous = (COSString)tokens.get( j-1 );
	                displayString = processString(page,previous);
	                
	                currentSubContext.setIndexBaseString(j-1);
	                currentSubContext.setDisplayString(displayString);
	                processing.postProcessString(getContext());
	                // Re-read because postProcessString may install a different sub context in the
	                // shared context; keeping the old reference would record later positions at
	                // the wrong level.
	                currentSubContext = getContext().getPDFSubContext();
	            }else if( op.getOperation().equals( "TJ" ) ){
	                // TJ's operand is an array mixing strings and spacing numbers, decoded by the
	                // static array overload.
	                COSArray previous = (COSArray)tokens.get( j-1 );
	                displayString = processString(page, previous);
	                currentSubContext.setIndexBaseString(j-1);
	                currentSubContext.setDisplayString(displayString);
	                processing.postProcessString(getContext());
	                currentSubContext = getContext().getPDFSubContext();
	            }
	        }
	    }
	   return tokens; 
	} 

	/**
	 * The page argument is not used; the font comes from the sub context, for the page stored in
	 * the context.
	 */
	private String processString(PDPage page, COSArray array) throws IOException{
		PDFont font = getContext().getPDFSubContext().getPDFont(this.getContext().getPage());
		return processString(font, array);
	}
	
    /**
     * Returns the same document object; an encrypted one is decrypted in place with
     * decryptPassword, and both decryption failures are rethrown as IOException so callers see one
     * exception type.
     */
    private PDDocument decryptDocument( PDDocument doc ) throws IOException
    {
        //test if the pdf is encrypted
        if (doc.isEncrypted())
        {
            //try to decrypt with the configured password
            try
            {
                doc.decrypt(decryptPassword);
            }
            catch (CryptographyException e)
            {
                throw new WrappedIOException( e );
            }
            catch ( InvalidPasswordException e )
            {
                throw new WrappedIOException( e );
            }
        }
        return doc;
    }
	
   	public String processString(PDPage page, COSString cosString) throws IOException{
   		PDFont font = getContext().getPDFSubContext().getPDFont(this.getContext().getPage());
   		return processString(font, cosString);
   	}
   	
   	/**
   	 * Decodes bytes with the font's encoding, trying a one-byte code first and a two-byte code
   	 * only when the single byte gives nothing and a second byte exists. Example: bytes A, B, C
   	 * where A alone has no mapping but A,B does: at i=0 length 1 fails, length 2 succeeds, the
   	 * result is appended and the loop moves to i=2 for C.
   	 */
   	public static String processString(PDFont font, COSString cosString) throws IOException {
	
	        byte[] string = cosString.getBytes();
	        StringBuffer stringResult = new StringBuffer(string.length);
	        int codeLength=1;
	        for( int i=0; i<string.length; i+=codeLength ){
	            codeLength=1;// reset to default, may have been increased below
	            String c = font.encode( string, i, codeLength );
                if( c == null && i+1 < string.length )
                {
                    //maybe not having enough data, try again
                    ++codeLength;
                    c = font.encode( string, i, codeLength );
                }
	            stringResult.append(c);
	        }
	        
	        logger.info("processString: " + stringResult.toString());
	        
	        return stringResult.toString();
    }
	
	/****
	 * 
	 * Return performed processing in a COSArray
	 * 
	 * */
	public static String processString(PDFont font, COSArray array) throws IOException{
	    // Numbers in a TJ array shift the next glyph; a magnitude above 120 is taken as a word gap
	    // and becomes one space. So -250 adds a space, while 50 or -100 adds nothing.
	    StringBuffer sb  = new StringBuffer();
	    float adjustment = 0;
	    for( int i=0; i<array.size(); i++ ){
	        COSBase next = array.get( i );
	        if( next instanceof COSNumber ){
	            adjustment =  ((COSNumber)next).floatValue() ;
	            // A positive adjustment moves the next glyph to the left
	            // This value seems a little high for word adjustments,
	            // reduce to 120.
	            if( adjustment > 120 || adjustment < -120 ){
	                //Word adjustments are a single (not double) byte,
	                //  0x20 ins tge character code that represents a space(" ") character
	                sb.append(" ");
	            }
	        }else if( next instanceof COSString ){
	            String cosString = processString( font, (COSString)next );
	            sb.append(cosString);
	        }else{
	            // Any element other than a number or a string aborts decoding of the whole array.
	            throw new IOException( "Unknown type in array for TJ operation:" + next );
	        }
	    }
	   logger.info("GProcessTextGlyph --> result " + sb.toString());
	   return sb.toString();
	}
	
	
	
	private PDFont getPDFont(PDPage page, String fontName) throws IOException{
		// The page argument is ignored; lookup is by resource name in the current page's cache,
		// giving null when the name is absent.
		return (PDFont)documentFontCache.get(fontName);
	}
	
	/**** Return PDFont.
	 * 
	 * Looks up the current font of the sub context in the page font cache.
	 * 
	 * ***/
	public PDFont getPDFont(PDPage page) throws IOException{
		// Gives null when the sub context's current font name is not among the page's font
		// resources.
		return (PDFont)documentFontCache.get(getContext().getPDFSubContext().getCurrentFont().getName());
	}

	
	/**
	 * Adds the font only when the index is free, so a resource already under that name is never
	 * replaced; the page's map is returned either way, and the cache is reloaded after an addition
	 * so later lookups see the new font.
	 */
	public Map addPDFont(PDPage page, String replaceFontIndex, PDFont replaceFont) throws IOException{
		Map map = page.getResources().getFonts();
		if(map.get(replaceFontIndex)==null){
			map.put(replaceFontIndex, replaceFont);
			page.getResources().setFonts(map);
			documentFontCache = page.getResources().getFonts(); 
		}
		return map;
	}
	
    private void startDocument( PDDocument document  )
    {
    	// Resets the font cache and stores the document in the context before any page is touched.
    	documentFontCache.clear();
    	this.setDocument(document);
    }

    /**
     * Does nothing; called once after the last page.
     */
    private void endDocument(PDDocument document)
    {
    }

	public PDDocument getDocument(){
		return this.getContext().getDocument();
	}
	
	public void setDocument(PDDocument document){
		this.getContext().setDocument(document);
	}

	public Properties getProps() {
		return props;
	}


	public void setProps(Properties props) {
		this.props = props;
	}

	public Processing getProcessing() {
		return processing;
	}
	public void setProcessing(Processing processing) {
		this.processing = processing;
	}

	public void setDecryptPassword(String decryptPassword){
		this.decryptPassword = decryptPassword;
	}

	public String getDecryptPassword() {
		return decryptPassword;
	}


	public PDFContext getContext() {
		return context;
	}


	public void setContext(PDFContext context) {
		this.context = context;
	}




}
