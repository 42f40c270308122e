/*
 * Tracks, for one piece of text, where its font name, font size, cm, Td and Tm operands and its
 * string sit in a content-stream token list. It also holds values worked out for that text: the
 * display string, the link and replace flags, the string widths and height, deltaX and a Rect.
 * getCOSBaseFromTokens turns a selector constant into the stored token index and reads that token;
 * an index of 0 stands for not found. New values are written back either at once with replaceRect
 * or deferred, by recording index and value in a caller's map with putReplaceRect.
 */
package aldenix.model;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSFloat;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.font.PDFont;

public class PDFSubContext {

    /**
     * These are selectors, not token indices. INDEX_CURRENT_FONT is 0 as a selector, which is
     * unrelated to the stored index 0 that marks an unset operand.
     */
    public final static int INDEX_CURRENT_FONT = 0x0000;
    public final static int INDEX_CURRENT_FONTSIZE = 0x0001;
    public final static int INDEX_CURRENT_OPNAME = 0x0002;

    public final static int CM_X = 11;
    public final static int CM_Y = 12;

    public final static int TD_X = 13;
    public final static int TD_Y = 14;

    public final static int TM_X = 15;
    public final static int TM_Y = 16;

    public final static int INDEX_BASE_STRING = 20;

    private List tokens;

    /**
     * Token indices: 0 means not seen yet, so the getters return null and replaceObject skips the
     * write.
     */
    private int indexCurrentFont;
    private int indexCurrentFontSize;

    private int cmX = 0;
    private int cmY = 0;

    private int tdX = 0;
    private int tdY = 0;

    private int tmX = 0;
    private int tmY = 0;

    private int indexBaseString;
    private String displayString;
    private boolean linkRect;
    private boolean replaceString;

    private float replaceStringWidth;
    private float originalStringWidth;
    private float originalStringHeight;
    private float deltaX = 0;

    private Rect rect;

    public PDFSubContext(List tokens) {
        this.tokens = tokens;
    }

    /**
     * Copies every field except originalStringHeight and rect, which start at 0 and null. The
     * token list is shared, not duplicated, so writes through either object reach the same list.
     */
    public PDFSubContext(PDFSubContext sc) {
        this.tokens = sc.tokens;
        this.indexCurrentFont = sc.indexCurrentFont;
        this.indexCurrentFontSize = sc.indexCurrentFontSize;
        this.cmX = sc.cmX;
        this.cmY = sc.cmY;
        this.tdX = sc.tdX;
        this.tdY = sc.tdY;
        this.tmX = sc.tmX;
        this.tmY = sc.tmY;
        // The string index is copied along with the operand indices, so the copy points at the
        // same string token until clear or a setter changes it.
        this.indexBaseString = sc.indexBaseString;
        this.displayString = sc.displayString;
        this.linkRect = sc.linkRect;
        this.replaceString = sc.replaceString;
        this.replaceStringWidth = sc.replaceStringWidth;
        this.originalStringWidth = sc.originalStringWidth;
        this.deltaX = sc.deltaX;
    }

    public Object getCOSBaseFromTokens(int index) {
        Object base = null;

        int indexTokens = 0;
        switch (index) {
        case INDEX_CURRENT_FONT:
            indexTokens = indexCurrentFont;
            break;
        case INDEX_CURRENT_FONTSIZE:
            indexTokens = indexCurrentFontSize;
            break;
        case CM_X:
            indexTokens = cmX;
            break;
        case CM_Y:
            indexTokens = cmY;
            break;
        case TD_X:
            indexTokens = tdX;
            break;
        case TD_Y:
            indexTokens = tdY;
            break;
        case TM_X:
            indexTokens = tmX;
            break;
        case TM_Y:
            indexTokens = tmY;
            break;
        case INDEX_BASE_STRING:
            indexTokens = indexBaseString;
            break;
        default:
            break;
        }

        // Example: with tdX set to 57, getCOSBaseFromTokens(TD_X) returns tokens.get(57). An
        // unknown selector leaves the index at 0 and returns null.
        if (indexTokens != 0)
            base = tokens.get(indexTokens);

        return base;
    }

    public COSName getCurrentFont() {
        return (COSName) getCOSBaseFromTokens(INDEX_CURRENT_FONT);
    }

    /**
     * The COSName at the font index is looked up by its name in the page's font resources. An
     * IOException from getFonts is printed and gives null. An unset font index makes
     * getCurrentFont return null, and the getName call then throws NullPointerException.
     */
    public PDFont getPDFont(PDPage page) {
        PDFont font = null;
        try {
            font = (PDFont) page.getResources().getFonts()
                    .get(getCurrentFont().getName());
        } catch (IOException e) {
            font = null;
            e.printStackTrace();
        }
        return font;
    }

    public void replaceObject(int index, COSBase base) {
        if (index != 0) {
            tokens.set(index, base);
        }

    }

    /**
     * Only the Td and Tm selectors are handled; CM_X, CM_Y and the others leave the list
     * unchanged.
     */
    public void replaceRect(int index, COSFloat cosFloat) {
        switch (index) {

        case TD_X:
            replaceObject(tdX, cosFloat);
            break;
        case TD_Y:
            replaceObject(tdY, cosFloat);
            break;
        case TM_X:
            replaceObject(tmX, cosFloat);
            break;
        case TM_Y:
            replaceObject(tmY, cosFloat);
            break;

        default:
            break;
        }

    }

    /**
     * Defers the write: the map gets the token index as key and the new value. Example: tmY = 31
     * gives mapFix.put(31, cosFloat). Unlike replaceObject, an unset index is still put, as key 0.
     */
    public void putReplaceRect(Map mapFix, int index, COSFloat cosFloat) {
        switch (index) {

        case TD_X:
            mapFix.put(new Integer(tdX), cosFloat);
            break;
        case TD_Y:
            mapFix.put(new Integer(tdY), cosFloat);
            break;
        case TM_X:
            mapFix.put(new Integer(tmX), cosFloat);
            break;
        case TM_Y:
            mapFix.put(new Integer(tmY), cosFloat);
            break;

        default:
            break;
        }

    }

    /**
     * Reset all the subContext.
     * 
     */
    public void clear() {
        // The font size index, the widths, deltaX, displayString and rect are not reset, so they
        // carry over to the next string.
        indexCurrentFont = 0;

        // Zeroing these makes their getters return null and replaceObject skip them until new
        // indices are set.
        cmX = 0;
        cmY = 0;
        tdX = 0;
        tdY = 0;
        tmX = 0;
        tmY = 0;
        indexBaseString = 0;
        linkRect = false;
        replaceString = false;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public boolean isLinkRect() {
        return linkRect;
    }

    public void setLinkRect(boolean linkRect) {
        this.linkRect = linkRect;
    }

    public boolean isReplaceString() {
        return replaceString;
    }

    public void setReplaceString(boolean replaceString) {
        this.replaceString = replaceString;
    }

    public float getReplaceStringWidth() {
        return replaceStringWidth;
    }

    public void setReplaceStringWidth(float replaceStringWidth) {
        this.replaceStringWidth = replaceStringWidth;
    }

    public float getOriginalStringWidth() {
        return originalStringWidth;
    }

    public void setOriginalStringWidth(float originalStringWidth) {
        this.originalStringWidth = originalStringWidth;
    }

    public int getIndexCurrentFont() {
        return indexCurrentFont;
    }

    public void setIndexCurrentFont(int indexCurrentFont) {
        this.indexCurrentFont = indexCurrentFont;
    }

    public int getIndexCurrentFontSize() {
        return indexCurrentFontSize;
    }

    public void setIndexCurrentFontSize(int indexCurrentFontSize) {
        this.indexCurrentFontSize = indexCurrentFontSize;
    }

    public int getIndexBaseString() {
        return indexBaseString;
    }

    public void setIndexBaseString(int indexBaseString) {
        this.indexBaseString = indexBaseString;
    }

    public void setCmX(int cmX) {
        this.cmX = cmX;
    }

    public void setCmY(int cmY) {
        this.cmY = cmY;
    }

    public void setTdX(int tdX) {
        this.tdX = tdX;
    }

    public void setTdY(int tdY) {
        this.tdY = tdY;
    }

    public void setTmX(int tmX) {
        this.tmX = tmX;
    }

    public void setTmY(int tmY) {
        this.tmY = tmY;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public void setDeltaX(float deltaX) {
        this.deltaX = deltaX;
    }

    /**
     * Each typed getter casts the token it finds, so a token of another type at a set index throws
     * ClassCastException.
     */
    public COSNumber getCurrentFontSize() {
        return (COSNumber) getCOSBaseFromTokens(INDEX_CURRENT_FONTSIZE);
    }

    public COSNumber getCmX() {
        return (COSNumber) getCOSBaseFromTokens(CM_X);
    }

    public COSNumber getCmY() {
        return (COSNumber) getCOSBaseFromTokens(CM_Y);
    }

    public COSNumber getTdX() {
        return (COSNumber) getCOSBaseFromTokens(TD_X);
    }

    public COSNumber getTdY() {
        return (COSNumber) getCOSBaseFromTokens(TD_Y);
    }

    public COSNumber getTmX() {
        return (COSNumber) getCOSBaseFromTokens(TM_X);
    }

    public COSNumber getTmY() {
        return (COSNumber) getCOSBaseFromTokens(TM_Y);
    }

    /**
     * Cast only to COSBase, so the string token may be of any COS type.
     */
    public COSBase getBaseString() {
        return (COSBase) getCOSBaseFromTokens(INDEX_BASE_STRING);
    }

    public List getTokens() {
        return tokens;
    }

    public void setTokens(List tokens) {
        this.tokens = tokens;
    }

    public float getOriginalStringHeight() {

        return originalStringHeight;
    }

    public void setOriginalStringHeight(float originalStringHeight) {
        this.originalStringHeight = originalStringHeight;

    }

    public Rect getRect() {

        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;

    }

}
