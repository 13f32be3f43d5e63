/*
 * Builds a collapsible section of inflected forms for one dictionary entry inside a vertical
 * LinearLayout. A header row shows the part of speech, the form count and a chevron. The content
 * column lists each form with its UK and US reading, an optional usage note and example pairs.
 * Open or closed state is kept in the current WordEntry's expandedSections under
 * inflections:<entry id>, so it survives rebuilding the view, and entries named in matchedForms
 * are opened.
 */
package com.tellanex.english;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OwnDictionaryView extends LinearLayout {
    /**
     * Builds a reading line as size-12 English text set back to the default typeface, wrapped in a
     * WordTitleRow.
     */
    public static WordTitleRow readingLine(WordDialog owner, String text) {
        TextView view = owner.english(text, 12, false);
        view.setTypeface(Typeface.DEFAULT);
        return new WordTitleRow(owner.activity, view);
    }

    public void inflections(final WordDialog owner, JSONObject entry, JSONArray pronunciations) throws JSONException {
        MainActivity activity = owner.activity;
        final JSONArray forms = entry.getJSONArray("forms");
        // An entry with no forms adds nothing, not even the leading gap.
        if (forms.length() == 0) return;
        activity.gap(this, 14);
        final LinearLayout groupView = activity.column();
        final LinearLayout header = activity.row();
        final LinearLayout content = activity.column();
        addView(groupView);
        View summary = activity.bold(
                EchoUi.label(entry.getString("partOfSpeech")) + " · " + forms.length() + " 项",
                16, 0xFF13232B);
        // Zero width with weight 1 lets the summary fill the row beside the fixed 40 dp chevron.
        header.addView(summary, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        final UiIcon chevron = new UiIcon(
                activity, "chevron-down", 0xFF0AB58E);
        header.addView(chevron, new LayoutParams(
                activity.dp(40f), activity.dp(40f)));
        groupView.addView(header);
        groupView.addView(content);
        final String key = "inflections:" + entry.getString("id");
        final WordEntry state = owner.current();
        // Sections holding a form that matched the looked-up word start expanded.
        boolean matched = false;
        JSONArray matches = state.data.optJSONArray("matchedForms");
        if (matches != null) {
            for (int i = 0; i < matches.length(); i++) {
                if (entry.getString("id").equals(
                        matches.getJSONObject(i).optString("lexemeId"))) {
                    matched = true;
                }
            }
        }
        // A matched entry is added to expandedSections on every call, so it opens each time the
        // section is built, whatever was chosen before.
        if (matched) state.expandedSections.add(key);
        boolean initiallyExpanded = state.expandedSections.contains(key);
        content.setVisibility(initiallyExpanded ? VISIBLE : GONE);
        chevron.setRotation(initiallyExpanded ? 180 : 0);
        header.setContentDescription("词形变化"
                + (initiallyExpanded ? "，已展开" : "，已折叠"));
        // The toggle reads the content's current visibility instead of a separate flag, so header
        // and chevron clicks stay in step. For example, a closed section opens, its chevron turns
        // to 180 degrees and its key is recorded.
        final Runnable toggle = () -> {
            boolean open = content.getVisibility() != VISIBLE;
            content.setVisibility(open ? VISIBLE : GONE);
            chevron.setRotation(open ? 180 : 0);
            if (open) state.expandedSections.add(key); else state.expandedSections.remove(key);
            header.setContentDescription("词形变化" + (open ? "，已展开" : "，已折叠"));
        };
        header.setOnClickListener(new OwnDictionaryToggle(toggle));
        chevron.setOnClickListener(new OwnDictionaryToggle(toggle));
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.getJSONObject(i);
            activity.gap(content, 12);
            View formLabel = activity.bold(
                    EchoUi.label(form.getString("type")) + "："
                            + form.getString("form"), 15, 0xFF13232B);
            // A form with type past and form went gets the tag inflection-form:past:went, and its
            // example lines get the matching inflection-example tag.
            formLabel.setTag("inflection-form:" + form.getString("type")
                    + ":" + form.getString("form"));
            content.addView(formLabel);
            // Every pronunciation whose id equals the form's pronunciationId adds a line, so no
            // match adds none and duplicate ids add several.
            for (int j = 0; j < pronunciations.length(); j++) {
                JSONObject pronunciation = pronunciations.getJSONObject(j);
                if (pronunciation.getString("id").equals(
                        form.getString("pronunciationId"))) {
                    content.addView(readingLine(owner, "英 "
                            + pronunciation.getString("uk") + "    美 "
                            + pronunciation.getString("us")));
                }
            }
            // optString gives an empty string for a missing note, so getString runs only when a
            // note is present.
            if (!form.optString("usageNote").isEmpty()) {
                content.addView(owner.body(form.getString("usageNote"),
                        13, 0xFF7B8594));
            }
            // Each form must have an examples array; a missing one throws JSONException after the
            // earlier views were already added.
            JSONArray examples = form.getJSONArray("examples");
            for (int k = 0; k < examples.length(); k++) {
                JSONObject example = examples.getJSONObject(k);
                TextView english = owner.english(
                        example.getString("en"), 15, true);
                english.setTag("inflection-example:" + form.getString("type")
                        + ":" + form.getString("form"));
                content.addView(english);
                content.addView(owner.body(
                        example.getString("zh"), 14, 0xFF7B8594));
            }
        }
    }

    public OwnDictionaryView(Context context) {
        super(context);
    }
}
