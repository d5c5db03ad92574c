/*
 * A comment with its author name, a date and a nested Content that holds the rendered text. Unlike
 * the getter-only models, it has setters and a Content(String) constructor, so code can build a
 * comment itself.
 */
package com.ellalio.monicasims.model;

public class CommentModel {
    private String author_name;
    private String date;
    private Content content;

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public static class Content {
        private String rendered;

        /**
         * Declaring Content(String) removes the implicit constructor, so this keeps creation
         * without arguments possible; rendered then stays null.
         */
        public Content() {
        }

        public Content(String rendered) {
            this.rendered = rendered;
        }

        public String getRendered() {
            return rendered;
        }
    }
}
