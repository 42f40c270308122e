/*
 * Keeps the state of one page pass: the document, the page, its parsed content-stream token list,
 * the PDFRect and PDFLine helpers and the current PDFSubContext, plus a flag that chooses
 * rectangle or line handling. setTokens hands the same list to both helpers. storeSubContext
 * archives the current sub-context and carries on with a copy of it.
 */
package aldenix.model;

import java.util.ArrayList;
import java.util.List;

import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;

public class PDFContext {
    private PDDocument document;
    private PDPage page;
    private List tokens;
    private List subContextList = new ArrayList();
    private boolean processRect;
    /**
     * Both helpers start with a null token list, so their getters throw NullPointerException on
     * any set index until setTokens has run.
     */
    private PDFRect pRect = new PDFRect(null);
    private PDFLine pLine = new PDFLine(null);
    private PDFSubContext subContext;

    public PDDocument getDocument() {
        return document;
    }

    public void setDocument(PDDocument document) {
        this.document = document;
    }

    public PDPage getPage() {
        return page;
    }

    public void setPage(PDPage page) {
        this.page = page;
    }

    public List getTokens() {
        return tokens;
    }

    public void setTokens(List tokens) {
        this.tokens = tokens;
        pLine.setTokens(tokens);
        pRect.setTokens(tokens);
    }

    public List getSubContextList() {
        return subContextList;
    }

    public void setSubContextList(List subContextList) {
        this.subContextList = subContextList;
    }

    /**
     * setPDFSubContext must run first: a null sub-context is added to the list and then the copy
     * constructor throws. The archived object and its copy share one token list.
     */
    public void storeSubContext() {
        subContextList.add(subContext);

        subContext = new PDFSubContext(subContext);
    }

    public void clear() {
    }

    public PDFRect getPDFRect() {
        return pRect;
    }

    public void setPDFRect(PDFRect rect) {
        pRect = rect;
    }

    public PDFLine getPDFLine() {
        return pLine;
    }

    public void setPDFSubContext(PDFSubContext subContext) {
        this.subContext = subContext;
    }

    public PDFSubContext getPDFSubContext() {
        return subContext;
    }

    public void setPDFLine(PDFLine line) {
        pLine = line;
    }

    public void haveToProcessRect() {
        setProcessRect(true);
    }

    public void haveToProcessLine() {
        setProcessRect(false);
    }

    public boolean isProcessRect() {
        return processRect;
    }

    public void setProcessRect(boolean processRect) {
        this.processRect = processRect;
    }

}
