/*
 * Draws caption bitmaps of a given size with Canvas: single styled words, multi-word lines with
 * the current word highlighted, a comment call-to-action card and solid color fills. Color strings
 * go through parseColor, which falls back to a fixed color when parsing fails. Font names go
 * through pickTypeface, which maps name substrings to system font families. Each method allocates
 * a new ARGB_8888 bitmap and returns it to the caller.
 */
package app.media;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextImageRenderer {
    public static final TextImageRenderer INSTANCE = new TextImageRenderer();

    private TextImageRenderer() {
    }

    /**
     * Any exception from Color.parseColor, such as a malformed string, yields fallback instead.
     */
    private final int parseColor(String hex, int fallback) {
        try {
            return Color.parseColor(hex);
        } catch (Throwable unused) {
            return fallback;
        }
    }

    /**
     * Matches case-insensitively and the first hit wins, so a name containing both "Hindi" and
     * "Anton" gets plain sans-serif; anything unmatched, including the empty string, gets
     * sans-serif-black.
     */
    private final Typeface pickTypeface(String font) {
        return (StringsKt.contains(font, "Devanagari", true) || StringsKt.contains(font, "Hindi", true)) ? Typeface.create("sans-serif", Typeface.BOLD) : StringsKt.contains(font, "Anton", true) ? Typeface.create("sans-serif-condensed", Typeface.BOLD) : StringsKt.contains(font, "Bricolage", true) ? Typeface.create("sans-serif-medium", Typeface.BOLD) : StringsKt.contains(font, "Playfair", true) ? Typeface.create("serif", Typeface.BOLD) : StringsKt.contains(font, "Caveat", true) ? Typeface.create("cursive", Typeface.BOLD_ITALIC) : Typeface.create("sans-serif-black", Typeface.BOLD);
    }

    /**
     * style picks the layout: 1 is left-aligned and stepped, 2 is a two-line split, 3 is a stepped
     * cycle of variants positions, and any other value is centred with the default up/down cycle.
     */
    public final Bitmap createWordImage(int wWidth, int wHeight, String word, int index, String background, List<String> palette, List<String> fonts, int style, int variants) {
        Intrinsics.checkNotNullParameter(word, "word");
        Intrinsics.checkNotNullParameter(background, "background");
        Intrinsics.checkNotNullParameter(palette, "palette");
        Intrinsics.checkNotNullParameter(fonts, "fonts");
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if ("transparent".equals(background)) {
            float height = wHeight;
            Paint bandPaint = new Paint();
            bandPaint.setColor(Color.argb(72, 0, 0, 0));
            // Dim band behind the word so it stays readable on a transparent background
            canvas.drawRect(0.0f, 0.32f * height, wWidth, 0.68f * height, bandPaint);
        } else {
            canvas.drawColor(parseColor(background, Color.BLACK));
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color and font cycle with index; an empty list or an index that misses, such as a
        // negative remainder, falls back to white or the default typeface.
        String color = CollectionsKt.getOrNull(palette, index % Math.max(1, palette.size()));
        textPaint.setColor(parseColor(color == null ? "#ffffff" : color, Color.WHITE));
        if ("transparent".equals(background)) {
            float width = wWidth;
            textPaint.setShadowLayer(0.01f * width, 0.0f, width * 0.004f, Color.argb(160, 0, 0, 0));
        }
        String font = CollectionsKt.getOrNull(fonts, index % Math.max(1, fonts.size()));
        textPaint.setTypeface(pickTypeface(font == null ? "" : font));
        textPaint.setTextAlign(style == 1 ? Paint.Align.LEFT : Paint.Align.CENTER);
        // Base size is the width over 9, 7 or 5.5 for words over 8, 6 to 8, or up to 5 characters;
        // e.g. width 1080 and "HELLO" give about 196, and style 2 enlarges the first word by 1.35.
        textPaint.setTextSize((float) (wWidth / (word.length() > 8 ? 9.0d : word.length() > 5 ? 7.0d : 5.5d)) * (style == 2 && index == 0 ? 1.35f : 1.0f));
        // Shrinks by 6% per step until the word fits in 92% of the width, but stops once the size
        // reaches 20 or less, so very long words may still overflow.
        while (textPaint.measureText(word) > wWidth * 0.92f && textPaint.getTextSize() > 20.0f) {
            textPaint.setTextSize(textPaint.getTextSize() * 0.94f);
        }
        // Half the glyph span below the baseline; adding it to a target y centres the text
        // vertically on that y.
        float ascent = -(textPaint.descent() + textPaint.ascent()) / 2.0f;
        // Default style shifts every word up, down or not at all in a cycle of three
        int variant = index % 3;
        float offset = variant == 1 ? -wHeight * 0.08f : variant == 2 ? wHeight * 0.08f : 0.0f;
        // Style 1 places the baseline near 0.62 of the height, rising 0.07 per index in a cycle of
        // 4 (index 3 gives 0.41). Style 3 uses 0.3 plus 0.09 per step, cycling over variants
        // clamped to 1..5 (variants 3 and index 4 give 0.39).
        Pair<Float, Float> pair = style != 1 ? style != 2 ? style != 3 ? new Pair(Float.valueOf(wWidth / 2.0f), Float.valueOf((wHeight / 2.0f) + ascent + offset)) : new Pair(Float.valueOf(wWidth / 2.0f), Float.valueOf((wHeight * ((index % Math.max(1, Math.min(variants, 5))) * 0.09f + 0.3f)) + ascent)) : new Pair(Float.valueOf(wWidth / 2.0f), Float.valueOf((wHeight * (index == 0 ? 0.42f : 0.58f)) + ascent)) : new Pair(Float.valueOf(wWidth * 0.08f), Float.valueOf((wHeight * (0.62f - ((index % 4) * 0.07f))) + ascent));
        canvas.drawText(word, pair.getFirst(), pair.getSecond(), textPaint);
        return bitmap;
    }

    /**
     * Reads words[].text, reveal, text, x, y, size, color, font, accent and bg from o. x and y are
     * fractions of the bitmap, and size is a fraction of the width.
     */
    public final Bitmap createHighlightedTextImage(int wWidth, int wHeight, JSONObject o, int index) throws JSONException {
        List<String> words;
        Intrinsics.checkNotNullParameter(o, "o");
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        JSONArray jsonArray = o.optJSONArray("words");
        if (jsonArray != null) {
            ArrayList<String> arrayList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.getJSONObject(i).optString("text", ""));
            }
            words = arrayList;
        } else {
            words = CollectionsKt.emptyList();
        }
        // In "word" reveal mode only the first index+1 words are drawn, so the line grows by one
        // word per index; otherwise all words show.
        List<String> shown = (!words.isEmpty() && "word".equals(o.optString("reveal", "line"))) ? CollectionsKt.take(words, Math.max(0, index + 1)) : words;
        // Words are joined with single spaces and no length limit; with no words, the trimmed text
        // field is used instead and no spans are applied.
        String text = !words.isEmpty() ? CollectionsKt.joinToString(shown, " ", "", "", -1, "...", null) : StringsKt.trim(o.optString("text", "")).toString();
        // With nothing to draw, the blank transparent bitmap is returned.
        if (text.length() == 0) {
            return bitmap;
        }
        float centerX = ((float) o.optDouble("x", 0.5d)) * wWidth;
        float centerY = wHeight * ((float) o.optDouble("y", 0.8d));
        // E.g. width 1080 with the default 0.075 gives size 81, and later a background padding of
        // about 28.
        float textSize = (float) (wWidth * o.optDouble("size", 0.075d));
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        String color = o.optString("color", "#ffffff");
        textPaint.setColor(parseColor(color, Color.WHITE));
        String font = o.optString("font", "");
        textPaint.setTypeface(pickTypeface(font));
        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(textSize * 0.12f, 0.0f, textSize * 0.06f, Color.argb(140, 0, 0, 0));
        int layoutWidth = (int) (wWidth * 0.86f);
        SpannableString spannableString = new SpannableString(text);
        if (!shown.isEmpty()) {
            String accent = o.optString("accent", "#FFB65C");
            int accentColor = parseColor(accent, Color.WHITE);
            Iterator<String> it = shown.iterator();
            // Span offsets assume the single-space join above: each word ends start+length, and
            // the next starts one past that. Words before index keep the base color.
            int start = 0;
            int wordIndex = 0;
            // Current word gets the accent color and is enlarged; words not yet reached are slightly faded
            while (it.hasNext()) {
                int end = start + it.next().length();
                if (wordIndex == index) {
                    spannableString.setSpan(new ForegroundColorSpan(accentColor), start, end, 0);
                    spannableString.setSpan(new RelativeSizeSpan(1.08f), start, end, 0);
                } else if (wordIndex > index) {
                    // Same color as the paint, with alpha lowered to 235.
                    spannableString.setSpan(new ForegroundColorSpan(Color.argb(235, Color.red(textPaint.getColor()), Color.green(textPaint.getColor()), Color.blue(textPaint.getColor()))), start, end, 0);
                }
                start = end + 1;
                wordIndex++;
            }
        }
        // Wraps at 86% of the width and centres each line within that width.
        StaticLayout layout = StaticLayout.Builder.obtain(spannableString, 0, spannableString.length(), textPaint, layoutWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0.0f, 1.05f).setIncludePad(false).build();
        int lineCount = layout.getLineCount();
        float maxLineWidth = 0.0f;
        for (int i = 0; i < lineCount; i++) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
        }
        // The widest line is used so the background box hugs the text rather than the full layout
        // width.
        float left = centerX - (maxLineWidth / 2.0f);
        float top = centerY - (layout.getHeight() / 2.0f);
        String bg = o.optString("bg", "");
        if (bg.length() > 0) {
            float padding = textSize * 0.35f;
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(parseColor(bg, Color.BLACK));
            // A fixed alpha replaces whatever alpha the bg color carried.
            bgPaint.setAlpha(158);
            canvas.drawRoundRect(left - padding, top - (0.7f * padding), left + maxLineWidth + padding, top + layout.getHeight() + (padding * 0.7f), padding, padding, bgPaint);
        }
        canvas.save();
        // Shifts by half the layout width, not the line width, because the lines are already
        // centred inside the layout.
        canvas.translate(centerX - (layoutWidth / 2.0f), top);
        layout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Draws a black card with a pink title quoting the upper-cased keyword, placed above centre,
     * and a white subtitle placed below centre, each gap*1 away.
     */
    public final Bitmap createCommentImage(int wWidth, int wHeight, String keyword) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        String upperCase = keyword.toUpperCase(Locale.ROOT);
        String str = "Comment \"" + upperCase + "\"";
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.parseColor("#ff3d8b"));
        titlePaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Title size is width/9, unless a rough fit of 0.6 em per character needs smaller; e.g.
        // width 1080 and keyword "guide" give a 15-character title, min(120, 950.4/9) = 105.6.
        titlePaint.setTextSize(Math.min(wWidth / 9.0f, (wWidth * 0.88f) / (str.length() * 0.6f)));
        Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTextSize(wWidth / 18.0f);
        float centerX = wWidth / 2.0f;
        float centerY = wHeight / 2.0f;
        float gap = wHeight * 0.05f;
        canvas.drawText(str, centerX, (centerY - gap) - ((titlePaint.descent() + titlePaint.ascent()) / 2.0f), titlePaint);
        canvas.drawText("and I'll send it to you", centerX, (centerY + gap) - ((subtitlePaint.descent() + subtitlePaint.ascent()) / 2.0f), subtitlePaint);
        return bitmap;
    }

    public final Bitmap createColorImage(int wWidth, int wHeight, String hex) {
        Intrinsics.checkNotNullParameter(hex, "hex");
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.ARGB_8888);
        // The fully transparent code is mapped straight to Color.TRANSPARENT; any other string is
        // parsed, falling back to black.
        new Canvas(bitmap).drawColor("#00000000".equals(hex) ? Color.TRANSPARENT : parseColor(hex, Color.BLACK));
        return bitmap;
    }
}
