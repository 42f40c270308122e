/*
 * Runs PDFFlateDecode's main on a sample PDF, reloads the written copy and checks each content
 * stream on its first two pages for no remaining filters and for its expected show-text operator.
 */
package aldenix;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSStream;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDStream;

public class TestPDFFlateDecode extends TestCase {

    /**
     * testing/flate.pdf has a page with one compressed content stream and a page with an array of
     * two.
     */
    public void testDecodesEveryContentStream() throws Exception {
        File out = File.createTempFile("decoded", ".pdf");
        PDFFlateDecode.main(new String[] { "testing/flate.pdf", out.getPath() });
        PDDocument doc = PDDocument.load(out.getPath());
        List pages = doc.getDocumentCatalog().getAllPages();
        COSBase single = ((PDPage) pages.get(0)).getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
        COSArray array = (COSArray) ((PDPage) pages.get(1)).getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
        // Page one's Contents resolves to a single stream and page two's to an array, so both
        // shapes are checked.
        COSStream[] streams = { (COSStream) single, (COSStream) array.getObject(0), (COSStream) array.getObject(1) };
        String[] texts = { "(one) Tj", "(two) Tj", "(three) Tj" };
        for (int i = 0; i < streams.length; i++) {
            assertNull(streams[i].getFilters());
            // ISO-8859-1 maps each byte to one char, so indexOf matches the operator byte for
            // byte.
            assertTrue(new String(new PDStream(streams[i]).getByteArray(), "ISO-8859-1").indexOf(texts[i]) != -1);
        }
        doc.close();
    }
}
