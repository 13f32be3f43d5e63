package com.tellanex.english;

import java.util.List;

/** One stored article with its sentences in order. */
public final class Article {
    public final String id;
    public final String title;
    public final String body;
    public final long created;
    public final List<Sentence> sentences;

    public Article(String id, String title, String body, long created, List<Sentence> sentences) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.created = created;
        this.sentences = sentences;
    }

    /** How many sentences already have a Chinese line. */
    public int translated() {
        int count = 0;
        for (Sentence sentence : sentences) if (sentence.zh != null && !sentence.zh.isEmpty()) count++;
        return count;
    }
}
