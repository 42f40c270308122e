package aldenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.cos.COSString;
import org.pdfbox.pdfparser.PDFStreamParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDRectangle;
import org.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.pdfbox.util.PDFOperator;

/**
 * Tests the -l, -r and -d jobs of ProcessPDF on the PDFs in testing/: collecting tags, replacing them
 * in the text and the links, the banner, logging to a file and an unreadable PDF.
 */
public class TestProcessPDF extends TestCase {
    /**
     * Matches only literal "{--name--}" tags with word characters and whitespace; no "$" and no
     * encoded braces.
     */
    private static String SAMPLE_PATTERN = "\\{\\-\\-([\\w\\s]*)\\-\\-\\}";

    /**
     * Unlike the version in TestParseUtil, this line has no encoded braces, and "Events" is tagged
     * twice.
     */
    private static String SAMPLE_LINE = "This suite {--contains--} Acrobat-specific {--Events--} and objects. Apple encourages the use of an application\u0092s "
            + "signature as the name of its {--class--} for application-specific Apple Events, so CARO is the name "
            + "of the class for Acrobat-specific Apple {--Events--}, as shown below.";

    /**
     * Constructor of the test case.
     * 
     * @param name
     *            The name of the test.
     */
    public TestProcessPDF(String name) {
        super(name);
    }

    /**
     * Builds the suite for testing.
     * 
     * @return The suite.
     */
    public static Test suite() {
        return new TestSuite(TestProcessPDF.class);
    }

    /**
     * Runs this test class with the text runner.
     * 
     * @param args
     *            Ignored.
     */
    public static void main(String[] args) {
        String[] arg = { TestProcessPDF.class.getName() };
        TestRunner.main(arg);
    }

    public void testCollectTags() throws Exception {
        File out = File.createTempFile("tags", ".txt");
        ProcessPDF.main(new String[] { "-l", "testing/test.pdf", SAMPLE_PATTERN, out.getPath() });
        List lines = readLines(out);
        // Tj, TJ and the URI link each give their tag once.
        assertEquals(5, lines.size());
        Set expected = new HashSet();
        expected.add("name");
        expected.add("city");
        expected.add("box");
        expected.add("user");
        expected.add("zip");
        assertEquals(expected, new HashSet(lines));
    }

    public void testCollectFailsOnUnreadablePdf() throws Exception {
        File in = File.createTempFile("bad", ".pdf");
        assertFalse(ProcessPDF.parsingPDFFile(in.getPath(), SAMPLE_PATTERN, in.getPath() + ".txt"));
    }

    public void testLogToFile() throws Exception {
        File out = File.createTempFile("tags", ".txt");
        File log = File.createTempFile("process", ".log");
        ProcessPDF.main(new String[] { "-l", "testing/test.pdf", SAMPLE_PATTERN, out.getPath(), "-d", log.getPath() });
        String text = readLines(log).toString();
        assertTrue(text, text.indexOf("Parsing end with success [ok]") != -1);
    }

    public void testReplaceTags() throws Exception {
        PDDocument doc = replace("testing/test.pdf", "testing/testp.txt");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        assertEquals("Alice", ((COSString) operands(page, "Tj", 1).get(0)).getString());
        assertEquals("BX", ((COSString) operands(page, "Tj", 1).get(1)).getString());
        assertEquals("http://example.com/bob", uri(page, 0));
        // Centred: "{--name--}" is 10 Courier glyphs, "Alice" 5, so x moves by 5 * 600 / 2000 * 12.
        assertEquals(118f, ((COSNumber) operands(page, "Td", 2).get(0)).floatValue(), 0.01f);
        doc.close();
    }

    public void testCMapKeepsFont() throws Exception {
        PDDocument doc = replace("testing/test.pdf", "testing/testp.txt");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        List fonts = operands(page, "Tf", 2);
        for (int i = 0; i < fonts.size(); i++) {
            assertEquals("F1", ((COSName) fonts.get(i)).getName());
        }
        // The TJ array is rebuilt from the CMap bytes as two-byte strings with 2 between them.
        COSArray array = (COSArray) operands(page, "TJ", 1).get(0);
        assertEquals(5, array.size());
        assertEquals("Pa", ((COSString) array.get(0)).getString());
        assertEquals(2, ((COSNumber) array.get(1)).intValue());
        assertEquals("s", ((COSString) array.get(4)).getString());
        // TJ numbers narrow the text: "{--ci" -10 "ty--}" is 6010 wide, "Pa" 2 "ri" 2 "s" 2996,
        // so x moves by 3014 / 2000 * 12; the one-glyph [(Z)] is 600 wide, not counted twice.
        List tdX = operands(page, "Td", 2);
        assertEquals(118.084f, ((COSNumber) tdX.get(1)).floatValue(), 0.001f);
        assertEquals(128.8f, ((COSNumber) tdX.get(3)).floatValue(), 0.001f);
        doc.close();
    }

    public void testFallbackAddsTimesFont() throws Exception {
        PDDocument doc = replace("testing/references.pdf", "testing/testp.txt");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        List fonts = operands(page, "Tf", 2);
        // Helvetica-BoldOblique has no CMap and becomes the bold Times, Helvetica the regular one.
        assertEquals("TR_2", ((COSName) fonts.get(0)).getName());
        assertEquals("TR_1", ((COSName) fonts.get(1)).getName());
        Map resources = page.getResources().getFonts();
        assertNotNull(resources.get("TR_1"));
        assertNotNull(resources.get("TR_2"));
        // The first text has only a Tm, which is moved instead of a Td.
        assertTrue(((COSNumber) operands(page, "Tm", 2).get(0)).floatValue() > 100f);
        doc.close();
    }

    public void testLinksFollowReplacedText() throws Exception {
        PDDocument doc = replace("testing/test.pdf", "testing/testp.txt");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        List tdX = operands(page, "Td", 2);
        // underline: m and l inside q/cm, its link from 95
        float shift = ((COSNumber) tdX.get(1)).floatValue() - 100f;
        float width = ((COSNumber) operands(page, "l", 2).get(0)).floatValue() - shift;
        assertEquals(shift, ((COSNumber) operands(page, "m", 2).get(0)).floatValue(), 0.01f);
        assertEquals(36f, width, 0.1f);
        PDRectangle underline = link(page, 1).getRectangle();
        assertEquals(95f + shift, underline.getLowerLeftX(), 0.01f);
        assertEquals(95f + shift + width, underline.getUpperRightX(), 0.01f);
        // box: re under its link from 290
        shift = ((COSNumber) tdX.get(2)).floatValue() - 300f;
        width = ((COSNumber) operands(page, "re", 2).get(0)).floatValue();
        assertEquals(298f + shift, ((COSNumber) operands(page, "re", 4).get(0)).floatValue(), 0.01f);
        PDRectangle box = link(page, 2).getRectangle();
        assertEquals(290f + shift, box.getLowerLeftX(), 0.01f);
        assertEquals(290f + shift + width, box.getUpperRightX(), 0.01f);
        doc.close();
    }

    public void testBannerOnlyWithBothProperties() throws Exception {
        // testp.txt has the banner text but no URL.
        PDDocument doc = replace("testing/test.pdf", "testing/testp.txt");
        assertEquals(3, ((PDPage) doc.getDocumentCatalog().getAllPages().get(0)).getAnnotations().size());
        doc.close();

        doc = replace("testing/references.pdf", "testing/banner.txt");
        PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
        assertEquals(1, page.getAnnotations().size());
        assertEquals("http://example.com/home", uri(page, 0));
        assertEquals(792f, link(page, 0).getRectangle().getUpperRightY(), 0.01f);
        List strings = operands(page, "Tj", 1);
        assertEquals("Made with care", ((COSString) strings.get(strings.size() - 1)).getString());
        doc.close();
    }

    private static PDDocument replace(String pdf, String properties) throws Exception {
        File out = File.createTempFile("replaced", ".pdf");
        ProcessPDF.main(new String[] { "-r", pdf, SAMPLE_PATTERN, properties, out.getPath() });
        return PDDocument.load(out.getPath());
    }

    private static PDAnnotationLink link(PDPage page, int index) throws IOException {
        return (PDAnnotationLink) page.getAnnotations().get(index);
    }

    private static String uri(PDPage page, int index) throws IOException {
        return ((PDActionURI) link(page, index).getAction()).getURI();
    }

    /**
     * The operand that stands back tokens before each use of the operator, in stream order.
     */
    private static List operands(PDPage page, String operator, int back) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(page.getContents().getStream());
        parser.parse();
        List tokens = parser.getTokens();
        List found = new ArrayList();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i) instanceof PDFOperator && ((PDFOperator) tokens.get(i)).getOperation().equals(operator)) {
                found.add(tokens.get(i - back));
            }
        }
        return found;
    }

    private static List readLines(File file) throws IOException {
        List lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        reader.close();
        return lines;
    }
}
