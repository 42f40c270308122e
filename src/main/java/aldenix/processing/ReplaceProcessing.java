/*
 * Rewrites tagged text and link URIs in a PDF page's content while it is parsed, then writes the
 * edited token list back and can stamp a linked banner on the page. postProcessString replaces a
 * text operand with the tag-expanded string. When the current font cannot encode that string it
 * switches to a Times font of matching style, and it centers the new text on the old by shifting
 * its Td or Tm x operand. postProcessLine then moves the underline or box drawn under a replaced
 * run and queues a matching resize of the link annotation over it. Both record edits in mapFix
 * (token index to new token) and mapAnnotFix, which updatePageTokens applies and clears, so it
 * must run after a page's post-process calls and before the next page.
 */
package aldenix.processing;

import aldenix.PDFEngine;
import aldenix.ParseUtil;
import aldenix.font.HackerPDFont;
import aldenix.model.PDFContext;
import aldenix.model.PDFSubContext;
import aldenix.model.Rect;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSFloat;
import org.pdfbox.cos.COSInteger;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSString;
import org.pdfbox.pdfwriter.ContentStreamWriter;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDRectangle;
import org.pdfbox.pdmodel.common.PDStream;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDFont;
import org.pdfbox.pdmodel.font.PDType1Font;
import org.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class ReplaceProcessing implements Processing {
	/**
	 * Logs under the Processing interface's class name rather than this class's.
	 */
	private static Logger logger = Logger.getLogger(Processing.class.getName());

	/**
	 * Values for tag replacement, passed to ParseUtil with the pattern; also read for the two
	 * banner keys in updatePageTokens.
	 */
	private Properties props = null;

	/**
	 * Tag pattern; a text run or URI changes only when ParseUtil.replaceTagsFromLine returns
	 * non-null for it.
	 */
	private Pattern pattern = null;

	/** fonts family replacements **/
	public static PDFont replaceFont = PDType1Font.TIMES_ROMAN;
	public static PDFont replaceFontBold = PDType1Font.TIMES_BOLD;
	public static PDFont replaceFontItalic = PDType1Font.TIMES_ITALIC;
	public static PDFont replaceFontBoldItalic = PDType1Font.TIMES_BOLD_ITALIC;

	/**
	 * Resource names under which substitute fonts are registered in map and written over the font
	 * operand; a style always maps to the same name, so repeated substitutions reuse one entry.
	 */
	public static String replaceFontName = "TR_1";
	public static String replaceFontBoldName = "TR_2";
	public static String replaceFontItalicName = "TR_3";
	public static String replaceFontBoldItalicName = "TR_4";

	/**
	 * Static, so font substitutions from every instance and page accumulate here; nothing in this
	 * class clears it.
	 */
	public static Map map = new HashMap();
	/**
	 * Pending token replacements keyed by index in the current page's token list, filled by
	 * postProcessString, fixPosition and postProcessLine and consumed by updatePageTokens. A later
	 * put on the same index overwrites the earlier one.
	 */
	public Map mapFix = new HashMap();
	/**
	 * Annotation to Rect, where x is the new right extent from the lower-left and y the shift of
	 * the lower-left, both applied in updatePageTokens.
	 */
	public Map mapAnnotFix = new HashMap();

	/**
	 * Property keys for the banner; it is drawn only when both are set.
	 */
	private static String keyPowerPDFText = "__powerpdftext__";
	private static String keyPowerPDFURL = "__powerpdfurl__";

	/**
	 * Banner text size and margin, in points.
	 */
	private static int fontSize = 12;
	private static int border = 12;
	private static float inch = 72f;

	public ReplaceProcessing(Pattern pattern, Properties props) {
		this.pattern = pattern;
		this.props = props;
	}

	/**
	 * Runs once per text operand and does nothing when there is no display string or the
	 * replacement returns null. Otherwise it overwrites the operand in place, records original and
	 * new widths, and stores the sub context.
	 */
	public void postProcessString(PDFContext context) throws IOException {
		if (context.getPDFSubContext().getDisplayString() != null) {
			String newLine = ParseUtil.replaceTagsFromLine(pattern, context
					.getPDFSubContext().getDisplayString(), props);

			if (newLine != null) {
				logger.info("postProcessString " + newLine);
				byte[] encodingByte = null;
				PDFont font = context.getPDFSubContext().getPDFont(
						context.getPage());
				// An encoding failure is logged and treated like a null result, sending the text
				// to the substitute-font branch.
				try {
					encodingByte = ParseUtil.stringEncoding(font, newLine);
				} catch (Exception e) {
					logger.info("stringEncoding fail try to receover");
				}

				// BOLD_ITALIC and BOLDITALIC are tested before BOLD and ITALIC because a
				// bold-italic base name also contains the shorter words; the plain branch keeps
				// newFont as Times Roman. Each branch registers the font in map and queues the
				// current font's name token to be replaced by the new resource name.
				if (encodingByte == null) {
					PDFont newFont = replaceFont;
					if ((font.getBaseFont().toUpperCase().indexOf(
							"BOLD_ITALIC") != -1)
							|| (font.getBaseFont().toUpperCase().indexOf(
									"BOLDITALIC") != -1)) {
						map.put(replaceFontBoldItalicName,
								replaceFontBoldItalic);
						newFont = replaceFontBoldItalic;
						COSName newFontName = COSName
								.getPDFName(replaceFontBoldItalicName);
						mapFix.put(new Integer(context.getPDFSubContext()
								.getIndexCurrentFont()), newFontName);
					} else if (font.getBaseFont().toUpperCase().indexOf("BOLD") != -1) {
						map.put(replaceFontBoldName, replaceFontBold);
						newFont = replaceFontBold;
						COSName newFontName = COSName
								.getPDFName(replaceFontBoldName);
						mapFix.put(new Integer(context.getPDFSubContext()
								.getIndexCurrentFont()), newFontName);
					} else if (font.getBaseFont().toUpperCase().indexOf(
							"ITALIC") != -1) {
						map.put(replaceFontItalicName, replaceFontItalic);
						newFont = replaceFontItalic;
						COSName newFontName = COSName
								.getPDFName(replaceFontItalicName);
						mapFix.put(new Integer(context.getPDFSubContext()
								.getIndexCurrentFont()), newFontName);
					} else {
						map.put(replaceFontName, replaceFont);
						COSName newFontName = COSName
								.getPDFName(replaceFontName);
						mapFix.put(new Integer(context.getPDFSubContext()
								.getIndexCurrentFont()), newFontName);
					}

					// The original width is measured with the old font before the operand is
					// cleared, since getStringWidth reads the base string.
					if (context.getPDFSubContext().getBaseString() instanceof COSString) {
						context.getPDFSubContext().setOriginalStringWidth(
								getStringWidth(font, context));

						context
								.getPDFSubContext()
								.setOriginalStringHeight(
										context.getPDFSubContext()
												.getCurrentFontSize()
												.floatValue());

						COSString cosString = (COSString) context
								.getPDFSubContext().getBaseString();
						cosString.reset();
						// Raw bytes of newLine in the platform charset are written here. The width
						// is measured with the substituted font.
						cosString.append(newLine.getBytes());

						context.getPDFSubContext().setReplaceString(true);
						context.getPDFSubContext()
								.setReplaceStringWidth(
										newFont.getStringWidth(newLine));
					}

					// The TJ array is emptied and left with one string, so its kerning numbers are
					// dropped.
					if (context.getPDFSubContext().getBaseString() instanceof COSArray) {
						context.getPDFSubContext().setOriginalStringWidth(
								getStringWidth(font, context));

						context
								.getPDFSubContext()
								.setOriginalStringHeight(
										context.getPDFSubContext()
												.getCurrentFontSize()
												.floatValue());

						COSArray cosArray = (COSArray) context
								.getPDFSubContext().getBaseString();
						cosArray.clear();
						cosArray.add(new COSString(newLine.getBytes()));

						context.getPDFSubContext().setReplaceString(true);
						// The width comes from the Times font of the style chosen above.
						context.getPDFSubContext()
								.setReplaceStringWidth(
										newFont.getStringWidth(newLine));
					}
				} else {
					// Encoding succeeded, so the original font stays and no font token is queued.
					if (context.getPDFSubContext().getBaseString() instanceof COSString) {
						context.getPDFSubContext().setOriginalStringWidth(
								getStringWidth(font, context));

						COSString cosString = (COSString) context
								.getPDFSubContext().getBaseString();
						cosString.reset();
						cosString.append(encodingByte);

						context.getPDFSubContext().setReplaceString(true);
						context.getPDFSubContext().setReplaceStringWidth(
								font.getStringWidth(cosString.getString()));

						context
								.getPDFSubContext()
								.setOriginalStringHeight(
										context.getPDFSubContext()
												.getCurrentFontSize()
												.floatValue());
					}

					if (context.getPDFSubContext().getBaseString() instanceof COSArray) {
						context.getPDFSubContext().setOriginalStringWidth(
								getStringWidth(font, context));

						context
								.getPDFSubContext()
								.setOriginalStringHeight(
										context.getPDFSubContext()
												.getCurrentFontSize()
												.floatValue());

						COSArray cosArray = (COSArray) context
								.getPDFSubContext().getBaseString();
						cosArray.clear();
						// The encoded bytes are split into two-byte strings, each followed by the
						// number 2; five bytes give (b0b1) 2 (b2b3) 2 (b4), with an odd last byte
						// standing alone. The i++ inside skips the second byte of each pair.
						for (int i = 0; i < encodingByte.length; i++) {
							if (i < encodingByte.length - 1) {
								cosArray.add(new COSString(new byte[] {
										encodingByte[i], encodingByte[i + 1] }));
								cosArray.add(new COSInteger(2));
								i++;
							} else {
								cosArray.add(new COSString(
										new byte[] { encodingByte[i] }));
							}
						}

						context.getPDFSubContext().setReplaceString(true);
						// This overload measures the rebuilt array, so in the CMap case the 2
						// adjustments are subtracted.
						context.getPDFSubContext().setReplaceStringWidth(
								getStringWidth(font, context, cosArray));
					}
				}

				// Must follow the width updates, since fixPosition reads both widths.
				fixPosition(context);

				// Reached only for replaced runs, after the rect and deltaX that postProcessLine
				// reads from sub contexts are set.
				context.storeSubContext();
			}
		}
	}

	/**
	 * Centers the replacement on the original span by moving the Td x operand, or the Tm x operand
	 * when no Td pair is set. deltaX is half the width difference scaled by font size: original
	 * 3000, replacement 2000, size 12 gives (1000/1000/2)*12 = 6, so a Td x of 100 becomes 106.
	 * Nothing changes when the widths are exactly equal, and the rect is set only when a shift
	 * happens.
	 */
	private void fixPosition(PDFContext context) {
		if ((context.getPDFSubContext().getTdX() != null)
				&& (context.getPDFSubContext().getTdY() != null)
				&& (context.getPDFSubContext().getReplaceStringWidth() != context
						.getPDFSubContext().getOriginalStringWidth())) {
			// difference horizontal string
			context.getPDFSubContext().setDeltaX(
					((context.getPDFSubContext().getOriginalStringWidth() - context
							.getPDFSubContext().getReplaceStringWidth()) / 1000f / 2f)
							* context.getPDFSubContext().getCurrentFontSize()
									.floatValue());

			COSFloat cosFloat = new COSFloat(context.getPDFSubContext()
					.getTdX().floatValue()
					+ context.getPDFSubContext().getDeltaX());
			// The rect width is the original width divided by 1000 with no font size factor.
			Rect rect = new Rect(context.getPDFSubContext().getTdX()
					.floatValue(), context.getPDFSubContext().getTdY()
					.floatValue(), context.getPDFSubContext()
					.getOriginalStringWidth() / 1000f, context
					.getPDFSubContext().getOriginalStringHeight());
			context.getPDFSubContext().setRect(rect);
			context.getPDFSubContext().putReplaceRect(mapFix, PDFSubContext.TD_X, cosFloat);
		} else if ((context.getPDFSubContext().getTmX() != null)
				&& (context.getPDFSubContext().getTmY() != null)
				&& (context.getPDFSubContext().getReplaceStringWidth() != context
						.getPDFSubContext().getOriginalStringWidth())) {
			// difference horizontal string
			context.getPDFSubContext().setDeltaX(
					((context.getPDFSubContext().getOriginalStringWidth() - context
							.getPDFSubContext().getReplaceStringWidth()) / 1000f / 2f)
							* context.getPDFSubContext().getCurrentFontSize()
									.floatValue());

			COSFloat cosFloat = new COSFloat(context.getPDFSubContext()
					.getTmX().floatValue()
					+ context.getPDFSubContext().getDeltaX());
			Rect rect = new Rect(context.getPDFSubContext().getTmX()
					.floatValue(), context.getPDFSubContext().getTmY()
					.floatValue(), context.getPDFSubContext()
					.getOriginalStringWidth() / 1000f, context
					.getPDFSubContext().getOriginalStringHeight());
			context.getPDFSubContext().setRect(rect);
			context.getPDFSubContext().putReplaceRect(mapFix, PDFSubContext.TM_X, cosFloat);
		}
	}

	/**
	 * Only URI actions are rewritten; other actions, and a null replacement, leave the link
	 * unchanged. The URI is logged either way.
	 */
	public void postProcessLink(PDPage page, PDAnnotationLink link)
			throws IOException {
		PDAction action = link.getAction();
		if (action instanceof PDActionURI) {
			PDActionURI uri = (PDActionURI) action;
			String newLink = ParseUtil
					.replaceTagsFromLine(pattern, uri.getURI(), props);
			if (newLink != null)
				uri.setURI(newLink);
			logger.info("Page URI " + uri.getURI());
		}
	}

	/**
	 * Adjusts a stroked line (m then l) or a rectangle (re) under a replaced run. The first run in
	 * the sub context list wins when it has a non-empty display string with a tag and a rect, and
	 * both its origin and a point ten rect widths to its right lie inside the annotation
	 * rectangle.
	 */
	public void postProcessLine(PDFContext context) throws IOException {
		List subContextList = context.getSubContextList();

		// LL to Rect line
		if ((!context.isProcessRect())
				&& (context.getPDFLine().getLDX() != null)
				&& (context.getPDFLine().getLDY() != null)
				&& (context.getPDFLine().getMDX() != null)
				&& (context.getPDFLine().getMDY() != null)) {
			// The annotation is looked up from the cm offset and the m and l coordinates; with no
			// annotation the line is left alone.
			PDAnnotation annot = ParseUtil.getAnnotationRect(context.getPage(),
					context.getPDFSubContext().getCmX(), context
							.getPDFSubContext().getCmY(), context.getPDFLine()
							.getMDX(), context.getPDFLine().getMDY(), context
							.getPDFLine().getLDX(), context.getPDFLine()
							.getLDY());
			if (annot != null) {
				for (Iterator it = subContextList.iterator(); it.hasNext();) {
					PDFSubContext sc = (PDFSubContext) it.next();

					if ((sc.getDisplayString() != null)
							&& (sc.getRect() != null)
							&& (sc.getDisplayString().length() != 0)
							&& ParseUtil.hasPatternTagLine(pattern, sc
									.getDisplayString())
							&& annot.getRectangle().contains(sc.getRect().x,
									sc.getRect().y)
							&& annot.getRectangle().contains(
									sc.getRect().x + sc.getRect().width * 10,
									sc.getRect().y)) {
						// The m x operand shifts by the run's deltaX, the same shift its text
						// received.
						COSFloat mDXFloat = new COSFloat(context.getPDFLine()
								.getMDX().floatValue()
								+ sc.getDeltaX());
						// The new l x operand is the shift plus the replacement width in text
						// units. For example, deltaX 6 plus 2000*12/1000 gives 30.
						COSFloat lDXFloat = new COSFloat((sc.getDeltaX() + sc
								.getReplaceStringWidth()
								* sc.getCurrentFontSize().floatValue() / 1000f));
						mapFix.put(new Integer(context.getPDFLine()
								.getMDXIndex()), mDXFloat);
						mapFix.put(new Integer(context.getPDFLine()
								.getLDXIndex()), lDXFloat);

						// Rect x is the new right edge measured from the annotation's lower-left
						// and y is the shift; deltaX 6 with 24 units of text gives (30, 6).
						Rect rect = new Rect((sc.getDeltaX() + sc
								.getReplaceStringWidth()
								* sc.getCurrentFontSize().floatValue() / 1000f),
								sc.getDeltaX());

						mapAnnotFix.put(annot, rect);

						// deltaX is reset and the loop stops, so one text run adjusts only the
						// first matching line and cannot be applied twice.
						sc.setDeltaX(0f);
						break;
					}
				}
			}
		}
		// Rect to Rect line
		else if (context.isProcessRect()
				&& (context.getPDFRect().getRectX() != null)
				&& (context.getPDFRect().getRectY() != null)
				&& (context.getPDFRect().getRectDX() != null)
				&& (context.getPDFRect().getRectDY() != null)) {
			// The rectangle branch looks up the annotation from the re operands instead.
			PDAnnotation annot = ParseUtil.getAnnotationRect(
					context.getPage(), context.getPDFRect().getRectX(),
					context.getPDFRect().getRectY(), context.getPDFRect()
							.getRectDX(), context.getPDFRect().getRectDY());
			if (annot != null) {
				for (Iterator it = subContextList.iterator(); it.hasNext();) {
					PDFSubContext sc = (PDFSubContext) it.next();

					if ((sc.getDisplayString() != null)
							&& (sc.getRect() != null)
							&& (sc.getDisplayString().length() != 0)
							&& ParseUtil.hasPatternTagLine(pattern, sc
									.getDisplayString())
							&& annot.getRectangle().contains(sc.getRect().x,
									sc.getRect().y)
							&& annot.getRectangle().contains(
									sc.getRect().x + sc.getRect().width * 10,
									sc.getRect().y)) {

						COSFloat rectXFloat = new COSFloat(context.getPDFRect()
								.getRectX().floatValue()
								+ sc.getDeltaX());
						// The re width becomes the replacement width in text units, for example
						// 2000 at size 12 gives 24, so the box spans the new text.
						COSFloat rectDXFloat = new COSFloat(sc
								.getReplaceStringWidth()
								* sc.getCurrentFontSize().floatValue() / 1000f);
						mapFix.put(new Integer(context.getPDFRect()
								.getRectXIndex()), rectXFloat);
						mapFix.put(new Integer(context.getPDFRect()
								.getRectDXIndex()), rectDXFloat);

						Rect rect = new Rect((sc.getDeltaX() + sc
								.getReplaceStringWidth()
								* sc.getCurrentFontSize().floatValue() / 1000f),
								sc.getDeltaX());

						mapAnnotFix.put(annot, rect);

						sc.setDeltaX(0f);
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the queued edits to one page and rewrites its content. tokens must be the same list
	 * whose indexes were recorded, and both maps are cleared so nothing carries over to the next
	 * page.
	 */
	public void updatePageTokens(PDDocument doc, PDPage page, List tokens)
			throws IOException {
		// apply the recorded token replacements
		for (Iterator iterator = mapFix.keySet().iterator(); iterator.hasNext();) {
			Integer index = (Integer) iterator.next();

			tokens.set(index.intValue(), mapFix.get(index));
		}

		mapFix.clear();

		// to fix annot position
		for (Iterator iterator = mapAnnotFix.keySet().iterator(); iterator
				.hasNext();) {
			PDAnnotation annot = (PDAnnotation) iterator.next();

			Rect rect = (Rect) mapAnnotFix.get(annot);

			// Upper-right is set before lower-left so it uses the unshifted lower-left: lower-left
			// 100 with rect (30, 6) gives upper-right 130 and lower-left 106.
			annot.getRectangle().setUpperRightX(
					annot.getRectangle().getLowerLeftX() + rect.x);
			annot.getRectangle().setLowerLeftX(
					annot.getRectangle().getLowerLeftX() + rect.y);

		}

		mapAnnotFix.clear();

		// The whole token list is serialized into a new stream that replaces the page contents,
		// then compressed.
		PDStream updatedStream = new PDStream(doc);
		OutputStream out = updatedStream.createOutputStream();
		ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
		tokenWriter.writeTokens(tokens);
		page.setContents(updatedStream);
		page.getContents().addCompression();

		// The banner is added after the contents are replaced, so its drawing is appended to the
		// new stream.
		String powerPDFText = (String) props.get(keyPowerPDFText);
		String powerPDFURL = (String) props.get(keyPowerPDFURL);

		if ((powerPDFText != null) && (powerPDFURL != null)) {
			addPageBanner(doc, page, powerPDFURL, powerPDFText);
		}
	}

	/**
	 * Draws a yellow strip with red Helvetica Bold text along the top of the page and adds a URI
	 * link annotation over it. With margin 12 the link spans x from 12 to width−12 and y from
	 * height−14 to height; the fill is that box extended one point to the left and downward.
	 */
	public static void addPageBanner(PDDocument document, PDPage page,
			String URL, String text) throws IOException {

		List annotations = page.getAnnotations();
		// Page width and height come from the media box's upper-right corner, so the layout
		// assumes a box starting at the origin.
		float pw = page.getMediaBox().getUpperRightX();
		float ph = page.getMediaBox().getUpperRightY();
		PDBorderStyleDictionary borderULine = new PDBorderStyleDictionary();
		borderULine.setStyle("U");
		borderULine.setWidth(0);

		PDFont font = PDType1Font.HELVETICA_BOLD;
		// Font widths are in thousandths of the font size, so 1000 units at size 12 give 12
		// points.
		float textWidth = (font.getStringWidth(text) / 1000f) * fontSize;

		float textHeight = fontSize;

		PDRectangle positionLink = new PDRectangle();

		positionLink.setLowerLeftX(border);
		positionLink.setLowerLeftY(ph - border - 2);
		positionLink.setUpperRightX(pw - border);
		positionLink.setUpperRightY(ph - border + textHeight);

		// Append mode keeps the existing content and draws on top of it; this stream is not
		// compressed.
		PDPageContentStream contentStream = new PDPageContentStream(document,
				page, true, false);

		contentStream.setNonStrokingColor(Color.YELLOW);
		contentStream.fillRect(positionLink.getLowerLeftX() - 1,
				positionLink.getLowerLeftY() - 1,
				positionLink.getUpperRightX() - positionLink.getLowerLeftX()
						+ 1, positionLink.getUpperRightY()
						- positionLink.getLowerLeftY() + 1);
		contentStream.setNonStrokingColor(Color.RED);
		contentStream.beginText();
		contentStream.setFont(font, fontSize);
		// The text x is (width − textWidth − 12)/2, so a 612-wide page with 100-point text starts
		// it at 250.
		contentStream.moveTextPositionByAmount((pw - textWidth - border) / 2,
				ph - border);
		contentStream.drawString(text);
		contentStream.endText();
		contentStream.close();

		PDAnnotationLink txtLink = new PDAnnotationLink();
		// Underline style with zero width gives the link no visible border.
		txtLink.setBorderStyle(borderULine);

		txtLink.setRectangle(positionLink);
		PDActionURI action = new PDActionURI();
		action.setURI(URL);
		txtLink.setAction(action);
		annotations.add(txtLink);
	}

	/**
	 * @return the pattern
	 */
	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern to set
	 */
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * True only when both arrays are non-null, have the same size and are equal element by element
	 * via equals.
	 */
	private static boolean equalCOSArray(COSArray array1, COSArray array2) {
		if ((array1 == null) || (array2 == null)) {
			return false;
		}

		if (array1.size() != array2.size()) {
			return false;
		}

		for (int i = 0; i < array1.size(); i++) {
			if (!array1.get(i).equals(array2.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Return the map of PDF fonts. If a font change we need to insert the font
	 * into PDF page by page
	 * 
	 * @return a map < String, PDFont >
	 */
	public Map newsFonts() throws IOException {
		// Returns the static map itself, so callers see fonts registered by every instance.
		return map;
	}

	/**
	 * Width of the current operand in thousandths of text space. With a CMap, the string widths
	 * of a TJ array are summed less its numeric adjustments. Without one, the display string is
	 * measured instead.
	 */
	private float getStringWidth(PDFont font, PDFContext context)
			throws IOException {
		float originalStringWidth = 0;

		if (context.getPDFSubContext().getBaseString() instanceof COSArray) {
			COSArray cosArray = (COSArray) context.getPDFSubContext()
					.getBaseString();

			if (HackerPDFont.extractCMapFromFont(font) != null) // ! no char original size change
			{
				for (int i = 0; i < cosArray.size(); i++) {
					if (cosArray.get(i) instanceof COSString) {
						String tmpStr = ((COSString) cosArray.get(i))
								.getString();
						originalStringWidth = originalStringWidth
								+ font.getStringWidth(tmpStr);
					}

					// Only COSInteger adjustments count and COSFloat ones are ignored; [(ab) 120
					// (cd)] with string widths 1000 and 900 gives 1780.
					if (cosArray.get(i) instanceof COSInteger) {
						originalStringWidth = originalStringWidth
								- ((COSInteger) cosArray.get(i)).floatValue();
					}
				}
			} else // char original size maybe changed by font
			{
				originalStringWidth = font.getStringWidth(context
						.getPDFSubContext().getDisplayString());
			}

		} else if (context.getPDFSubContext().getBaseString() instanceof COSString) {
			originalStringWidth = font.getStringWidth(((COSString) context
					.getPDFSubContext().getBaseString()).getString());
		}

		// A zero result falls back to average width times the display string length, e.g. 500 × 4
		// = 2000; this also covers a base string that is neither an array nor a string.
		if (originalStringWidth == 0) {
			originalStringWidth = (font.getAverageFontWidth() * context
					.getPDFSubContext().getDisplayString().length());
		}

		return originalStringWidth;
	}

	/**
	 * Measures the array passed in rather than the context's base string. Without a CMap it runs
	 * PDFEngine.processString on the array, then measures the display string. The non-array branch
	 * still reads the context's base string, not base.
	 */
	private float getStringWidth(PDFont font, PDFContext context, COSBase base)
			throws IOException {
		float originalStringWidth = 0;

		if (base instanceof COSArray) {
			COSArray cosArray = (COSArray) base;

			if (HackerPDFont.extractCMapFromFont(font) != null) {
				for (int i = 0; i < cosArray.size(); i++) {
					if (cosArray.get(i) instanceof COSString) {
						String tmpStr = ((COSString) cosArray.get(i))
								.getString();
						originalStringWidth = originalStringWidth
								+ font.getStringWidth(tmpStr);
					}

					if (cosArray.get(i) instanceof COSInteger) {
						originalStringWidth = originalStringWidth
								- ((COSInteger) cosArray.get(i)).floatValue();
					}
				}
			} else {
				PDFEngine.processString(font, cosArray);
				originalStringWidth = font.getStringWidth(context
						.getPDFSubContext().getDisplayString());
			}

		} else if (context.getPDFSubContext().getBaseString() instanceof COSString) {
			originalStringWidth = font.getStringWidth(((COSString) context
					.getPDFSubContext().getBaseString()).getString());
		}

		if (originalStringWidth == 0) {
			originalStringWidth = (font.getAverageFontWidth() * context
					.getPDFSubContext().getDisplayString().length());
		}

		return originalStringWidth;
	}

	/**
	 * Height comes from getFontHeight over the display string's default-charset bytes; both
	 * operand types take the same path, and a zero height or any other operand type falls back to
	 * the current font size.
	 */
	private float getStringHeight(PDFont font, PDFContext context)
			throws IOException {
		float originalStringHeight = 0;

		byte[] bytes = context.getPDFSubContext().getDisplayString().getBytes();

		if (context.getPDFSubContext().getBaseString() instanceof COSArray) {
			originalStringHeight = font.getFontHeight(bytes, 0, bytes.length);
		} else if (context.getPDFSubContext().getBaseString() instanceof COSString) {
			originalStringHeight = font.getFontHeight(bytes, 0, bytes.length);
		}

		if (originalStringHeight == 0) {
			originalStringHeight = context.getPDFSubContext()
					.getCurrentFontSize().floatValue();
		}

		return originalStringHeight;
	}
}
