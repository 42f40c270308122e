/*
 * Gathers tags from a PDF: each display string and each URI link target is scanned with the stored
 * pattern through ParseUtil, and the matches are merged into one set that grows across calls.
 */
package aldenix.processing;

import aldenix.ParseUtil;
import aldenix.model.PDFContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

public class CollectProcessing implements Processing {

	private static Logger logger = Logger.getLogger(CollectProcessing.class
			.getName());

	/**
	 * Tags found so far; a set collapses duplicates, and nothing here clears it, so one instance
	 * accumulates tags over every call.
	 */
	private Set tags = null;

	private Pattern pattern = null;

	public CollectProcessing(Pattern pattern) {
		this.pattern = pattern;
		this.tags = new HashSet();
	}

	public void postProcessString(PDFContext context) throws IOException {
		// Contexts without display text are skipped.
		if (context.getPDFSubContext().getDisplayString() != null) {
			Set tagFromLine = ParseUtil.getTagsFromLine(this.pattern, context
					.getPDFSubContext().getDisplayString());
			this.tags.addAll(tagFromLine);
		}
	}

	public void postProcessLink(PDPage page, PDAnnotationLink link)
			throws IOException {
		PDAction action = link.getAction();
		// Only URI actions carry a target to scan; other actions add nothing.
		if (action instanceof PDActionURI) {
			PDActionURI uri = (PDActionURI) action;
			Set tagFromLine = ParseUtil.getTagsFromLink(this.pattern, uri
					.getURI());
			this.tags.addAll(tagFromLine);
			logger.info("Page URI " + uri.getURI());
		}
	}

	/**
	 * Leaves the tokens untouched, since collection needs only strings and links.
	 */
	public void updatePageTokens(PDDocument doc, PDPage page, List tokens) throws IOException {
	}

	public void postProcessLine(PDFContext context) throws IOException {

	}

	public Set getTags() {
		return tags;
	}

	public void setTags(Set tags) {
		this.tags = tags;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * Supplies no fonts; callers receive null.
	 */
	public Map newsFonts() throws IOException {
		return null;
	}

}
