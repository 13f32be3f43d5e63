/*
 * Shows one of two fixed legal texts in a scrolling column under a back button. The "page" extra
 * that open() puts on the launch intent picks the text. The activity reads no app state and needs
 * no initialization, so any context can start it at any time.
 */
package com.tellanex.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the terms ("terms") or the privacy policy ("privacy"). It needs no consent, so the gate
 * can open it before anything else starts.
 */
public final class LegalActivity extends Activity {
    static final String TERMS = "易扣每日英语是一款英语阅读工具：你可以保存英文文章、朗读、查词、背单词和练习口语。\n\n"
            + "文章、收藏的单词和学习记录保存在本机，由你自行管理，卸载应用即删除。\n\n"
            + "翻译、生成文章、拍照识别、朗读音频和口语评测需要登录后使用 Echo 服务；结果由自动程序生成，仅供学习参考。\n\n"
            + "请勿导入你无权使用的内容。服务可能因维护或网络原因暂时不可用。";
    static final String PRIVACY = "我们只处理提供功能所必需的信息：\n\n"
            + "· 登录时的手机号和验证码，用于识别账号；\n"
            + "· 你主动发送的文章句子、照片、录音或文字要求，仅用于完成这次翻译、识别、朗读或评测；\n"
            + "· 检查更新时的版本号。\n\n"
            + "麦克风只在你按住录音时使用，相机只在你选择拍照导入时打开。我们不出售个人信息。"
            + "如需查询或删除账号信息，请在“关于 Echo”中联系我们。";

    /**
     * Callers pass "privacy" for the privacy policy; any other value shows the terms.
     */
    static void open(Context context, String page) {
        context.startActivity(new Intent(context, LegalActivity.class).putExtra("page", page));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Comparing from the literal side means a missing extra gives false, and so the terms,
        // rather than a NullPointerException.
        boolean privacy = "privacy".equals(getIntent().getStringExtra("page"));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels by hand, since this activity has no dp helper. Half of it pads
        // the title above and below.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        Button back = new Button(this);
        back.setText("返回");
        back.setAllCaps(false);
        // Finishing returns to whichever screen started this one, such as the consent gate.
        back.setOnClickListener(v -> finish());
        column.addView(back, new LinearLayout.LayoutParams(-2, -2));
        TextView title = new TextView(this);
        title.setText(privacy ? "隐私政策" : "服务协议");
        title.setTextSize(22);
        title.setTextColor(0xFF13232B);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, pad / 2, 0, pad / 2);
        column.addView(title);
        TextView body = new TextView(this);
        body.setText(privacy ? PRIVACY : TERMS);
        body.setTextSize(15);
        body.setTextColor(0xFF42565B);
        body.setLineSpacing(0, 1.3f);
        column.addView(body);
        // The ScrollView lets long text scroll on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFBFDFC);
        scroll.addView(column);
        setContentView(scroll);
    }
}
