/*
 * Replacement for the article extraction library, which no registry here serves. It hands the
 * HTML parsing to jsoup, takes the page's title, and takes as the article the block of the page
 * that holds most paragraph text, its paragraphs kept apart by line breaks.
 */
package de.jetwick.snacktory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ArticleTextExtractor {

    public JResult extractContent(String html) {
        Document doc = Jsoup.parse(html == null ? "" : html);
        // each block that holds paragraphs is weighed once, however many paragraphs it holds
        Set<Element> blocks = new LinkedHashSet<Element>();
        for (Element p : doc.select("p")) {
            blocks.add(p.parent());
        }
        List<String> best = new ArrayList<String>();
        int bestLength = 0;
        for (Element block : blocks) {
            List<String> lis = paragraphs(block);
            int length = String.join("", lis).length();
            if (length > bestLength) {
                best = lis;
                bestLength = length;
            }
        }
        String text = String.join("\n\n", best);
        return new JResult().setTitle(doc.title().trim()).setText(text);
    }

    private static List<String> paragraphs(Element block) {
        List<String> lis = new ArrayList<String>();
        for (Element child : block.children()) {
            if (child.tagName().equals("p") && !child.text().trim().isEmpty()) {
                lis.add(child.text().trim());
            }
        }
        return lis;
    }
}
