/*
 * Shows a login failure from Playlist.error in the dialog's status and unlocks it, unless the
 * dialog is already closed. Kind 0 also makes the send button wait another 60000 ms before a new
 * code can be requested; other kinds, such as the one LibraryTask posts, leave the wait unchanged.
 */
package com.tellanex.english;

import android.os.SystemClock;

public final class LoginErrorTask implements Runnable {
	public final int kind;
	public final LoginDialog target;
	public final Exception error;

	public LoginErrorTask(LoginDialog dialog, Exception error, int kind) {
		this.kind = kind;
		this.target = dialog;
		this.error = error;
	}

	@Override public void run() { switch (kind) {
		case 0: { LoginDialog dialog = target; if (!dialog.closed) {
			dialog.resendAt = SystemClock.elapsedRealtime() + 60_000L;
			dialog.busy(Playlist.error(error), false);
		} break; }
		default: { LoginDialog dialog = target; if (!dialog.closed)
			dialog.busy(Playlist.error(error), false); break; }
	} }
}
