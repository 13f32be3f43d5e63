/*
 * Holds the state of the phone-and-code login dialog. The constructor creates only the Dialog and
 * stores the resume runnable, so the widget fields must be set before busy or tick runs.
 * LoginDialogTask, LibraryTask and LoginErrorTask change challenge, sentPhone, resendAt and busy,
 * and the dismiss listener sets closed.
 */
package com.tellanex.english;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/** Login with a phone number and a verification code. */
public final class LoginDialog {
	public final MainActivity a;
	public final Dialog dialog;
	public final ArrayList<Runnable> continuations = new ArrayList<>();
	public EditText phone;
	public EditText code;
	public TextView status;
	public Button login;
	public ProgressBar spinner;
	public Button send;
	public String challenge = "";
	public String sentPhone = "";
	public boolean busy;
	public boolean closed;
	public long resendAt;
	/**
	 * A single Runnable instance, so that removeCallbacks can cancel the countdown that is already
	 * pending.
	 */
	public final Runnable countdown = this::tick;

	public LoginDialog(MainActivity a, Runnable resume) {
		this.a = a;
		dialog = new Dialog(a);
		continuations.add(resume);
	}

	public void busy(String message, boolean waiting) {
		busy = waiting;
		phone.setEnabled(!waiting); code.setEnabled(!waiting); login.setEnabled(!waiting);
		spinner.setVisibility(waiting ? View.VISIBLE : View.GONE);
		status.setText(message);
		// The pending tick is removed before the immediate one, so only one countdown is ever
		// queued, and the send button shows the new busy state at once.
		a.handler.removeCallbacks(countdown);
		countdown.run();
	}

	/** Send is enabled once resendAt has passed; until then it shows the seconds left, each second. */
	void tick() {
		long left = resendAt - SystemClock.elapsedRealtime();
		send.setEnabled(!busy && left <= 0);
		// The milliseconds left are rounded up to whole seconds. For example, 1500 ms shows 2 and
		// 1 ms shows 1.
		send.setText(left > 0 ? (left + 999) / 1000 + " 秒后重发" : "获取验证码");
		if (left > 0 && !closed) a.handler.postDelayed(countdown, 1000);
	}

}
