/*
 * Builds the About screen inside the activity's content column. It adds a centred brand block with
 * logo, name, tagline and the text from AppUpdates.current(), then three option rows, then a
 * centred footer line. Sizes and spacing come from MainActivity helpers (dp, gap, text, bold);
 * every view is appended to activity.content in the order written.
 */
package com.tellanex.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanex.english.recitation.R;

final class AboutUi {
    static final String EMAIL = "support@echo-app.example";

    static void build(MainActivity activity) {
        LinearLayout brand=activity.column();
        brand.setGravity(Gravity.CENTER);
        // Padding is given in dp and converted to pixels: 8 above and 24 below the brand block,
        // none at the sides.
        brand.setPadding(0,activity.dp(8),0,activity.dp(24));
        ImageView logo=new ImageView(activity); logo.setImageResource(R.drawable.ic_echo_art); logo.setContentDescription("Echo 应用图标");
        brand.addView(logo,new LinearLayout.LayoutParams(activity.dp(96),activity.dp(96)));
        activity.gap(brand,12); brand.addView(activity.bold("Echo",28,0xFF13232B));
        activity.gap(brand,6); brand.addView(activity.text("把好文章，读进生活。",15,0xFF7B8594));
        activity.gap(brand,10); brand.addView(activity.text(AppUpdates.current(),13,0xFF7B8594)); activity.content.addView(brand);
        // Each lambda runs only when its row is tapped. The two legal rows differ only in the key
        // passed to LegalActivity.open, "terms" or "privacy".
        EchoUi.option(activity,activity.content,"agreement","服务协议","查看完整协议",()->LegalActivity.open(activity,"terms"));
        EchoUi.option(activity,activity.content,"privacy","隐私政策","了解个人信息的处理方式",()->LegalActivity.open(activity,"privacy"));
        // EMAIL is both this row's subtitle and the address the contact dialog shows and copies,
        // so changing the constant updates all three.
        EchoUi.option(activity,activity.content,"mail","联系我们",EMAIL,()->contact(activity));
        activity.gap(activity.content,18); TextView copy=activity.text("示例科技有限公司",13,0xFF7B8594); copy.setGravity(Gravity.CENTER); activity.content.addView(copy);
    }
    // Shows the contact address in a selectable dialog with a copy button.
    private static void contact(MainActivity a){TextView body=(TextView)new AlertDialog.Builder(a).setTitle("联系我们").setMessage("如需反馈问题或申请处理账号相关信息，请发送邮件至：\n\n"+EMAIL).setNegativeButton("关闭",null).setPositiveButton("复制邮箱",(d,w)->{ClipboardManager c=(ClipboardManager)a.getSystemService(Activity.CLIPBOARD_SERVICE);if(c!=null){c.setPrimaryClip(ClipData.newPlainText("Echo 客服邮箱",EMAIL));a.toast("邮箱已复制");}}).show().findViewById(android.R.id.message); if(body!=null)body.setTextIsSelectable(true);}
}
