// Local stand-in for the app's real server: the AI purposes probe, translation, article and cover.
// No AI provider is rebuilt; each reply is computed from the input: a word-by-word gloss through a
// small word table, an article made from the requirement's words, a cover card drawn from the title.
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ai {
    // Function words (not article topics) and content words; "-" glosses to nothing.
    static final Map<String, String> GLUE = table("the:- a:一个 an:一个 i:我 you:你 he:他 she:她 it:它 we:我们 they:他们"
            + " my:我的 your:你的 his:他的 her:她的 our:我们的 their:他们的 this:这 that:那 these:这些 those:那些"
            + " is:是 are:是 am:是 was:是 were:是 be:是 have:有 has:有 had:有 do:做 does:做 did:做了 will:将 can:能"
            + " and:和 or:或 but:但是 with:和 in:在 on:在 at:在 to:到 of:的 for:为了 from:从 about:关于 not:不"
            + " very:很 every:每个 all:所有 some:一些 many:许多 more:更多 there:那里 here:这里 when:当 what:什么"
            + " write:写 article:文章 text:文本 please:请 short:短的 long:长的");
    static final Map<String, String> WORDS = table("go:去 went:去了 come:来 see:看见 saw:看见 like:喜欢 love:爱"
            + " read:读 reading:阅读 learn:学习 study:学习 english:英语 book:书 word:单词 day:天 today:今天"
            + " morning:早上 night:夜晚 time:时间 good:好的 new:新的 small:小的 big:大的 old:老的 happy:快乐的"
            + " cat:猫 dog:狗 bird:鸟 tree:树 sun:太阳 water:水 city:城市 school:学校 home:家 friend:朋友"
            + " family:家人 people:人们 child:孩子 children:孩子们 teacher:老师 student:学生 food:食物 music:音乐"
            + " story:故事 world:世界 life:生活 work:工作 park:公园 walk:散步 run:跑 play:玩 rain:雨 river:河"
            + " sea:海 travel:旅行 space:太空 science:科学 sport:运动 health:健康 nature:自然 animal:动物");

    static Map<String, String> table(String pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : pairs.split(" ")) map.put(pair.split(":")[0], pair.split(":")[1]);
        return map;
    }

    static void register() {
        Stub.purpose("probe", (input, progress) -> Stub.chat(new JSONObject().put("ok", true)));
        Stub.purpose("translation", (input, progress) -> translation((JSONArray) input));
        Stub.purpose("article", (input, progress) -> article(((JSONObject) input).getString("requirements")));
        Stub.purpose("cover", (input, progress) -> cover(((JSONObject) input).getString("title")));
    }

    static String zh(String word) {
        String w = word.toLowerCase().replaceAll("'s$", "");
        for (String stem : new String[]{w, w.replaceAll("s$", ""), w.replaceAll("es$", ""), w.replaceAll("(ed|ing)$", "")}) {
            String found = GLUE.containsKey(stem) ? GLUE.get(stem) : WORDS.get(stem);
            if (found != null) return found.equals("-") ? "" : found;
        }
        return null;
    }

    /** {"sentences":[{"id","zh"}]} with each zh glossed word by word from its en, marked as such. */
    static Stub.Reply translation(JSONArray input) {
        JSONArray sentences = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.getJSONObject(i);
            StringBuilder zh = new StringBuilder("〔逐词〕");
            Matcher token = Pattern.compile("[A-Za-z']+|\\S").matcher(item.getString("en"));
            while (token.find()) {
                String t = token.group(), found = zh(t);
                String mark = Map.of(".", "。", ",", "，", "?", "？", "!", "！", ";", "；", ":", "：").get(t);
                if (found == null && mark == null && t.matches("[A-Za-z].*") && zh.toString().matches("(?s).*[A-Za-z']$")) zh.append(' ');
                zh.append(found != null ? found : mark != null ? mark : t);
            }
            sentences.put(new JSONObject().put("id", item.getInt("id")).put("zh", zh.toString()));
        }
        return Stub.chat(new JSONObject().put("sentences", sentences));
    }

    /** {"schemaVersion":1,"title","body"}: an English text about the requirement's words. */
    static Stub.Reply article(String requirements) {
        Set<String> topics = new LinkedHashSet<>();
        for (String w : requirements.toLowerCase().split("[^a-z]+")) if (w.length() > 2 && !GLUE.containsKey(w)) topics.add(w);
        WORDS.forEach((en, zh) -> { if (requirements.contains(zh)) topics.add(en); });
        if (topics.isEmpty()) topics.add("reading");
        List<String> list = new ArrayList<>(topics).subList(0, Math.min(4, topics.size()));
        String[] lines = {"Many people like to talk about %s.", "When we learn English, %s gives us new words to use.",
                "Today we take a closer look at %s.", "A short walk in the park can make us think about %s."};
        String all = list.size() == 1 ? list.get(0)
                : String.join(", ", list.subList(0, list.size() - 1)) + " and " + list.get(list.size() - 1);
        StringBuilder body = new StringBuilder("This short text is about " + all + ".");
        for (int i = 0; i < list.size(); i++) body.append(i % 2 == 0 ? "\n\n" : " ").append(String.format(lines[i], list.get(i)));
        body.append(" Read this text again tomorrow and try to remember every new word.");
        String title = "Notes on " + all;
        return Stub.chat(new JSONObject().put("schemaVersion", 1)
                .put("title", Character.toUpperCase(title.charAt(0)) + title.substring(1)).put("body", body.toString()));
    }

    /** A JPEG card in a colour taken from the title, with its initials and the title itself. */
    static Stub.Reply cover(String title) throws Exception {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((title.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        g.fillRect(0, 0, 512, 512);
        StringBuilder initials = new StringBuilder();
        for (String w : title.trim().split("\\s+")) if (!w.isEmpty() && initials.length() < 3) initials.append(Character.toUpperCase(w.charAt(0)));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 160));
        FontMetrics big = g.getFontMetrics();
        g.drawString(initials.toString(), (512 - big.stringWidth(initials.toString())) / 2, 280);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        String line = title.length() > 30 ? title.substring(0, 29) + "…" : title;
        g.drawString(line, (512 - g.getFontMetrics().stringWidth(line)) / 2, 420);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Stub.Reply.file(out.toByteArray(), "image/jpeg");
    }
}
