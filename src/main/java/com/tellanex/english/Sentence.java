package com.tellanex.english;

/** One English sentence with its Chinese translation. */
public final class Sentence {
    public final int index;
    public final String en;
    public String zh;

    /**
     * Stores both strings as given, without null or empty checks.
     */
    public Sentence(int index, String en, String zh) {
        this.index = index;
        this.en = en;
        this.zh = zh;
    }
}
