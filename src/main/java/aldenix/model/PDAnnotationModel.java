/*
 * Holds an annotation, the base string token it belongs to and the COSNumber operands that place
 * either a rectangle or a line.
 */
package aldenix.model;

import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class PDAnnotationModel {
    public final int LINE_REF = 1;
    public final int RECT_REF = 2;
    PDAnnotation annot;
    COSBase baseString;
    COSNumber reX = null;
    COSNumber reY = null;
    COSNumber reDX = null;
    COSNumber reDY = null;
    COSNumber mDX = null;
    COSNumber mDY = null;
    COSNumber lDX = null;
    COSNumber lDY = null;
    COSNumber cmX = null;
    COSNumber cmY = null;

    /**
     * Rectangle form: the line and cm fields stay null.
     */
    public PDAnnotationModel(PDAnnotation annot, COSBase baseString, COSNumber reX, COSNumber reY, COSNumber reDX,
            COSNumber reDY) {
        this.annot = annot;
        this.baseString = baseString;
        this.reX = reX;
        this.reY = reY;
        this.reDX = reDX;
        this.reDY = reDY;
    }

    /**
     * Line form: the four re fields stay null, so the constructor used decides which group is
     * filled.
     */
    public PDAnnotationModel(PDAnnotation annot, COSBase baseString, COSNumber mDX, COSNumber mDY, COSNumber lDX,
            COSNumber lDY, COSNumber cmX, COSNumber cmY) {
        this.annot = annot;
        this.baseString = baseString;

        this.mDX = mDX;
        this.mDY = mDY;
        this.lDX = lDX;
        this.lDY = lDY;
        this.cmX = cmX;
        this.cmY = cmY;
    }

}
