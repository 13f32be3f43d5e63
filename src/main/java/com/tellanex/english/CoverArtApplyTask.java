/*
 * Runs on the main thread after a cover decode and puts the bitmap into the view. The result is
 * dropped if the view is gone, is tagged with another key, or the decode gave null. If a cover was
 * written after the decode began, the view is bound again so the new file is read.
 */
package com.tellanex.english;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public final class CoverArtApplyTask implements Runnable {
	final CoverArt owner;
	private final WeakReference<ImageView> reference;
	final String articleKey;
	final Bitmap result; final long revision;
	final MainActivity activity; final Article subject;
	public CoverArtApplyTask(CoverArt owner, WeakReference<ImageView> reference, String articleKey, Bitmap result, long revision, MainActivity activity, Article subject) {
		this.owner = owner; this.reference = reference; this.articleKey = articleKey;
		this.result = result; this.revision = revision; this.activity = activity; this.subject = subject;
	}
	@Override public void run() {
		ImageView target = reference.get();
		if (target == null || !articleKey.equals(target.getTag()) || result == null) return;
		// Equal revisions mean no cover was written since the decode started.
		if (revision == ((AtomicLong) owner.imageRevision).get()) target.setImageBitmap(result);
		else owner.bind(activity, subject, target);
	}
}
