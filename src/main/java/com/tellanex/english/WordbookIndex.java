/*
 * Both queries use the readable wordbooks database and bind the book id as a parameter. Each
 * cursor is closed by try-with-resources, even if reading throws.
 */
package com.tellanex.english;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads a saved book from wordbooks.db: its words in index order, and the entry keys of the words
 * marked mastered.
 */
public final class WordbookIndex {
    public final MainActivity a;

    public WordbookIndex(MainActivity a) {
        this.a = a;
    }

    /**
     * An unknown book gives an empty list, not null.
     */
    public ArrayList<String> words(String book) {
        ArrayList<String> words = new ArrayList<>();
        try (Cursor cursor = a.app.wordbooks.getReadableDatabase().rawQuery(
                "SELECT word FROM entries WHERE book=? ORDER BY position", new String[] {book})) {
            while (cursor.moveToNext()) words.add(cursor.getString(0));
        }
        return words;
    }

    /**
     * Returns a set, so repeated progress rows for one word collapse into one key.
     */
    public HashSet<String> masteredWords(String book) {
        HashSet<String> keys = new HashSet<>();
        try (Cursor cursor = a.app.wordbooks.getReadableDatabase().rawQuery(
                "SELECT word FROM progress WHERE book=? AND mastered=1", new String[] {book})) {
            while (cursor.moveToNext()) keys.add(cursor.getString(0));
        }
        return keys;
    }
}
