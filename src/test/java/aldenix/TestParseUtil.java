/*
 * JUnit 3 tests for ParseUtil. They cover tag extraction and replacement with a regular expression
 * on a sample line, tag extraction from a link, string encoding through a font, and the font scans
 * over the PDFs in testing/. The PDF tests load a document with PDDocument, query ParseUtil for
 * each page and close the document again.
 */
package aldenix;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.pdfbox.cos.COSName;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.font.PDFont;

public class TestParseUtil extends TestCase {
    /**
     * The opener is a brace or any run of the characters %, 7, b and B. That covers the escaped
     * %7B form and also an empty run. The closer works the same way with %, 7, d and D. Group 1 is
     * the tag body: word characters, $ and whitespace.
     */
    private static String SAMPLE_PATTERN = "(?:\\{|[%7bB]*)--([\\w\\$\\s]*)--(?:\\}|[%7dD]*)";

    /**
     * Holds four distinct tag bodies, one of them in the %7B--...--%7D form. Hyphenated words such
     * as Acrobat-specific have a single hyphen and do not match.
     */
    private static String SAMPLE_LINE = "This suite {--contains--} Acrobat-specific %7B--Events11--%7D and objects. Apple encourages the use of an application\u0092s "
            + "signature as the name of its {--class--} for application-specific Apple Events, so CARO is the name "
            + "of the class for Acrobat-specific Apple {--Events--}, as shown below.";

    /**
     * Constructor of the test case.
     * 
     * @param name
     *            The name of the test.
     */
    public TestParseUtil(String name) {
        super(name);
    }

    /**
     * Builds the suite for testing.
     * 
     * @return The suite.
     */
    public static Test suite() {
        return new TestSuite(TestParseUtil.class);
    }

    /**
     * Runs this test class with the text runner.
     * 
     * @param args
     *            Ignored.
     */
    public static void main(String[] args) {
        // TestRunner takes the class name as its argument.
        String[] arg = { TestParseUtil.class.getName() };
        TestRunner.main(arg);
    }

    public void testGetTagsFromLine() throws IOException {
        final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(SAMPLE_PATTERN);
        // getTagsFromLine returns a Set, so the count is of distinct bodies: contains, Events11,
        // class and Events give 4.
        Set tags = ParseUtil.getTagsFromLine(pattern, SAMPLE_LINE);
        Iterator iter = tags.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            System.err.println(key);
        }
        assertTrue("Must have 3 keys", tags.size() == 4);
    }

    public void testReplaceGetTagsFromLine() throws IOException {
        final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(SAMPLE_PATTERN);

        Properties props = new Properties();
        FileInputStream in = new FileInputStream("testing/testp.txt");
        props.load(in);
        in.close();
        // testp.txt supplies the replacement values. The loop below checks that no {--key--} form
        // of any property key is left in the result.
        String line = ParseUtil.replaceTagsFromLine(pattern, SAMPLE_LINE, props);
        // A "$" in a value is written as it stands.
        assertTrue(line, line.indexOf("its 5 US$ for") != -1);
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            if (line.indexOf("{--" + key + "--}") != -1) {
                assertFalse("Key still founded ", true);
                return;
            }

        }

        assertTrue("Work goods ", true);
    }

    public void testLinkAndEncodingRules() throws IOException {
        Pattern pattern = Pattern.compile(SAMPLE_PATTERN);
        // A link gives only its first tag.
        assertEquals(1, ParseUtil.getTagsFromLink(pattern, "http://x/%7B--a--%7D/%7B--b--%7D").size());

        // Font F1 of the first page of test.pdf feeds the stringEncoding checks below.
        PDDocument doc = PDDocument.load("testing/test.pdf");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        PDFont font = (PDFont) page.getResources().getFonts().get("F1");
        assertEquals("Alice", new String(ParseUtil.stringEncoding(font, "Alice"), "ISO-8859-1"));
        // A code of 0x80 or above is returned as the CMap's own byte.
        assertEquals("\u00fc", new String(ParseUtil.stringEncoding(font, "\u00fc"), "ISO-8859-1"));
        // A character that the font's CMap lacks gives null, so the caller falls back to Times.
        assertNull(ParseUtil.stringEncoding(font, "Al\u00e9"));
        doc.close();
    }

    @SuppressWarnings("static-access")
    private boolean tUnicodeTrueFont(String f1) throws IOException {
        // Loads the whole document and closes it after the scan.
        PDDocument doc = PDDocument.load(f1);

        List allPages = doc.getDocumentCatalog().getAllPages();

        PDPage page;

        boolean retVal = false;

        // Stops at the first page for which hasUnicodeTrueFont is true. Otherwise retVal ends as
        // the last page's result, or false for a document with no pages.
        for (Iterator iter = allPages.iterator(); iter.hasNext();) {
            page = (PDPage) iter.next();
            retVal = ParseUtil.hasUnicodeTrueFont(page);

            if (retVal) {
                System.out.println("YES");
                break;
            }
        }
        doc.close();
        return retVal;

    }

    /**
     * test.pdf is expected to hold such a font on some page, and references.pdf on none.
     */
    public void testUnicodeTrueFont() throws IOException {
        String f1 = "testing/test.pdf";
        boolean retVal = tUnicodeTrueFont(f1);
        assertTrue("YESSSSSSSS", retVal);

        String f2 = "testing/references.pdf";
        retVal = tUnicodeTrueFont(f2);
        assertFalse("YESSSSSSSS", retVal);
    }

    @SuppressWarnings("static-access")
    private List tListFontFromPDF(String f1) throws IOException {
        PDDocument doc = PDDocument.load(f1);

        List allPages = doc.getDocumentCatalog().getAllPages();

        PDPage page;
        List listFonts = new ArrayList();
        boolean retVal = false;

        // The lists from every page are appended in page order with no merging, so a font reported
        // by two pages appears twice.
        for (Iterator iter = allPages.iterator(); iter.hasNext();) {
            page = (PDPage) iter.next();

            listFonts.addAll(ParseUtil.getFontsFromPage(page));

        }
        // The document is closed before the list is returned. textListFontFromPDF reads the
        // elements as Strings.
        doc.close();
        return listFonts;

    }

    public void testFontsOfPage() throws IOException {
        // references.pdf also holds a Type3 font, which has no BaseFont and is left out.
        assertEquals(2, tListFontFromPDF("testing/references.pdf").size());
        PDDocument doc = PDDocument.load("testing/references.pdf");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        // The name is looked up in the page's font resources.
        assertEquals("Helvetica", ((COSName) ParseUtil.getFont(page, "F1").getDictionaryObject(COSName.BASE_FONT)).getName());
        doc.close();
    }

    public void textListFontFromPDF() throws IOException {
        String f1 = "testing/sams.pdf";
        List listFonts = tListFontFromPDF(f1);

        // Prints each collected name and requires at least one from sams.pdf.
        for (Iterator iterator = listFonts.iterator(); iterator.hasNext();) {
            String fontName = (String) iterator.next();
            System.out.println(fontName);

        }

        assertTrue("YESSSSSSSS", listFonts.size() > 0);
    }

}
