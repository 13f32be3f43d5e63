/*
 * Runs one of five jobs, chosen by kind, with untyped arguments cast in run. Kind 0 applies loaded
 * rows to a LibraryList, and kind 1 performs the login call and then posts either LoginDialogTask
 * kind 2 or LoginErrorTask kind 1 to the handler. Kind 2 applies a send-code response to a
 * LoginDialog, kind 3 plays dictionary audio, and any other kind pushes a word entry into a
 * WordDialog. Passing arguments that do not match the kind fails with a ClassCastException.
 */
package com.tellanex.english;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Runnable tasks for the library list, the login dialog and the word dialog, picked by kind. */
public final class LibraryTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	/**
	 * This constructor always builds a kind 0 task from a list, its new rows and the owner.
	 */
	public LibraryTask(LibraryList list, ArrayList<LibraryRow> next, HomeUi owner, int ignored, List<?> ignoredList) {
		kind = 0;
		this.first = list;
		this.second = next;
		this.third = owner;
	}

	public LibraryTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override public void run() { switch (kind) {
		case 0: { LibraryList list = (LibraryList) first; if (!list.current()) break;
			list.rows = (java.util.ArrayList<LibraryRow>) second;
			list.loaded = true;
			list.notices.removeAllViews();
			// When there are no rows, the spinner in the notices area gives way to an empty-state
			// prompt and a sample-article button.
			if (list.rows.isEmpty()) {
				list.a.gap(list.notices, 24);
				list.notices.addView(list.a.bold("从一篇喜欢的文章开始", 20, 0xff13232b));
				list.a.gap(list.notices, 12);
				list.notices.addView(list.a.text("点击右上角 ＋，粘贴或输入英文文章。",
						15, 0xff7b8594));
				list.a.gap(list.notices, 24);
				list.a.addButton(list.notices, "体验一篇示例文章", false,
						list.owner::sample);
			}
			list.notifyDataSetChanged();
			int position = list.a.libraryPosition;
			// The anchor id takes priority over the saved position. A match at rows index 2 gives
			// list position 3, because the header is position 0.
			if (list.a.libraryAnchor != null) {
				for (int i = 0; i < list.rows.size(); i++) {
					if (list.rows.get(i).id.equals(list.a.libraryAnchor)) {
						position = i + 1;
						break;
					}
				}
			}
			// Rows occupy positions 1 to rows.size(), so the clamp stops at the last row. With 5
			// rows and a saved position of 9, the list selects position 5 at libraryOffset from
			// the top.
			list.list.setSelectionFromTop(Math.min(position, list.rows.size()),
					list.a.libraryOffset); break; }
		case 1: { LoginDialog dialog = (LoginDialog) first;
			String phone = (String) second;
			String code = (String) third;
			MainActivity activity = dialog.a;
			try {
				activity.app.auth.login(phone, code, dialog.challenge);
				// The result is posted to the handler rather than applied here, because
				// LoginDialogTask submits this kind to auth.worker.
				activity.handler.post(new LoginDialogTask(dialog, 2));
			} catch (Exception failure) {
				activity.handler.post(new LoginErrorTask(dialog, failure, 1));
			} break; }
		case 2: { LoginDialog dialog = (LoginDialog) first; if (dialog.closed) break;
			JSONObject response = (JSONObject) second;
			String requestedPhone = (String) third;
			// A dialog closed while the request ran ignores the response. sentPhone is recorded so
			// that login accepts a code only for this number.
			dialog.challenge = response.optString("challengeId");
			dialog.sentPhone = requestedPhone;
			// If retryAfter is missing, the wait is 60 seconds, so resendAt becomes now plus 60000
			// ms.
			dialog.resendAt = SystemClock.elapsedRealtime()
					+ response.optInt("retryAfter", 60) * 1000L;
			dialog.busy("验证码已发送，5 分钟内有效。", false);
			dialog.code.requestFocus(); break; }
		case 3: { OxfordDictionaryView view = (OxfordDictionaryView) first;
			WordDialog dialog = view.dialog; String audio = (String) second;
			UiIcon player = (UiIcon) third;
			// The OxfordAudio player is created on first use and reused for later plays in the
			// same dialog.
			if (dialog.oxfordAudio == null) dialog.oxfordAudio = new OxfordAudio(dialog);
			dialog.oxfordAudio.play(audio, player); break; }
		default: { WordDialog dialog = (WordDialog) first; String word = (String) second;
			WordEntry entry = (WordEntry) third;
			dialog.push(word, entry.sentence, entry.sourceId, entry.sourceTitle, entry.translation); break; }
	} }
}
