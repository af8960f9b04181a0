/*
 * Turns localised string resources into Spannable text with clickable ranges and installs that
 * text on TextViews. One path strips <u> and </u> markers and wraps each marked section in a span
 * from a ClickableSpanFactory. The other replaces numbered %1$s-style placeholders with localised
 * link text wrapped in URL spans. The public methods set the text and then enable link clicks
 * through LinkMovementMethod.
 */
package com.torretia.breeze2.ui.helpers;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;

public class TextWithLinksHelper {
    static final String START_UNDERLINE = "<u>";
    static final String END_UNDERLINE = "</u>";

    public interface ClickableSpanFactory {
        ClickableSpan build();
    }

    /**
     * Produces a new MyURLSpan on each call, because setting the same span object again on a
     * Spannable moves its range instead of adding a second one.
     */
    private static class MyURLSpanFactory implements ClickableSpanFactory {
        final String link;
        final boolean noUnderline;

        public MyURLSpanFactory(String link, boolean noUnderline) {
            this.link = link;
            this.noUnderline = noUnderline;
        }

        @Override
        public ClickableSpan build() {
            return new MyURLSpan(link, noUnderline);
        }
    }


    private static class MyURLSpan extends URLSpan {
        private final boolean noUnderline;

        public MyURLSpan(String link, boolean noUnderline) {
            super(link);
            this.noUnderline = noUnderline;
        }
        /**
         * The superclass applies the link colour and underline. The underline is then cleared when
         * noUnderline is set.
         */
        @Override
        public void updateDrawState(TextPaint p){
            super.updateDrawState(p);
            if(noUnderline){
                p.setUnderlineText(false);
            }
        }
    }

    public static void setupDisclaimerText(TextView disclaimer) {
        disclaimer.setText(buildUnderline(R.string.login_termsAndPrivacy_description, new LocalisedLink[]{new LocalisedLink(ApplicationBreeze2.getStr(R.string.about_url_terms), R.string.login_terms_link),
                new LocalisedLink(ApplicationBreeze2.getStr(R.string.about_url_privacy), R.string.login_privacyPolicy_link),
        }));
        disclaimer.setLinksClickable(true);
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod makes the view focusable, so focus is turned off after that call.
        disclaimer.setFocusable(false);
    }

    /**
     * Each loop pass appends the text before the next start marker to sp, then appends the marked
     * text with a span from csf over it. For example, "Read <u>terms</u> now" becomes "Read terms
     * now" with a span over 5..10. found starts as !forceLink, so the whole-string fallback runs
     * only when forceLink is set and no marker exists.
     */
    private static Spannable buildUnderline(int id, ClickableSpanFactory csf, boolean forceLink) {
        String fullString = ApplicationBreeze2.getStr(id);
        String string = fullString;
        StringBuilder res = new StringBuilder();
        SpannableStringBuilder sp = new SpannableStringBuilder();
        boolean found = !forceLink;
        while (true) {
            int se = string.indexOf(START_UNDERLINE);
            if (se == -1){
                res.append(string);
                sp.append(res);
                res.setLength(0);
                break;
            }
            res.append(string.substring(0, se));
            sp.append(res);
            res.setLength(0);
            string = string.substring(se + START_UNDERLINE.length());
            int ee = string.indexOf(END_UNDERLINE);
            // An unterminated marker links the rest of the string. Appending the end marker lets
            // the substring below yield an empty remainder, so the loop then finishes.
            if (ee == -1) {
                translationError("Underline not terminated in \"" + fullString + "\"");
                ee = string.length();
                string += END_UNDERLINE;
            }
            res.append(string.substring(0, ee));
            string = string.substring(ee + END_UNDERLINE.length());
            int start = sp.length();
            sp.append(res);
            res.setLength(0);
            sp.setSpan(csf.build(), start, sp.length(), 0);
            found = true;
        }
        if (!found) {
            translationError("No link found, linking the whole string for \"" + fullString + "\"");
            sp.setSpan(csf.build(), 0, sp.length(), 0);
        }
        return sp;
    }

    public static class LocalisedLink {
        final String url;
        final int key;

        public LocalisedLink(String link, int key) {
            this.url = link;
            this.key = key;

        }
    }

    /**
     * Replaces the first occurrence of %1$s, %2$s and so on with each link's localised text, and
     * puts a MyURLSpan for its url over that text. For example, "Accept %1$s and %2$s" with Terms
     * and Privacy becomes "Accept Terms and Privacy", with spans over 7..12 and 17..24.
     */
    protected static Spannable buildUnderline(int id, LocalisedLink[] localisedLinks) {
        String string = ApplicationBreeze2.getStr(id);
        // sb mirrors the text of sp, with each edit applied to both, so indexOf searches the
        // current text after earlier substitutions have shifted positions.
        StringBuilder sb = new StringBuilder(string);
        SpannableStringBuilder sp = new SpannableStringBuilder(string);

        for (int i = 0; i < localisedLinks.length; i++) {
            String in = "%" + (i + 1) + "$s";
            String out = ApplicationBreeze2.getStr(localisedLinks[i].key);
            String url = localisedLinks[i].url;

            int strPos = sb.indexOf(in);
            // A missing placeholder is logged and left unchanged, and that link gets no span.
            if (strPos == -1) {
                Logger.get().log(2, TextWithLinksHelper.class.getName(), "Cannot find substitution " + i + " in string " +
                        ApplicationBreeze2.getStrName(id) + " : \"" + sb.toString() + "\"");
            } else {
                sp.delete(strPos, strPos + in.length());
                sb.delete(strPos, strPos + in.length());
                sp.insert(strPos, out);
                sb.insert(strPos,out);
                sp.setSpan(new MyURLSpan(url, false), strPos, strPos + out.length(), 0);
            }
        }
        return sp;
    }

    private static void translationError(String s) {
        s = "Translation error: " + s;
        Logger.get().log(2, TextWithLinksHelper.class.getName(), s);
    }

    /**
     * Clickable spans respond to taps only once LinkMovementMethod is installed, and focus is
     * turned off after it for the same reason as in setupDisclaimerText.
     */
    public static void linkUnderline(TextView tv, int id, ClickableSpanFactory csf, boolean forceLink) {
        tv.setText(buildUnderline(id, csf, forceLink));
        tv.setLinksClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setFocusable(false);
    }

    public static void linkUnderline(TextView tv, int id, String link, boolean noUnderline, boolean forceLink) {
        linkUnderline(tv, id, new MyURLSpanFactory(link, noUnderline), forceLink);
    }
}
