/*
 * LRU cache of cover bitmaps whose size counts allocated bytes, so maxSize is a byte budget.
 */
package com.tellanex.english;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class CoverArtCache extends LruCache<String, Bitmap> {
	public CoverArtCache(int maxSize) { super(maxSize); }
	@Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
}
