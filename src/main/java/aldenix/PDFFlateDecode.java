/*
 * Command-line tool that loads a PDF, removes the compression filters from the page content
 * streams and saves the result to a second file. A page's contents can be one stream or an array
 * of streams, given directly or by indirect reference, and each case is handled separately.
 */
package aldenix;

import java.util.List;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSObject;
import org.pdfbox.cos.COSStream;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.COSStreamArray;
import org.pdfbox.pdmodel.common.PDStream;

public class PDFFlateDecode
{
    public static void main( String[] args ) throws Exception
    {
        PDDocument doc = null;
        try
        {
            // Exactly two arguments, input and output path, are required; otherwise only the usage
            // line is printed and nothing is loaded.
            if( args.length != 2 )
            {
                usage();
            }
            else
            {
                doc = PDDocument.load( args[0] );
                List pages = doc.getDocumentCatalog().getAllPages();
                COSArray  compoundStream=null;
                for( int i=0; i<pages.size(); i++ )
                {
                    PDPage page = (PDPage)pages.get( i );
                    PDStream contents = page.getContents();
                    if (!(contents.getStream() instanceof COSStreamArray)) {
                        COSStream stream = contents.getStream();
                        // Decoding is forced before the filter entry is removed, so the stream
                        // holds its decoded data when it is saved without a filter.
                        stream.getUnfilteredStream();
                        stream.setFilters(null);
                    } else {
                        compoundStream = (COSArray)page.getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
                        for(int j=0; j<compoundStream.size(); j++)
                        {
                            COSStream stream = null;
                            // An entry may be an indirect reference, resolved here and used only
                            // if it points to a stream; entries that are neither are left alone.
                            if (compoundStream.get(j) instanceof COSObject) {
                                COSBase realObject = ((COSObject)compoundStream.get(j)).getObject();
                                if (realObject instanceof COSStream) {
                                    stream = (COSStream)realObject;
                                }
                            } else if (compoundStream.get(j) instanceof COSStream) {
                                stream = (COSStream)compoundStream.get(j);
                            }
                            if (stream != null) {
                                stream.getUnfilteredStream();
                                stream.setFilters(null);
                            }
                        }
                        page.setContents(contents);
                    }
                }
                doc.save( args[1] );
            }
        }
        finally
        {
            // Runs even when loading or saving throws; doc stays null if the load itself failed.
            if( doc != null )
            {
                doc.close();
            }
        }

    }

    private static void usage()
    {
        System.err.println( "usage: " + PDFFlateDecode.class.getName() + " <input-file> <output-file>" );
    }
}
