/*
 * Pronunciation entry; the constructor takes region before ipa.
 */
package com.tellanex.english;

public final class DictionaryReading {
        public final String label, ipa, region;
        public DictionaryReading(String label, String region, String ipa) { this.label = label; this.region = region; this.ipa = ipa; }
    }
