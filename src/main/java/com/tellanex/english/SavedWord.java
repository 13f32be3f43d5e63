/*
 * Immutable record of one saved word, holding its id, the word, its sentence, the source article's
 * id and title, extra content and a storage key.
 */
package com.tellanex.english;

public final class SavedWord {
    public final long id;
    public final String word;
    public final String sentence;
    public final String articleId;
    public final String articleTitle;
    public final String content;
    public final String storageKey;

    public SavedWord(long id, String word, String sentence, String articleId,
                     String articleTitle, String content, String storageKey) {
        this.id = id;
        this.word = word;
        this.sentence = sentence;
        this.articleId = articleId;
        this.articleTitle = articleTitle;
        this.content = content;
        this.storageKey = storageKey;
    }
}
