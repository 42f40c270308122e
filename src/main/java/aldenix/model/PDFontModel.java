/*
 * Mutable holder that pairs a PDFont with two ints, the index of the last font and the font size.
 * The no-argument constructor leaves them null and 0 until the setters run.
 */
package aldenix.model;

import org.pdfbox.pdmodel.font.PDFont;

public class PDFontModel {
    PDFont font;
    int indexLastFont;
    int fontSize;

    public PDFontModel(PDFont font, int indexLastFont, int fontSize) {
        super();
        this.font = font;
        this.indexLastFont = indexLastFont;
        this.fontSize = fontSize;
    }

    public PDFontModel() {
    }

    public PDFont getFont() {
        return font;
    }

    public void setFont(PDFont font) {
        this.font = font;
    }

    public int getIndexLastFont() {
        return indexLastFont;
    }

    public void setIndexLastFont(int indexLastFont) {
        this.indexLastFont = indexLastFont;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

}
