/*
 * Records where four coordinate operands sit in a content-stream token list and reads or
 * overwrites them there. A caller sets token indices with setMDX, setMDY, setLDX and setLDY, then
 * reads the values through the COSNumber getters or writes new values with replaceRect. clear
 * forgets the indices but keeps the list.
 */
package aldenix.model;

import java.util.List;

import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSFloat;
import org.pdfbox.cos.COSNumber;

public class PDFLine {
    private List tokens;

    public PDFLine(List tokens) {
        this.tokens = tokens;
    }

    /**
     * Index 0 means unset: lookups then give null and replacements do nothing, so position 0 of
     * the list cannot be addressed.
     */
    private int mDX = 0;
    private int mDY = 0;

    private int lDX = 0;
    private int lDY = 0;

    /**
     * These are selectors passed to getCOSBaseFromTokens and replaceRect, not token indices. Their
     * values differ from those of PDFRect and PDFSubContext.
     */
    public final static int M_DX = 7;
    public final static int M_DY = 8;

    public final static int L_DX = 9;
    public final static int L_DY = 10;

    public Object getCOSBaseFromTokens(int index) {
        Object base = null;

        int indexTokens = 0;
        switch (index) {

        case M_DX:
            indexTokens = mDX;
            break;
        case M_DY:
            indexTokens = mDY;
            break;
        case L_DX:
            indexTokens = lDX;
            break;
        case L_DY:
            indexTokens = lDY;
            break;
        default:
            break;
        }

        // Example: after setMDX(42), getMDX() casts tokens.get(42), so a token there that is not a
        // COSNumber gives ClassCastException.
        if (indexTokens != 0)
            base = tokens.get(indexTokens);

        return base;
    }

    public void replaceObject(int index, COSBase base) {
        if (index != 0) {
            tokens.set(index, base);
        }

    }

    /**
     * A selector other than the four constants leaves the list unchanged.
     */
    public void replaceRect(int index, COSFloat cosFloat) {
        switch (index) {

        case M_DX:
            replaceObject(mDX, cosFloat);
            break;
        case M_DY:
            replaceObject(mDY, cosFloat);
            break;
        case L_DX:
            replaceObject(lDX, cosFloat);
            break;
        case L_DY:
            replaceObject(lDY, cosFloat);
            break;

        default:
            break;
        }
    }

    public void clear() {

        mDX = 0;
        mDY = 0;

        lDX = 0;
        lDY = 0;

    }

    public void setMDX(int mdx) {
        mDX = mdx;
    }

    public void setMDY(int mdy) {
        mDY = mdy;
    }

    public void setLDX(int ldx) {
        lDX = ldx;
    }

    public void setLDY(int ldy) {
        lDY = ldy;
    }

    public COSNumber getMDX() {
        return (COSNumber) getCOSBaseFromTokens(M_DX);
    }

    public COSNumber getMDY() {
        return (COSNumber) getCOSBaseFromTokens(M_DY);
    }

    public COSNumber getLDX() {
        return (COSNumber) getCOSBaseFromTokens(L_DX);

    }

    public COSNumber getLDY() {
        return (COSNumber) getCOSBaseFromTokens(L_DY);

    }

    public List getTokens() {
        return tokens;
    }

    public void setTokens(List tokens) {
        this.tokens = tokens;
    }

    public int getMDXIndex() {
        return mDX;
    }

    public int getMDYIndex() {
        return mDY;
    }

    public int getLDXIndex() {
        return lDX;
    }

    public int getLDYIndex() {
        return lDY;
    }

}
