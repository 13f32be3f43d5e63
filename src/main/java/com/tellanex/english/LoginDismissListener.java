/*
 * Reacts to a dialog being dismissed, chosen by kind. Kind 1 closes a WordDialog and any other
 * kind closes a WordSearchDialog. For a LoginDialog, it sets closed, which makes later login tasks
 * do nothing, drops the continuations and stops the countdown. It clears the activity's
 * loginDialog only if that field still refers to this dialog.
 */
package com.tellanex.english;

import android.content.DialogInterface;

public final class LoginDismissListener implements DialogInterface.OnDismissListener {
	public final int kind;
	public final Object target;

	public LoginDismissListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override public void onDismiss(DialogInterface ignored) { switch (kind) {
		case 0:
		LoginDialog dialog = (LoginDialog) target;
		dialog.closed = true;
		dialog.continuations.clear();
		MainActivity activity = dialog.a;
		activity.handler.removeCallbacks(dialog.countdown);
		activity.app.auth.loggedIn();
		if (activity.loginDialog == dialog) activity.loginDialog = null; break;
		case 1: ((WordDialog) target).close(); break;
		default: ((WordSearchDialog) target).close(); break;
	} }
}
