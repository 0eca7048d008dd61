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
import java.util.List;

public class ArticleTextExtractor {

    public JResult extractContent(String html) {
        Document doc = Jsoup.parse(html == null ? "" : html);
        Element best = null;
        int bestLength = 0;
        for (Element p : doc.select("p")) {
            Element block = p.parent();
            int length = String.join("", paragraphs(block)).length();
            if (length > bestLength) {
                best = block;
                bestLength = length;
            }
        }
        String text = best == null ? "" : String.join("\n\n", paragraphs(best));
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
