/*
 * Replacement for the article extraction library's result, which no registry here serves: the
 * title and the main text of a page.
 */
package de.jetwick.snacktory;

public class JResult {
    private String title = "";
    private String text = "";

    public String getTitle() {
        return title;
    }

    public JResult setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getText() {
        return text;
    }

    public JResult setText(String text) {
        this.text = text;
        return this;
    }
}
