/*
 * Handles the login dialog's actions, chosen by kind: kind 0 sends a code, kind 1 logs in, and any
 * other kind finishes after a successful login. Actions 0 and 1 check their inputs, mark the
 * dialog busy and hand the network work to auth.worker.
 */
package com.tellanex.english;

import android.os.SystemClock;

import java.util.ArrayList;

public final class LoginDialogTask implements Runnable {
	public final int kind;
	public final LoginDialog target;

	public LoginDialogTask(LoginDialog dialog, int kind) {
		this.kind = kind;
		this.target = dialog;
	}

	@Override public void run() { switch (kind) {
		case 0: { LoginDialog dialog = target; if (dialog.busy || dialog.closed
				|| SystemClock.elapsedRealtime() < dialog.resendAt) break;
			String number = dialog.phone.getText().toString().trim();
			// Accepts 11 digits: a 1, then a digit from 3 to 9, then nine more.
			if (!number.matches("1[3-9][0-9]{9}")) {
				dialog.phone.setError("请输入正确的手机号");
				break;
			}
			// The old challenge is cleared first, so a login cannot use it while a new code is on
			// its way.
			dialog.challenge = "";
			dialog.busy("正在发送验证码…", true);
			dialog.a.app.auth.worker.execute(
					new DownloadFinishedTask(dialog, number, 2)); break; }
		case 1: { LoginDialog dialog = target; if (dialog.busy || dialog.closed) break;
			String number = dialog.phone.getText().toString().trim();
			String digits = dialog.code.getText().toString().trim();
			// Login needs a challenge issued for exactly this number. Changing the number after
			// sending asks for a new code.
			if (dialog.challenge.isEmpty() || !number.equals(dialog.sentPhone)) {
				dialog.status.setText("请先为这个手机号获取验证码。");
				break;
			}
			if (!digits.matches("[0-9]{6}")) {
				dialog.code.setError("请输入 6 位验证码");
				break;
			}
			dialog.busy("正在登录…", true);
			dialog.a.app.auth.worker.execute(
					new LibraryTask(dialog, number, digits, 1)); break; }
		default: { LoginDialog dialog = target; if (dialog.closed) break;
			// The continuations are copied before dismiss, so they still run if the dismiss
			// listener clears the list.
			ArrayList<Runnable> resume = new ArrayList<>(dialog.continuations);
			dialog.dialog.dismiss();
			MainActivity activity = dialog.a;
			activity.app.emit();
			if (activity.page.equals("settings")) activity.render();
			// The activity's state is checked before each continuation, not once for all of them.
			for (Runnable item : resume) if (!activity.isDestroyed()
					&& !activity.isFinishing()) item.run(); break; }
	} }
}
