/*
 * Builds one article card for the library list and keeps which article it currently shows. The
 * card has a cover with a small loading spinner over it, a title with a "more" button, a one-line
 * preview and a meta row with a sound indicator. The holder is stored as the tag of its outer
 * view, so LibraryList.getView can recover it when the list recycles that view. getView rebinds
 * the card by setting id and increasing generation, then calls load, which sends an
 * OxfordAudioTask for that binding to libraryJobs.
 */
package com.tellanex.english;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** One reusable article card. */
public final class LibraryHolder {
	public final LibraryList library;
	public final LinearLayout outer;
	public final LinearLayout card;
	public final ImageView cover;
	public final TextView title;
	public final TextView preview;
	public final TextView meta;
	public final UiIcon more;
	public final UiIcon indicator;
	public final ProgressBar spinner;
	public String id;
	public Article article;
	/**
	 * Increased by LibraryList.getView each time the card is rebound to another article id; load
	 * passes the value current at submit time to its job.
	 */
	public int generation;
	/**
	 * Set by load while a job for this card is outstanding. A load call that arrives meanwhile
	 * only sets again.
	 */
	public boolean loading;
	public boolean again;

	public LibraryHolder(LibraryList library) {
		this.library = library;
		outer = library.a.column();
		card = library.a.card(outer);
		cover = new ImageView(library.a);
		title = library.a.bold("", 17, 0xff13232b);
		preview = library.a.text("", 15, 0xff7b8594);
		meta = library.a.text("", 12, 0xff7b8594);
		more = new UiIcon(library.a, "more", 0xff7b8594);
		indicator = new UiIcon(library.a, "sound", 0xff0ab58e);
		spinner = EchoUi.spinner(library.a, "文章封面");
		// getView casts convert.getTag() back to LibraryHolder, so without this tag a recycled
		// view could not be rebound.
		outer.setTag(this);
		MainActivity activity = library.a;
		card.setPadding(activity.dp(12), activity.dp(14), activity.dp(8), activity.dp(14));
		LinearLayout row = activity.row();
		LinearLayout text = activity.column();
		row.setGravity(Gravity.TOP);
		cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cover.setBackground(activity.shape(0xffe8f8f3, 12));
		cover.setClipToOutline(true);
		/* The card carries the description, so the cover stays out of accessibility. */
		cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		FrameLayout coverFrame = new FrameLayout(activity);
		// Both sides are -1 (MATCH_PARENT), so the cover fills the frame and the spinner added
		// next sits over its bottom-end corner.
		coverFrame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
		spinner.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
		spinner.setBackground(activity.shape(0xffffffff, 100));
		spinner.setVisibility(View.GONE);
		FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
				activity.dp(28), activity.dp(28), Gravity.BOTTOM | Gravity.END);
		spinnerParams.setMargins(0, 0, activity.dp(4), activity.dp(4));
		coverFrame.addView(spinner, spinnerParams);
		// Fixed 86 by 96 dp cover. The text column, added with width 0 and weight 1, takes all the
		// width left in the row.
		LinearLayout.LayoutParams coverParams =
				new LinearLayout.LayoutParams(activity.dp(86), activity.dp(96));
		coverParams.rightMargin = activity.dp(14);
		row.addView(coverFrame, coverParams);
		row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
		card.addView(row);

		/* Title with the more button beside it, both top-aligned. */
		LinearLayout heading = activity.row();
		heading.setGravity(Gravity.TOP);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
				activity.dp(48), activity.dp(48));
		// The negative margins, -10 dp above and -6 dp below, leave the 48 dp touch target in
		// place while it takes only 32 dp of the heading's height.
		moreParams.topMargin = -activity.dp(10);
		moreParams.bottomMargin = -activity.dp(6);
		heading.addView(more, moreParams);
		text.addView(heading);
		preview.setMaxLines(1);
		preview.setEllipsize(TextUtils.TruncateAt.END);
		text.addView(preview);
		activity.gap(text, 9);
		// This local row shadows the meta field, so the TextView is added below as this.meta.
		LinearLayout meta = activity.row();
		LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
				activity.dp(14), activity.dp(14));
		indicatorParams.rightMargin = activity.dp(6);
		meta.addView(indicator, indicatorParams);
		indicator.setVisibility(View.GONE);
		meta.addView(this.meta);
		text.addView(meta);

		// The ripple is tinted 0x10287466 and drawn over the rounded light shape. The white shape
		// with the same 18 radius acts as the mask, so the ripple stays inside the card's corners.
		card.setBackground(new RippleDrawable(
				ColorStateList.valueOf(0x10287466),
				activity.shape(0xfff4f7f8, 18), activity.shape(0xffffffff, 18)));
		card.setFocusable(true);
		// The library's place is kept by leavePage while the reader opens on this article.
		card.setOnClickListener(v -> {
			// The id is read when the card is clicked, not when it is built, so a recycled card
			// opens the article it shows now.
			activity.articleId = id;
			activity.readerPlaylistId = "";
			activity.page = "reader";
			activity.render();
		});
		EchoUi.press(card);
	}

	public void load() {
		// Only one job runs per card at a time. A request made during a load is recorded in again
		// and then dropped here.
		if (loading) {
			again = true;
			return;
		}
		loading = true;
		again = false;
		// The generation and id are copied before the job is queued, so the job carries this
		// binding even if getView rebinds the card before it runs.
		int awaited = generation;
		String wanted = id;
		library.a.app.libraryJobs.execute(
				new OxfordAudioTask(this, awaited, wanted, 1));
	}

}
