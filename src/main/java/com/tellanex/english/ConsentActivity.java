/*
 * Shows a non-cancelable consent dialog and, once the user accepts, stores the acceptance in
 * preferences and opens MainActivity. onCreate forwards straight to MainActivity when EchoUi
 * already reports acceptance; otherwise it builds the panel in code, with buttons that open the
 * terms and privacy pages through LegalActivity. Declining closes the whole task, Back is
 * swallowed while the dialog shows, and onDestroy dismisses the dialog.
 */
package com.tellanex.english;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class ConsentActivity extends Activity {
	public Button termsButton;
	public Button privacyButton;
	public Button acceptButton;
	public Button declineButton;
	public Dialog consentDialog;

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning users skip the dialog; finish() keeps this activity out of the back stack.
		if (EchoUi.accepted(this)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// Dark status and navigation bar icons suit the light gradient background.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xFFE8F8F3, 0xFFFBFDFC}));
		setContentView(root);

		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(24), dp(24), dp(24), dp(16));
		GradientDrawable sheet = new GradientDrawable();
		sheet.setColor(0xFFFFFFFF);
		sheet.setCornerRadius(dp(24));
		panel.setBackground(sheet);

		TextView title = text("欢迎使用 易扣每日英语", 23, 0xFF13232B);
		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		panel.addView(title);
		space(panel, 14);
		panel.addView(text("开始之前，请阅读《服务协议》和《隐私政策》，了解服务内容及个人信息的处理方式。",
				15, 0xFF42565B));
		space(panel, 12);
		panel.addView(text("文章、收藏单词和学习记录保存在本机。下载词书、原声和检查更新时需要联网；下载原声可选择手机号登录，文章正文不会上传。当前版本不使用相机或麦克风权限。",
				14, 0xFF64777B));
		space(panel, 14);

		termsButton = button("查看服务协议", false, () -> LegalActivity.open(this, "terms"));
		privacyButton = button("查看隐私政策", false, () -> LegalActivity.open(this, "privacy"));
		panel.addView(termsButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
		space(panel, 8);
		panel.addView(privacyButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

		space(panel, 16);
		panel.addView(text("点击“同意并接受”，表示你已阅读并同意上述协议和政策。", 13, 0xFF64777B));
		space(panel, 16);

		// commit() writes synchronously and returns false on failure, so MainActivity opens only
		// after the revision, time and version code are stored; on failure a toast shows and the
		// dialog stays.
		acceptButton = button("同意并接受", true, () -> {
			if (!getSharedPreferences("legal_consent", MODE_PRIVATE).edit()
					.putString("revision", "2026-10-19-local-v2")
					.putLong("acceptedAt", System.currentTimeMillis())
					.putInt("appVersionCode", 140).commit()) {
				Toast.makeText(this, "无法保存同意记录，请重试。",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Disabled so a second tap cannot start MainActivity twice before finish() takes
			// effect.
			acceptButton.setEnabled(false);
			startActivity(new Intent(this, MainActivity.class));
			finish();
		});
		// finishAndRemoveTask() closes the activity and removes its task from recents.
		declineButton = button("不同意并退出", false, () -> finishAndRemoveTask());
		panel.addView(acceptButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
		space(panel, 8);
		panel.addView(declineButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
		ScrollView scroll = new ScrollView(this);
		// With fill viewport off the panel keeps its natural height and scrolls inside the capped
		// window.
		scroll.setFillViewport(false);
		scroll.addView(panel);
		consentDialog = new Dialog(this);
		consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		consentDialog.setContentView(scroll);
		// Neither Back nor an outside touch cancels it, so only the buttons move on.
		consentDialog.setCancelable(false);
		consentDialog.setCanceledOnTouchOutside(false);
		// Returns true for Back, consuming it so the dialog stays up; other keys pass through.
		consentDialog.setOnKeyListener((dialog, key, event) -> key == KeyEvent.KEYCODE_BACK);
		consentDialog.show();
		Window window = consentDialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.25f);
			// Width is the smaller of 420 dp and screen width less 36 dp; on a 360 dp-wide screen
			// that is 324 dp. Height is capped the same way at 640 dp or screen height less 100
			// dp.
			window.setLayout(Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(36)),
					Math.min(dp(640), getResources().getDisplayMetrics().heightPixels - dp(100)));
		}
	}

	@Override public final void onBackPressed() {
		// Leaving the consent gate closes the whole task.
		finishAndRemoveTask();
	}

	public final TextView text(String value, int sp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(color);
		// Adds 4 dp of extra spacing plus a 1.06 multiplier to each line.
		view.setLineSpacing(dp(4), 1.06f);
		return view;
	}

	public final Button button(String label, boolean primary, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setTextSize(15);
		button.setAllCaps(false);
		button.setTextColor(primary ? 0xFFFFFFFF : 0xFF267C70);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(primary ? 0xFF0AAB88 : 0xFFEDF7F3);
		shape.setCornerRadius(dp(16));
		button.setBackground(shape);
		// Removing the state list animator drops the default elevation change on press.
		button.setStateListAnimator(null);
		// Both minimums are set because TextView and View keep separate minimum heights.
		button.setMinHeight(dp(48));
		button.setMinimumHeight(dp(48));
		button.setOnClickListener(v -> action.run());
		return button;
	}

	public final void space(LinearLayout layout, int dp) {
		// A 1-pixel-wide empty view of the given dp height serves as vertical spacing.
		layout.addView(new View(this), new LinearLayout.LayoutParams(
				1, dp(dp)));
	}

	public final int dp(int value) {
		// Rounds dp times the display density; 24 dp at density 2.75 gives 66 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override public final void onDestroy() {
		// Null when onCreate returned early for a returning user; otherwise dismissed so the
		// dialog window is not left after the activity is gone.
		if (consentDialog != null) consentDialog.dismiss();
		super.onDestroy();
	}
}
