/*
 * Hooks a processor implements to receive each displayed string, link annotation, line and page
 * token list of a PDF, plus a request for new fonts; every method may throw IOException.
 */
package aldenix.processing;

import aldenix.model.PDFContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

public interface Processing {

	public void postProcessString(PDFContext context) throws IOException;

	public void postProcessLink(PDPage page, PDAnnotationLink link) throws IOException;

	public void updatePageTokens(PDDocument doc, PDPage page, List tokens) throws IOException;

	public void postProcessLine(PDFContext context) throws IOException;

	/**
	 * Return a map of new fonts.
	 */
	public Map newsFonts() throws IOException;
}
