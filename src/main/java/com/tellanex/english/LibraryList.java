/*
 * Shows the home library as one ListView, so the page content and the article cards scroll
 * together. The constructor takes the activity's content out of its scroll container and makes it
 * the list's header, with a notices column for the spinner or messages. It puts the list into the
 * root at the scroll's old slot and starts a DownloadFinishedTask on libraryJobs. rows stays empty
 * until LibraryTask kind 0 replaces it. getView then creates or recycles LibraryHolder cards and
 * registers each card's views in the owner's maps under the article id. current() lets late
 * callbacks skip a home page that has been replaced.
 */
package com.tellanex.english;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Home library: a single ListView of article cards with the page content as its header,
 *  so the page scrolls as a unit. */
public final class LibraryList extends BaseAdapter {
	public final MainActivity a;
	public final HomeUi owner;
	public final ListView list;
	public final LinearLayout notices;
	public final HashSet<LibraryHolder> holders = new HashSet<>();
	/**
	 * Starts empty, so getCount is 0 and only the header and footer show until the rows are
	 * loaded.
	 */
	public List<LibraryRow> rows = Collections.emptyList();
	public boolean loaded;

	public LibraryList(HomeUi owner) {
		this.owner = owner;
		a = owner.a;
		list = new ListView(a);
		list.setDivider(null);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setSelector(android.R.color.transparent);
		list.setClipToPadding(false);
		list.setPadding(a.dp(20), 0, a.dp(20), a.dp(10));

		// The scroll's index and layout params are saved first, so the list can take its exact
		// place at the end of the constructor.
		int slot = a.root.indexOfChild(a.scroll);
		ViewGroup.LayoutParams slotParams = a.scroll.getLayoutParams();
		// A view can have only one parent, so content must leave the scroll before it can be added
		// as the list header.
		a.scroll.removeView(a.content);
		a.root.removeView(a.scroll);
		a.content.setPadding(0, 0, 0, 0);
		notices = a.column();
		a.content.addView(notices);
		// Passing false makes the header unselectable, so taps on the page content are not treated
		// as item clicks. The header takes list position 0, so row i sits at position i + 1.
		list.addHeaderView(a.content, null, false);
		LinearLayout footer = a.column();
		footer.addView(new LoadingUi.Row(a,
				a.text("", 13, 0xff0ab58e)));
		list.addFooterView(footer, null, false);
		list.setAdapter(this);
		a.root.addView(list, slot, slotParams);

		LinearLayout hint = a.row();
		hint.setGravity(Gravity.CENTER);
		hint.addView(EchoUi.spinner(a, "正在读取文章"),
				new LinearLayout.LayoutParams(a.dp(24), a.dp(24)));
		notices.addView(hint);

		a.app.libraryJobs.execute(new DownloadFinishedTask(this, owner, 1));
	}

	public boolean current() {
		// False once the activity's homeUi is another HomeUi or the activity is destroyed. failed
		// and LibraryTask kind 0 then do nothing.
		return a.homeUi == owner && !a.isDestroyed();
	}

	/** A failed load replaces the spinner in the header with a notice. */
	public void failed() {
		if (!current()) return;
		notices.removeAllViews();
		notices.addView(a.text("未能读取文章，请返回后重试", 15, 0xff7b8594));
	}

	@Override public int getCount() { return rows.size(); }
	@Override public Object getItem(int index) { return rows.get(index); }
	/**
	 * Ids are simply positions in rows, so they shift whenever rows is replaced.
	 */
	@Override public long getItemId(int index) { return index; }

	@Override public View getView(int index, View convert, ViewGroup parent) {
		LibraryHolder holder;
		if (convert == null) {
			holder = new LibraryHolder(this);
			holders.add(holder);
			convert = holder.outer;
		} else {
			holder = (LibraryHolder) convert.getTag();
		}
		LibraryRow data = rows.get(index);
		/* A recycled card first drops the old article's registrations while they still point at it. */
		if (!data.id.equals(holder.id)) {
			String oldId = holder.id;
			LibraryList oldLibrary = holder.library;
			// The registrations are removed only if the metadata map still points at this card's
			// meta view. For example, if card B has since been bound to the same id "x",
			// metadata.get("x") is B's view, and card A leaves B's entries alone.
			if (oldId != null && oldLibrary.owner.metadata.get(oldId) == holder.meta) {
				oldLibrary.owner.metadata.remove(oldId);
				oldLibrary.owner.summaries.remove(oldId);
				oldLibrary.owner.indicators.remove(oldId);
				oldLibrary.owner.coverLoading.remove(oldId);
				oldLibrary.owner.coverKeys.remove(oldId);
			}
			// Increasing the generation marks work started for the previous article as belonging
			// to an older binding.
			holder.generation++;
			holder.id = data.id;
			holder.article = null;
			holder.cover.animate().cancel();
			holder.cover.setAlpha(1f);
			holder.cover.setImageAlpha(255);
			// The cover's tag and image are reset and any fade is cancelled, so the placeholder
			// shows at full opacity until a cover for the new id is set.
			holder.cover.setTag(null);
			holder.cover.setImageDrawable(new CoverArt.Placeholder());
			holder.title.setText(data.title);
			holder.preview.setText(data.preview);
			holder.meta.setText(data.count + " 句 · 本地文章");
			holder.meta.setTextColor(0xff7b8594);
			holder.spinner.setVisibility(View.GONE);
			holder.spinner.setTag("cover-loading:" + holder.id);
			holder.indicator.setVisibility(View.GONE);
			holder.library.owner.metadata.put(holder.id, holder.meta);
			holder.library.owner.summaries.put(holder.id, data.count + " 句 · 本地文章");
			holder.library.owner.coverLoading.put(holder.id, holder.spinner);
			holder.library.owner.indicators.put(holder.id, holder.indicator);
			holder.card.setContentDescription("打开文章 " + data.title);
			holder.more.action("文章操作：" + data.title, () -> owner.more(holder));
			// The more button is disabled at every bind. Its action is set just above with this
			// card's holder.
			holder.more.setEnabled(false);
			// If a job for the previous binding is still running, load only sets again and
			// returns.
			holder.load();
			owner.refresh();
		}
		return convert;
	}
}
