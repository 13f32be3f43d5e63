/*
 * Renders a dictionary lookup result as a vertical list inside the word dialog. An "ambiguous"
 * result becomes one button per candidate, a "found" result becomes sections for readings,
 * meanings, examples, phrases and inflections, and any other status becomes a single message.
 * `matchedForms` narrows a found entry to the lexemes it names; when it is empty, every lexeme is
 * shown. Tapping a candidate or a phrase calls `dialog.applyOxford`. Speaker icons hand their
 * audio key to `LibraryTask`, and the expanded state of each inflection section is stored through
 * the dialog. A `JSONException` adds a fallback line below whatever views were already added.
 */
package com.tellanex.english;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 在原位展示牛津词条，并把播放动作接回词窗。 */
public final class OxfordDictionaryView extends LinearLayout {
    public final WordDialog dialog;
    public final MainActivity a;

    public OxfordDictionaryView(WordDialog dialog, JSONObject result) {
        super(dialog.a);
        this.dialog = dialog;
        a = dialog.a;
        setOrientation(VERTICAL);
        setTag("oxford-entry");
        try {
            if ("ambiguous".equals(result.optString("status"))) {
                addView(dialog.body("这个词有多个可能的原形，请选择：", 14, -8682092));
                JSONArray candidates = result.getJSONArray("candidates");
                for (int i = 0; i < candidates.length(); i++) {
                    JSONObject candidate = candidates.getJSONObject(i);
                    // Each candidate is previewed by its first lexeme and that lexeme's first
                    // sense only, and the sense is cut to 24 characters plus an ellipsis.
                    JSONObject first = candidate.getJSONObject("entry").getJSONArray("lexemes").getJSONObject(0);
                    String sense = first.getJSONArray("senses").getJSONObject(0).optString("definitionZh");
                    if (sense.length() > 24) sense = sense.substring(0, 24) + "…";
                    addView(a.button(candidate.getString("headword") + "  "
                            + first.optString("abbreviation") + " " + sense, false,
                            () -> dialog.applyOxford(candidate)), new LayoutParams(-1, -2));
                }
                return;
            }
            // Any status other than "ambiguous" or "found" shows the result's own message, or a
            // default text when it has none.
            if (!"found".equals(result.optString("status"))) { addView(dialog.body(result.optString("message", "词典暂未收录这个词。"), 15, -8682092)); return; }
            JSONObject entry = result.getJSONObject("entry");
            JSONArray lexemes = entry.getJSONArray("lexemes"), forms = result.getJSONArray("matchedForms");
            // The query is shown only when it differs from the headword ignoring case, for example
            // when "ran" was looked up and "run" was found.
            if (!result.getString("query").equalsIgnoreCase(result.getString("headword")))
                addView(dialog.body("查询：" + result.getString("query"), 13, -8682092));
            // This holds the lexeme ids named by the matched forms. An empty set means no
            // filtering, and the same check is repeated for meanings, examples and forms.
            Set<String> selected = new HashSet<>();
            for (int i = 0; i < forms.length(); i++) selected.add(forms.getJSONObject(i).getString("lexemeId"));
            Map<String, JSONObject> phoneticGroups = new LinkedHashMap<>();
            Map<String, Set<String>> phoneticParts = new LinkedHashMap<>();
            for (int i = 0; i < lexemes.length(); i++) {
                JSONObject lexeme = lexemes.getJSONObject(i);
                if (!selected.isEmpty() && !selected.contains(lexeme.getString("id"))) continue;
                JSONArray pronunciations = lexeme.getJSONArray("pronunciations");
                for (int p = 0; p < pronunciations.length(); p++) {
                    JSONObject pronunciation = pronunciations.getJSONObject(p);
                    // Without matched forms, a pronunciation counts when its form equals the
                    // headword. With matched forms, it counts only when some form references its
                    // id.
                    boolean matched = pronunciation.optString("form").equals(entry.getString("headword"));
                    if (forms.length() > 0) {
                        matched = false;
                        for (int f = 0; f < forms.length(); f++) if (pronunciation.getString("id").equals(forms.getJSONObject(f).optString("pronunciationId"))) matched = true;
                    }
                    if (!matched) continue;
                    // Pronunciations with the same IPA, usage and both audio keys merge into one
                    // reading. The first one is kept, and the part-of-speech label of each lexeme
                    // that has it is collected in encounter order.
                    String signature = pronunciation.optString("uk") + "|" + pronunciation.optString("us")
                            + "|" + pronunciation.optString("usage") + "|" + pronunciation.optString("ukAudio")
                            + "|" + pronunciation.optString("usAudio");
                    phoneticGroups.putIfAbsent(signature, pronunciation);
                    phoneticParts.computeIfAbsent(signature, key -> new LinkedHashSet<>()).add(pos(lexeme));
                }
            }
            if (!phoneticGroups.isEmpty()) heading("读音");
            for (Map.Entry<String, JSONObject> reading : phoneticGroups.entrySet()) {
                // The part-of-speech line appears whenever the entry has more than one lexeme in
                // total, even if the filter left only one.
                if (lexemes.length() > 1) addView(dialog.body(String.join(" / ", phoneticParts.get(reading.getKey())), 13, -8682092));
                reading(this, reading.getValue());
            }
            // The meanings heading is always added, even when no lexeme has a summary.
            heading("释义");
            for (int i = 0; i < lexemes.length(); i++) {
                JSONObject lexeme = lexemes.getJSONObject(i);
                if (!selected.isEmpty() && !selected.contains(lexeme.getString("id"))) continue;
                String summary = lexeme.optString("summaryZh");
                if (!summary.isEmpty()) {
                    a.gap(this, 6);
                    TextView sense = dialog.body(lexeme.optString("abbreviation") + " " + summary, 16, -15523029);
                    sense.setTag("oxford-summary");
                    addView(sense);
                }
            }
            JSONArray examples = entry.getJSONArray("examples");
            boolean showedExamples = false;
            for (int i = 0; i < examples.length(); i++) {
                JSONObject example = examples.getJSONObject(i);
                // Examples are filtered by their own `lexemeId`, and the heading is added only
                // once the first example passes.
                if (selected.isEmpty() || selected.contains(example.optString("lexemeId"))) {
                    if (!showedExamples) {
                        heading("例句");
                        showedExamples = true;
                    }
                    a.gap(this, 10);
                    LinearLayout row = a.row();
                    TextView english = dialog.english(example.getString("en"), 16, false);
                    TextView meaning = dialog.body(example.getString("zh"), 14, -8682092);
                    OxfordExampleText.bind(dialog, english, meaning, example, entry.getString("headword"));
                    row.addView(english, new LayoutParams(0, -2, 1));
                    addAudio(row, example);
                    addView(row);
                    addView(meaning);
                }
            }
            // Phrases are not filtered by the matched lexemes, so every phrase of the entry is
            // listed.
            JSONArray phrases = entry.getJSONArray("phrases");
            boolean showedPhrases = false;
            for (int i = 0; i < phrases.length(); i++) {
                JSONObject phrase = phrases.getJSONObject(i);
                if (!showedPhrases) {
                    heading("词组");
                    showedPhrases = true;
                }
                a.gap(this, 6);
                TextView item = dialog.body(phrase.getString("text") + "  " + phrase.getString("meaningZh"), 15, -16075378);
                item.setTag("oxford-phrase");
                item.setOnClickListener(v -> dialog.applyOxford(phrase));
                addView(item);
            }
            boolean showed = false;
            for (int i = 0; i < lexemes.length(); i++) {
                JSONObject lexeme = lexemes.getJSONObject(i);
                JSONArray lexemeForms = lexeme.getJSONArray("forms");
                // Lexemes with no forms are skipped before the filter check, so the heading
                // appears only if at least one section will follow.
                if (lexemeForms.length() == 0) continue;
                if (!selected.isEmpty() && !selected.contains(lexeme.getString("id"))) continue;
                if (!showed) {
                    heading("词形变化");
                    showed = true;
                }
                a.gap(this, 8);
                LinearLayout header = a.row();
                LinearLayout detail = a.column();
                header.addView(dialog.body(pos(lexeme), 15, -15523029),
                        new LayoutParams(0, -2, 1));
                UiIcon icon = new UiIcon(a, "chevron-down", -16075378);
                header.addView(icon, new LayoutParams(a.dp(40), a.dp(44)));
                addView(header);
                addView(detail);
                String sectionKey = "oxford-forms:" + lexeme.getString("id");
                // Any matched form forces the section open. Otherwise the state saved in the
                // dialog's current `expandedSections` under this lexeme's key is restored.
                boolean expanded = selected.size() > 0 || dialog.current().expandedSections.contains(sectionKey);
                detail.setVisibility(expanded ? VISIBLE : GONE);
                icon.setRotation(expanded ? 180 : 0);
                header.setContentDescription("词形变化，" + (expanded ? "已展开" : "已折叠"));
                // The toggle flips visibility, the chevron rotation and the accessibility text
                // together, then saves the new state so it can be restored on the next render.
                Runnable toggle = () -> {
                    boolean open = detail.getVisibility() != VISIBLE;
                    detail.setVisibility(open ? VISIBLE : GONE);
                    icon.setRotation(open ? 180 : 0);
                    header.setContentDescription("词形变化，" + (open ? "已展开" : "已折叠"));
                    dialog.setSectionExpanded(sectionKey, open);
                };
                header.setOnClickListener(view -> toggle.run());
                icon.setOnClickListener(view -> toggle.run());
                for (int f = 0; f < lexemeForms.length(); f++) {
                    JSONObject form = lexemeForms.getJSONObject(f);
                    a.gap(detail, 8);
                    TextView line = dialog.body(EchoUi.label(form.getString("type")) + "："
                            + form.getString("form"), 15, -15523029);
                    line.setTag("oxford-form");
                    line.setTextColor(-16075378);
                    line.setOnClickListener(new MasteredClickListener(dialog, form, entry, 1));
                    detail.addView(line);
                    // Each form line is followed by the reading whose pronunciation id the form
                    // references, placed inside the collapsible detail.
                    JSONArray pronunciations = lexeme.getJSONArray("pronunciations");
                    for (int p = 0; p < pronunciations.length(); p++) {
                        JSONObject pronunciation = pronunciations.getJSONObject(p);
                        if (pronunciation.getString("id").equals(form.optString("pronunciationId")))
                            reading(detail, pronunciation);
                    }
                }
            }
        } catch (JSONException error) {
            addView(dialog.body("词条暂时无法显示", 15, -8682092));
        }
    }

    public static String pos(JSONObject lexeme) {
        String value = lexeme.optString("partOfSpeech");
        List<String> labels = new ArrayList<>();
        // Comma-separated parts are trimmed and labelled one by one, so "noun, verb" yields two
        // labels joined by " / ".
        for (String part : value.split(",")) labels.add(EchoUi.label(part.trim()));
        return String.join(" / ", labels);
    }

    public void addAudio(LinearLayout row, JSONObject example) {
        // At most two icons are added, the UK one before the US one, and each is added only when
        // its audio key is non-empty.
        if (!example.optString("ukAudio").isEmpty()) row.addView(speaker(example.optString("ukAudio"),
                "英音例句"), new LayoutParams(a.dp(40), a.dp(44)));
        if (!example.optString("usAudio").isEmpty()) row.addView(speaker(example.optString("usAudio"),
                "美音例句"), new LayoutParams(a.dp(40), a.dp(44)));
    }

    public void heading(String title) {
        a.gap(this, 16);
        View view = a.bold(title, 16, -15523029);
        view.setTag("oxford-heading:" + title);
        addView(view);
        a.gap(this, 4);
    }

    public void reading(LinearLayout parent, JSONObject pronunciation) {
        String uk = pronunciation.optString("uk"), us = pronunciation.optString("us");
        // A pronunciation with neither UK nor US IPA adds nothing. With both, the label reads "英
        // <uk>   美 <us>", and the separator is present only when both parts exist.
        if (uk.isEmpty() && us.isEmpty()) return;
        String label = (uk.isEmpty() ? "" : "英 " + uk) + (uk.isEmpty() || us.isEmpty() ? "" : "   ")
                + (us.isEmpty() ? "" : "美 " + us);
        String usage = pronunciation.optString("usage");
        // "strong form" and "weak form" get Chinese labels; any other usage text is prefixed
        // verbatim.
        if (!usage.isEmpty()) label = (usage.equals("strong form") ? "强读" : usage.equals("weak form") ? "弱读" : usage) + "  " + label;
        TextView text = dialog.english(label, 14, false);
        // The style set by `dialog.english` is replaced here with the default typeface for the IPA
        // line.
        text.setTypeface(Typeface.DEFAULT);
        text.setTag("oxford-ipa");
        List<UiIcon> speakers = new ArrayList<>();
        if (!pronunciation.optString("ukAudio").isEmpty()) speakers.add(speaker(pronunciation.optString("ukAudio"), "英音 " + pronunciation.optString("form")));
        if (!pronunciation.optString("usAudio").isEmpty()) speakers.add(speaker(pronunciation.optString("usAudio"), "美音 " + pronunciation.optString("form")));
        parent.addView(new WordTitleRow(a, text, speakers.toArray(new UiIcon[0])));
    }

    public UiIcon speaker(String key, String label) {
        UiIcon icon = new UiIcon(a, "speaker", -16075378);
        icon.iconSize = 18;
        // The tag carries the audio key that the same key passes to `LibraryTask` as this icon's
        // action.
        icon.setTag("oxford-audio:" + key);
        icon.action(label, new LibraryTask(this, key, icon, 3));
        return icon;
    }
}
