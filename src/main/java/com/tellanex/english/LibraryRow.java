package com.tellanex.english;

/** One read-only view of an article shown in the library. */
public final class LibraryRow {
	/**
	 * Compared with equals to decide whether a recycled card must be rebound.
	 */
	public final String id;
	public final String title;
	public final String preview;
	public final int count;

	public LibraryRow(String id, String title, String preview, int count) {
		this.id = id;
		this.title = title;
		this.preview = preview;
		this.count = count;
	}

}
