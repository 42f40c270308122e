package aldenix;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Carries only the suite setup and the pattern and sample line; it has no test methods.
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
}
