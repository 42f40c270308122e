/*
 * Uses the same scheme as PDFLine for the four numbers of a rectangle. Token indices set through
 * setRectX, setRectY, setRectDX and setRectDY point into a content-stream token list. The getters
 * read the COSNumber found there, and replaceRect overwrites it in place.
 */
package aldenix.model;

import java.util.List;

import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSFloat;
import org.pdfbox.cos.COSNumber;

public class PDFRect {
    /**
     * Selectors 3 to 6 (RECT_DX and RECT_DY are declared further down) name which stored index to
     * use; they are not positions in the list.
     */
    public final static int RECT_X = 3;
    public final static int RECT_Y = 4;

    /**
     * Example: after setRectDX(88), replaceRect(RECT_DX, f) sets tokens[88] to f. An unset index 0
     * or an unknown selector changes nothing.
     */
    public void replaceRect(int index, COSFloat cosFloat) {
        switch (index) {

        case RECT_X:
            replaceObject(rectX, cosFloat);
            break;
        case RECT_Y:
            replaceObject(rectY, cosFloat);
            break;
        case RECT_DX:
            replaceObject(rectDX, cosFloat);
            break;
        case RECT_DY:
            replaceObject(rectDY, cosFloat);
            break;

        default:
            break;
        }

    }

    public Object getCOSBaseFromTokens(int index) {
        Object base = null;

        int indexTokens = 0;
        switch (index) {

        case RECT_X:
            indexTokens = rectX;
            break;
        case RECT_Y:
            indexTokens = rectY;
            break;
        case RECT_DX:
            indexTokens = rectDX;
            break;
        case RECT_DY:
            indexTokens = rectDY;
            break;
        default:
            break;
        }

        // An unset index stays 0 and gives null, which the typed getters pass on.
        if (indexTokens != 0)
            base = tokens.get(indexTokens);

        return base;
    }

    public final static int RECT_DX = 5;
    public final static int RECT_DY = 6;

    private List tokens;
    private int rectX = 0;
    private int rectY = 0;
    private int rectDX = 0;
    private int rectDY = 0;

    public PDFRect(List tokens) {
        this.tokens = tokens;
    }

    public COSNumber getRectX() {
        return (COSNumber) getCOSBaseFromTokens(RECT_X);
    }

    public COSNumber getRectY() {
        return (COSNumber) getCOSBaseFromTokens(RECT_Y);
    }

    public COSNumber getRectDX() {
        return (COSNumber) getCOSBaseFromTokens(RECT_DX);
    }

    public COSNumber getRectDY() {
        return (COSNumber) getCOSBaseFromTokens(RECT_DY);
    }

    /**
     * Takes a raw token index, not a selector.
     */
    public void replaceObject(int index, COSBase base) {
        if (index != 0) {
            tokens.set(index, base);
        }

    }

    /**
     * Forgets the indices but keeps the token list, so the object can be reused for the next
     * rectangle.
     */
    public void clear() {

        rectX = 0;
        rectY = 0;
        rectDX = 0;
        rectDY = 0;

    }

    public void setRectX(int rectX) {
        this.rectX = rectX;
    }

    public void setRectY(int rectY) {
        this.rectY = rectY;
    }

    public void setRectDX(int rectDX) {
        this.rectDX = rectDX;
    }

    public void setRectDY(int rectDY) {
        this.rectDY = rectDY;
    }

    public List getTokens() {
        return tokens;
    }

    public void setTokens(List tokens) {
        this.tokens = tokens;
    }

    public int getRectXIndex() {

        return rectX;
    }

    public int getRectDXIndex() {
        return rectDX;
    }

}
