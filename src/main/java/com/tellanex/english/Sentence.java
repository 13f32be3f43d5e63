package com.tellanex.english;

/** One English sentence with its Chinese translation. */
public final class Sentence {
    public final String en;
    public final String zh;

    /**
     * Stores both strings as given, without null or empty checks.
     */
    public Sentence(String en, String zh) {
        this.en = en;
        this.zh = zh;
    }
}
