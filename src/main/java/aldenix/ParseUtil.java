/*
 * Static helpers for PDF text processing: regex tag lookup and substitution in strings, reading a
 * page's /Font resource dictionary, encoding Java text back into a font's byte codes, and testing
 * text boxes against page annotations. The encoding path starts at the public stringEncoding. It
 * prefers the font's CMap and builds inverse code tables through HackerPDFont, falling back to the
 * font's Encoding or to raw bytes. The inverse tables are cached in two static maps keyed by the
 * font's base name, so every caller shares them and each is built once per name.
 */
package aldenix;

import aldenix.font.HackerPDFont;
import aldenix.model.PDFLine;
import aldenix.model.PDFRect;
import aldenix.model.PDFSubContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fontbox.cmap.CMap;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSDictionary;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.cos.COSStream;
import org.pdfbox.encoding.Encoding;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.PDResources;
import org.pdfbox.pdmodel.common.PDRectangle;
import org.pdfbox.pdmodel.font.PDFont;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class ParseUtil {

	/**
	 * Cache from base-font name to a map of mapped string to character code, filled lazily and
	 * never cleared; two different fonts with the same base name share the first one's table.
	 */
	private static Map mapOfSingleByteInversMappings = new HashMap();
	/**
	 * Same kind of cache, for the CMap's double-byte codes.
	 */
	private static Map mapOfDoubleByteInversMappings = new HashMap();

	
	/**
	 * Collects capture group 1 of every match; duplicates collapse in the set, a pattern without
	 * groups adds nothing, and a null line gives an empty set. Example: pattern \{(\w+)\} on "{a}
	 * and {b} {a}" yields {a, b}.
	 */
	public static Set getTagsFromLine(Pattern p, String line) {
		Set tags = new HashSet();
		if (line != null) {
			Matcher m = p.matcher(line);
			for (boolean found = m.find(); found; found = m.find()) {
				if (m.groupCount() > 0){
					tags.add(m.group(1));
				}
			}
		}
		return tags;
	}

	/**
	 * Returns a set with at most one element, group 1 of the first match, or an empty set for a
	 * null uri or no match.
	 */
	public static Set getTagsFromLink(Pattern p, String uri) {
		Set tags = new HashSet();
		if (uri != null) {
			Matcher m = p.matcher(uri);

			// only the first match of a link is taken
			boolean found = m.find();
			if (found) {
				if (m.groupCount() > 0) {
					tags.add(m.group(1));
				}
				found = m.find();
			}
		}
		return tags;
	}

	/**
	 * Replaces each match whose group 1 is a key of prop with that property's value. Matches with
	 * unknown keys stay in the output, because the next appendReplacement or appendTail copies the
	 * text around them. quoteReplacement makes $ and \ in values literal. Returns null when
	 * nothing was replaced, a null line included. Example: \{(\w+)\} on "x {a} {b}" with a=1 gives
	 * "x 1 {b}".
	 */
	public static String replaceTagsFromLine(Pattern p, String line,
			Properties prop) {

		StringBuffer sb = new StringBuffer();
		boolean replaced = false;
		if (line != null) {
			Matcher m = p.matcher(line);
			for (boolean found = m.find(); found; found = m.find()) {
				if (m.groupCount() > 0) {
					String key = m.group(1);
					if (prop.containsKey(key)) {
						m.appendReplacement(sb, Matcher.quoteReplacement(prop.getProperty(key)));
						replaced = true;
					}
				}
			}
			m.appendTail(sb);
		}
		if (replaced) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Uses find, so a match anywhere in the line counts; a null line gives false.
	 */
	public static boolean hasPatternTagLine(Pattern p, String line) {
		boolean hasPattern = false;
		if (line != null) {
			Matcher m = p.matcher(line);
			hasPattern = m.find();
		}
		return hasPattern;
	}

	/**
	 * Returns whether any page of the given pdf document uses a font with a ToUnicode map.
	 */
	public static boolean hasUnicodeTrueFont(PDDocument document) {
		// Pages are checked in catalog order and the loop stops at the first page with a ToUnicode
		// font.
		List allPages = document.getDocumentCatalog().getAllPages();

		boolean retVal = false;
		Iterator iter = allPages.iterator();
		while (iter.hasNext()) {
			PDPage page = (PDPage) iter.next();
			retVal = hasUnicodeTrueFont(page);
			if (retVal) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Null when the page's resources have no /Font entry; callers check for that null.
	 */
	public static COSDictionary getFontsDictionary(PDPage page) {
		// now get the dictionary of fonts for this page
		PDResources resources = page.findResources();
		COSDictionary fonts = (COSDictionary) resources.getCOSDictionary()
				.getDictionaryObject(COSName.FONT);
		return fonts;
	}

	/**
	 * Returns the font dictionaries under /Font in key order, skipping entries that do not resolve
	 * to a dictionary; empty when the page has no fonts.
	 */
	public static List getFontsDictionaryFromPage(PDPage page) {
		List fontsDictionary = new ArrayList();

		COSDictionary fonts = getFontsDictionary(page);
		if (fonts == null) {
			return fontsDictionary;
		}

		Iterator fontNames = fonts.keyList().iterator();
		while (fontNames.hasNext()) {
			COSName fontName = (COSName) fontNames.next();
			COSBase font = fonts.getDictionaryObject(fontName);

			COSDictionary fontDictionary = null;
			if (font instanceof COSDictionary) {
				fontDictionary = (COSDictionary) font;
			} else {
				continue;
			}
			fontsDictionary.add(fontDictionary);
		}

		return fontsDictionary;
	}
	
	/**
	 * True as soon as one font dictionary has a /ToUnicode entry of any type; the public
	 * stringEncoding, by contrast, tests whether that entry is a stream.
	 */
	public static boolean hasUnicodeTrueFont(PDPage page) {
		List fontsDictionary = getFontsDictionaryFromPage(page);
		

		Iterator iterator = fontsDictionary.iterator();
		while(iterator.hasNext()) {
			COSDictionary fontDictionary = (COSDictionary) iterator.next();
			COSBase unicode = fontDictionary
					.getDictionaryObject(COSName.TO_UNICODE);

			if (unicode != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * fontName is the resource key, not the base font name; null when the page has no /Font entry
	 * or no such key.
	 */
	public static COSDictionary getFont(PDPage page, String fontName) {

		COSDictionary fonts = getFontsDictionary(page);
		return fonts == null ? null : (COSDictionary) fonts.getDictionaryObject(fontName);
	}

	/**
	 * Entries that are not dictionaries or lack /BaseFont are left out, and a font listed under
	 * two resource keys appears twice.
	 */
	public static List getFontsFromPage(PDPage page) {
		List listFontName = new ArrayList();
		COSDictionary fonts = getFontsDictionary(page);
		if (fonts == null) {
			return listFontName;
		}

		Iterator fontNames = fonts.keyList().iterator();
		while (fontNames.hasNext()) {
			COSName fontName = (COSName) fontNames.next();
			COSBase font = fonts.getDictionaryObject(fontName);

			COSDictionary fontDictionary = null;
			if (font instanceof COSDictionary) {
				fontDictionary = (COSDictionary) font;
			} else {
				continue;
			}
			COSName baseFont = (COSName) fontDictionary
					.getDictionaryObject(COSName.BASE_FONT);
			if (baseFont == null) {
				continue;
			}
			listFontName.add(baseFont.getName());

		}

		return listFontName;
	}
	
	/**
	 * Inverts the CMap's single-byte table into string to code. When two codes map to the same
	 * string, the one iterated last wins, since put overwrites.
	 */
	public static Map getSingleByteInversMappings(PDFont font) throws IOException {
		Map singleByteInversMappings = (Map)mapOfSingleByteInversMappings.get(font.getBaseFont());
		
		if (singleByteInversMappings == null) {
			CMap cmap = HackerPDFont.extractCMapFromFont(font);
			Map singleByteMappings = HackerPDFont.extractMapFromCMap(cmap,
					"singleByteMappings");

			singleByteInversMappings = new HashMap();

			Iterator iterator = singleByteMappings.keySet().iterator();
			while (iterator.hasNext()) {
				Integer key = (Integer) iterator.next();
				String value = (String) singleByteMappings.get(key);
				singleByteInversMappings.put(value, key);
			}
			mapOfSingleByteInversMappings.put(font.getBaseFont(), singleByteInversMappings);
		}
		return singleByteInversMappings;
	}
	
	/**
	 * Same as getSingleByteInversMappings, for codes that take two bytes.
	 */
	public static Map getDoubleByteInversMappings(PDFont font) throws IOException {
		Map doubleByteInversMappings = (Map)mapOfDoubleByteInversMappings.get(font.getBaseFont());
		
		if (doubleByteInversMappings == null) {
			CMap cmap = HackerPDFont.extractCMapFromFont(font);
			Map doubleByteMappings = HackerPDFont.extractMapFromCMap(cmap,
					"doubleByteMappings");

			doubleByteInversMappings = new HashMap();

			Iterator iterator = doubleByteMappings.keySet().iterator();
			while (iterator.hasNext()) {
				Integer key = (Integer) iterator.next();
				String value = (String) doubleByteMappings.get(key);
				doubleByteInversMappings.put(value, key);
			}
			mapOfDoubleByteInversMappings.put(font.getBaseFont(), doubleByteInversMappings);

		}
		return doubleByteInversMappings;
	}
	
	/**
	 * Each char must appear in the single-byte or else the double-byte inverse table; an empty
	 * text gives true, and any exception gives false.
	 */
	public static boolean hasCharacterEncodingPresent(PDFont font, String text) {
		try {
			for (int i = 0; i < text.length(); i++) {
				String ch = text.substring(i, i + 1);
				Integer retVal = (Integer) getSingleByteInversMappings(font).get(ch);
				if (retVal == null) {
					retVal = (Integer) getDoubleByteInversMappings(font).get(ch);
				}
				if (retVal == null) {
					return false;
				}
			}
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A single-byte hit writes one byte, a double-byte hit writes the code high byte first, and
	 * the first unmapped character makes the whole result null. The buffer allows two bytes per
	 * character, the most any character takes.
	 */
	private static byte[] stringEncoding(PDFont font, String text, int offset, int length) throws IOException {
		
		byte[] byteResult = new byte[2*text.length()];
	
		int index = 0;
		for (int i = 0; i < text.length(); i++) {
			String ch = text.substring(i,i+1);
			Integer retVal = (Integer) getSingleByteInversMappings(font).get(ch);
			if (retVal != null) {
				// byteValue keeps the low 8 bits of the code.
				byteResult[index++] = retVal.byteValue();
			} else {
				if (i + 1 < text.length()) {
					retVal = (Integer) getDoubleByteInversMappings(font).get(ch);
					if (retVal != null) {
						// Example: code 0x0102 is written as 0x01 then 0x02.
						byteResult[index++] = (byte) (retVal >> 8);
						byteResult[index++] = (byte) (retVal & 255);
					}
				}
			}
			if (retVal == null) {
				return null;
			}
		}
		// Only the filled bytes are returned, as the CMap codes.
		return Arrays.copyOf(byteResult, index);
	}

	/**
	 * Fallback for fonts without a CMap: each char goes through the font's Encoding, from glyph
	 * name to code, and yields one byte.
	 */
	private static byte[] stringEncodingWithEnc(PDFont font, String text, int offset, int length) throws IOException {

		StringBuffer decode = new StringBuffer();
		Encoding encoding = font.getEncoding();
		for (int i = 0; i < text.length(); i++) {
			// Each character is turned into its glyph name and back into that encoding's code; the
			// code is then held in a char and written as one byte, so only values up to 0xFF survive.
			int code = encoding.getCode(encoding.getNameFromCharacter(text.charAt(i)));

			char ch = (char) code;
			decode.append(ch);
		}

		// ISO-8859-1 turns each char from 0 to 255 into the byte of the same value, so the bytes
		// equal the collected codes.
		return decode.toString().getBytes("ISO-8859-1");
	}

	/**
	 * True when a CMap can be extracted, either at once or after the font has been made to encode
	 * one byte; an IOException during that encode gives false.
	 */
	private static boolean hasCMap(PDFont font) {
		boolean retVal = (HackerPDFont.extractCMapFromFont(font) != null);

		if (!retVal) {
			try {
				// encoding a space makes the font load its cmap
				font.encode(new byte[]{32}, 0, 1);
				retVal = (HackerPDFont.extractCMapFromFont(font) != null);
			}
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return retVal;
	}

	/**
	 * Fonts with a CMap go straight to the CMap path, whose null is returned as is. Others try
	 * that path first. If it fails, a fallback runs only when getLastChar is 0 and /ToUnicode is
	 * not a stream: the font's Encoding when present, or else the platform default charset. Every
	 * other case returns null.
	 */
	public static byte[] stringEncoding(PDFont font, String text) throws IOException {
		if (font == null) {
			return null;
		}
		byte[] b = null;
		if (hasCMap(font)){
			return stringEncoding(font, text, 0, text.length());

		}
		else {

			if ((b = stringEncoding(font, text, 0, text.length())) != null) {
				return b;
			}

			if (font.getLastChar() == 0 && !(((COSDictionary) font.getCOSObject())
					.getItem(COSName.TO_UNICODE) instanceof COSStream)) {
				if (font.getEncoding() != null) {
					return stringEncodingWithEnc(font, text, 0, text.length());

				}
				else {
					return text.getBytes();
				}
			}
		}
		return null;
	}

	/**
	 * The first char without a glyph name in the font's Encoding, or an IOException, gives false.
	 */
	private static boolean haveEncoding(PDFont font, String text){
		try{
		Encoding encoding = font.getEncoding();

		for (int i = 0; i < text.length(); i++) {
			COSName name = encoding.getName(text.charAt(i));
			if (name == null) {
				return false;
			}
		}
		return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * True when some annotation's rectangle holds both (px, py) and (px+width, py+height).
	 * Example: annotation 0,0 to 100,20 and a box at 10,5 sized 50 by 10 gives corners (10,5) and
	 * (60,15), both inside, so true.
	 */
	public static boolean isLinkRect(PDPage page, COSNumber px, COSNumber py, COSNumber width, COSNumber height) throws IOException {
		List annots = page.getAnnotations();
		for (int i = 0; i < annots.size(); ++i) {
			PDRectangle rect = ((PDAnnotation) annots.get(i)).getRectangle();
			if (rect.contains(px.floatValue(), py.floatValue())
					&& rect.contains(px.floatValue() + width.floatValue(),
							py.floatValue() + height.floatValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same corner test, with the box taken from pRect's x, y, dx and dy.
	 */
	public static boolean isLinkRect(PDPage page, PDFRect pRect) throws IOException {
		List annots = page.getAnnotations();
		for (int i = 0; i < annots.size(); ++i) {
			PDRectangle rect = ((PDAnnotation) annots.get(i)).getRectangle();
			if (rect.contains(pRect.getRectX().floatValue(), pRect.getRectY().floatValue())
					&& rect.contains(pRect.getRectX().floatValue() + pRect.getRectDX().floatValue(),
							pRect.getRectY().floatValue() + pRect.getRectDY().floatValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first annotation in page order that passes the same two-corner test; null when
	 * none does.
	 */
	public static PDAnnotation getAnnotationRect(PDPage page, COSNumber px, COSNumber py, COSNumber width, COSNumber height) throws IOException {
		List annots = page.getAnnotations();
		for (int i = 0; i < annots.size(); ++i) {
			PDAnnotation annot = (PDAnnotation) annots.get(i);
			PDRectangle rect = annot.getRectangle();
			if (rect.contains(px.floatValue(), py.floatValue())
					&& rect.contains(px.floatValue() + width.floatValue(),
							py.floatValue() + height.floatValue())) {
				return annot;
			}
		}
		return null;
	}
	
	/**
	 * The box origin is the cm offset plus the md offset, with a null cmX or cmY counted as no
	 * offset. Example: cmX 100, mdx 5 and ldx 40 span x from 105 to 145.
	 */
	public static boolean isLinkRect(PDPage page, COSNumber cmX, COSNumber cmY, COSNumber mdx,
			COSNumber mdy, COSNumber ldx, COSNumber ldy)
			throws IOException {
		List annots = page.getAnnotations();
		float x = cmX == null? mdx.floatValue(): cmX.floatValue() + mdx.floatValue();
		float y = cmY == null? mdy.floatValue(): cmY.floatValue() + mdy.floatValue();
		float dx = ldx.floatValue();
		float dy = ldy.floatValue();
		for (int i = 0; i < annots.size(); ++i) {
			PDRectangle rect = ((PDAnnotation) annots.get(i)).getRectangle();
			if (rect.contains(x, y)
					&& rect.contains(x + dx, y + dy)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as the previous overload, with the cm offsets from sc and the md and ld values
	 * from line.
	 */
	public static boolean isLinkRect(PDPage page, PDFSubContext sc, PDFLine line)
			throws IOException {
		List annots = page.getAnnotations();
		float x = sc.getCmX() == null? line.getMDX().floatValue(): sc.getCmX().floatValue() + line.getMDX().floatValue();
		float y = sc.getCmY() == null? line.getMDY().floatValue(): sc.getCmY().floatValue() + line.getMDY().floatValue();
		float dx = line.getLDX().floatValue();
		float dy = line.getLDY().floatValue();
		for (int i = 0; i < annots.size(); ++i) {
			PDRectangle rect = ((PDAnnotation) annots.get(i)).getRectangle();
			if (rect.contains(x, y)
					&& rect.contains(x + dx, y + dy)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Builds the box as isLinkRect does, but cmX and cmY have no null fallback here and must be
	 * set.
	 */
	public static PDAnnotation getAnnotationRect(PDPage page,
			COSNumber cmX, COSNumber cmY, COSNumber mdx, COSNumber mdy,
			COSNumber ldx, COSNumber ldy) throws IOException {
		List annots = page.getAnnotations();
		float x = cmX.floatValue() + mdx.floatValue();
		float y = cmY.floatValue() + mdy.floatValue();
		float dx = ldx.floatValue();
		float dy = ldy.floatValue();
		for (int i = 0; i < annots.size(); ++i) {
			PDAnnotation annot = (PDAnnotation) annots.get(i);
			PDRectangle rect = annot.getRectangle();
			if (rect.contains(x, y)
					&& rect.contains(x + dx, y + dy)) {
				return annot;
			}
		}
		return null;
	}

}
