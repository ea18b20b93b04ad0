/*
 * Renders an HTML string in one of two child views of this FrameLayout: a TextView with spans by
 * default, or a WebView after setWebView(true). The style setters only store values, and setText
 * applies them to whichever child exists, so a style change shows only after the next setText
 * call. In text mode the HTML is parsed into spans, quote and URL spans are replaced with custom
 * ones, and images come from an optional ImageHandler. In WebView mode the HTML is rewritten with
 * inline styles and wrapped in a styled body. Link taps in both modes reach performClick, which
 * offers the URL to the UrlHandler and otherwise passes it to Activity.platformRequest.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.font.FontManager;
import android.ext.text.Html;
import android.ext.text.method.LongClickLinkMovementMethod;
import android.ext.text.method.LongClickableSpan;
import android.ext.text.style.BlockquoteSpan;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygeek.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebTextView extends FrameLayout {

    /**
     * Indexed by the typeface attribute value read in the constructor: 0 selects DEFAULT and 3
     * selects MONOSPACE.
     */
    private static final Typeface[] TYPEFACES = new Typeface[] {
            Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE
    };

    private static final WebViewFactory DEFAULT_FACTORY = new WebViewFactory();
    /**
     * Shared by every instance. initView and setWebView use whichever factory is current when they
     * run, so replacing it affects only WebViews created or destroyed afterwards.
     */
    private static WebViewFactory m_factory = DEFAULT_FACTORY;

    /**
     * Passed to getColorForState in setWebViewText so the CSS text colour follows isEnabled(). The
     * empty set matches only colour-list entries that require no state.
     */
    private static final int[] STATE_ENABLED = { android.R.attr.state_enabled };
    private static final int[] STATE_DISABLED = { };

    /**
     * After construction exactly one of these is non-null: initView sets one, and setWebView nulls
     * the other before calling initView.
     */
    private SpannableTextView m_textview;
    private WebView m_webview;

    /**
     * Both handlers are optional. m_loader resolves image URLs, sizes and drawables; m_handler
     * chooses link backgrounds and receives link clicks.
     */
    private ImageHandler m_loader;
    private UrlHandler m_handler;

    /**
     * The rendering settings below are written by the setters and read only when setText renders.
     */
    private Typeface m_typeface;
    private float m_textSize;
    private ColorStateList m_textColor;
    private boolean m_selectable;
    private int m_linkBackground;
    private int m_linkColor;
    private int m_highlightColor;

    private float m_spacingAdd;
    private float m_spacingMult;

    public WebTextView(Context context) {
        this(context, null);
    }

    public WebTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.webTextViewStyle);
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebTextView, defStyle, 0);

        int typeface = 0;
        // The 16 sp default is converted to whole pixels with the scaled density, e.g.
        // scaledDensity 2.0 gives 32 px.
        int textSize = (int) (16 * (getResources().getDisplayMetrics().scaledDensity));
        ColorStateList textColor = null;
        boolean selectable = false;
        int linkBackground = 0;
        int linkColor = Color.BLUE;
        int highlightColor = Color.RED;
        float spacingAdd = 0;
        float spacingMult = 1;

        // Only attributes actually present in the styled array are visited; every other setting
        // keeps its default above.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1: // typeface
                    typeface = a.getInt(attr, typeface);
                    break;

                case 0: // textSize
                    textSize = a.getDimensionPixelSize(attr, textSize);
                    break;

                case 2: // textColor
                    textColor = a.getColorStateList(attr);
                    break;

                case 9: // textIsSelectable
                    selectable = a.getBoolean(attr, selectable);
                    break;

                case 4: // textColorLink
                    linkColor = a.getColor(attr, linkColor);
                    break;

                case 3: // textColorHighlight
                    highlightColor = a.getColor(attr, highlightColor);
                    break;

                case 7: // lineSpacingExtra
                    // The dimension is truncated to whole pixels before being stored as a float.
                    spacingAdd = a.getDimensionPixelSize(attr, (int) spacingAdd);
                    break;

                case 8: // lineSpacingMultiplier
                    spacingMult = a.getFloat(attr, spacingMult);
                    break;

                case 10: // linkBackgroundColor
                    linkBackground = a.getColor(attr, linkBackground);
                    break;
            }
        }
        a.recycle();

        // Create default view
        initView(context, false);

        // Apply attributes
        setTypeface(TYPEFACES[typeface]);
        // textSize is already in pixels, so COMPLEX_UNIT_PX leaves it unchanged instead of scaling
        // it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (textColor == null) textColor = ColorStateList.valueOf(Color.BLACK);
        setTextColor(textColor);
        setTextIsSelectable(selectable);
        setLinkBackgroundColor(linkBackground);
        setLinkTextColor(linkColor);
        setHighlightColor(highlightColor);
        setLineSpacing(spacingAdd, spacingMult);
    }

    /**
     * Creates the requested child and inserts it at index 0.
     */
    private void initView(Context context, boolean webview) {
        View view;
        if (webview) {
            m_webview = m_factory.createWebView(context);
            m_webview.setBackgroundColor(Color.TRANSPARENT);
            m_webview.setFocusable(false);
            m_webview.setVerticalScrollBarEnabled(false);
            m_webview.setWebViewClient(WEBVIEW_CLIENT);
            // JavaScript is enabled for the HTML that setWebViewText loads.
            m_webview.getSettings().setJavaScriptEnabled(true);
            view = m_webview;
        } else {
            m_textview = new SpannableTextView(context);
            view = m_textview;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // During construction this layout has no params yet, so the child gets MATCH_PARENT by
        // WRAP_CONTENT. Later swaps copy this view's own width and height.
        if (getLayoutParams() != null) {
            lp.width = getLayoutParams().width;
            lp.height = getLayoutParams().height;
        }
        addView(view, 0, lp);
    }

    /**
     * Swapping discards the old child together with its cached tag and content. The caller must
     * call setText again to fill the new child.
     */
    public void setWebView(boolean webview) {
        boolean current = (m_webview != null);
        if (webview != current) {
            if (m_webview != null) {
                 removeView(m_webview);
                 // Destruction goes through the current factory, so a custom factory controls both
                 // creation and teardown.
                 m_factory.destroyWebView(m_webview);
                 m_webview = null;
            } else {
                removeView(m_textview);
                m_textview = null;
            }
            initView(getContext(), webview);
        }
    }
    
    public boolean isWebView() {
        return (m_webview != null);
    }

    public static void setWebViewFactory(WebViewFactory factory) {
        // Passing null restores the default factory.
        m_factory = (factory != null) ? factory : DEFAULT_FACTORY;
    }

    public void setTypeface(Typeface typeface) {
        m_typeface = typeface;
    }

    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * The size is converted to pixels right away, so the stored value does not depend on the unit:
     * 14 sp at scaledDensity 3 gives 42 px.
     */
    public void setTextSize(int unit, float size) {
        DisplayMetrics d = getResources().getDisplayMetrics();
        m_textSize = TypedValue.applyDimension(unit, size, d);
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList colors) {
        m_textColor = colors;
    }

    public void setTextIsSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    public void setLinkBackgroundColor(int color) {
        m_linkBackground = color;
    }

    public void setLinkTextColor(int color) {
        m_linkColor = color;
    }

    public void setHighlightColor(int color) {
        m_highlightColor = color;
    }

    public void setLineSpacing(float add, float mult) {
        m_spacingAdd = add;
        m_spacingMult = mult;
    }

    /**
     * Applies all stored style settings and samples isEnabled() at this moment. Null is rendered
     * as empty text.
     */
    public void setText(String text) {
        if (text == null) text = "";

        if (m_webview != null) {
            setWebViewText(text);
        } else {
            setTextViewText(text);
        }
        invalidate();
    }

    /**
     * Returns the parsed spans in text mode and null in WebView mode.
     */
    public Spannable getText() {
        return (m_textview != null) ? (Spannable) m_textview.getText() : null;
    }

    /**
     * Has no effect in WebView mode.
     */
    public void setTextLocale(Locale locale) {
        if (m_webview == null) {
            TextViewUtils.setTextLocale(m_textview, locale);
        }
    }

    //
    // Utils
    //

    private ArrayList<String> findUrls(String text, String pattern) {
        // Collects capture group 1 of each match and prepends it, so the list runs last match
        // first: hrefs "a" then "b" give ["b", "a"]. Duplicates are kept.
        final ArrayList<String> urls = new ArrayList<String>();
        final Pattern p = Pattern.compile(pattern);
        final Matcher m = p.matcher(text);
        while (m.find()) {
            final String url = m.group(1);
            urls.add(0, url); // reverse order
        }
        return urls;
    }

    //
    // Clickable links
    //

    private ArrayList<String> getLinks(String text) {
        // Matches only a double-quoted href that directly follows "<a ". The lazy group stops at
        // the first closing quote.
        return findUrls(text, "<a href=\"(.*?)\"");
    }

    private String updateLinks(String text) {
        if (m_handler != null) {
            final String background = Html.getColor(m_linkBackground);
            // String.replace rewrites every identical opening tag at once. When a URL appears
            // again later in the list, its plain tag is already gone, so that pass changes
            // nothing.
            for (String url : getLinks(text)) {
                if (m_handler.hasBackground(url)) {
                    text = text.replace(String.format("<a href=\"%s\"", url),
                                        String.format("<a style=\"background-color: %s; text-decoration: none;\" href=\"%s\"", background, url));
                }
            }
        }
        return text;
    }

    //
    // Blockquotes
    //

    private String updateBlockquotes(String text) {
        // Rewrites every bare <blockquote> tag with the link background, a 2px left border in the
        // theme accent and 5px padding. Text mode uses the same values scaled by density in
        // updateQuoteSpans.
        final String background = Html.getColor(m_linkBackground);
        final Context context = getContext();
        final String color = Html.getColor(ResourcesUtils.getColor(context, android.support.design.R.attr.colorAccent));
        return text.replaceAll("<blockquote>", String.format(
                "<blockquote style=\"margin: 0; background-color: %s; border-left: %spx solid %s; padding: %spx\">",
                background, 2, color, 5));
    }

    //
    // Images
    //

    private ArrayList<String> getImageUrls(String text) {
        return findUrls(text, "<img src=\"(.*?)\"");
    }

    /**
     * Asks the loader for each image's new URL and size. The tag is rewritten only when the
     * returned reference differs from the input and the rect is non-empty. Pixels are divided by
     * density to get CSS px: a 300x150 rect at density 2 becomes width 150.0, height 75.0.
     */
    private String updateImages(String text) {
        if (m_loader != null) {
            final DisplayMetrics d = getResources().getDisplayMetrics();
            for (String url : getImageUrls(text)) {
                final Rect r = new Rect();

                final String updatedUrl = m_loader.updateUrl(url, r);
                if ((updatedUrl != url) && !r.isEmpty()) {
                    final float width = r.width() / d.density;
                    final float height = r.height() / d.density;
                    text = text.replace(String.format("<img src=\"%s\"", url),
                                        String.format("<img width=\"%s\" height=\"%s\" src=\"%s\"", width, height, updatedUrl));
                }
            }
        }
        return text;
    }

    //
    // WebView
    //

    private void setWebViewText(String text) {
        final DisplayMetrics d = getResources().getDisplayMetrics();
        final String fontFace = FontManager.getFontFace(m_typeface);
        final String fontFamily = FontManager.getFontFamily(m_typeface);
        // Converts the stored pixel size back to CSS px, e.g. 32 px at scaledDensity 2 gives 16.
        // Line height is then 16 * 1.2 * m_spacingMult + m_spacingAdd, so a multiplier of 1.5 with
        // no extra gives 28.8.
        final float fontSize = m_textSize / d.scaledDensity;
        final float lineHeight = fontSize * 1.2f * m_spacingMult + m_spacingAdd;

        final int state[] = isEnabled() ? STATE_ENABLED : STATE_DISABLED;
        final String color = Html.getColor(m_textColor.getColorForState(state, 0));
        final String link = Html.getColor(m_linkColor);
        // RGBA keeps the alpha channel of the highlight for the tap-highlight colour.
        final String highlight = Html.getRGBA(m_highlightColor);

        // All three rewrites run on the raw fragment before it is wrapped, so they never touch the
        // generated body and style markup.
        text = updateLinks(text);
        text = updateBlockquotes(text);
        text = updateImages(text);
        // The font-face text is placed directly before the span rule, and the span and anchor
        // rules carry the stored colours and metrics.
        final String body = String.format(
                "<body style=\"margin: 0; padding: 0;\">" +
                    "<style>" +
                        "%s span {" +
                            "font-family: %s; " +
                            "font-size: %spx; " +
                            "color: %s; " +
                            "line-height: %spx;" +
                        "} " +
                        "a {" +
                            "color: %s; " +
                            "-webkit-tap-highlight-color: %s;" +
                        "}" +
                    "</style>" +
                "<span>%s</span>" +
                "</body>",
                fontFace, fontFamily, fontSize, color, lineHeight, link, highlight, text);

        // The tag holds the last loaded document. Identical text with identical styles skips the
        // reload.
        final Object tag = m_webview.getTag();
        if ((tag == null) || !tag.equals(body)) {
            m_webview.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
            m_webview.setTag(body);
        }
    }

    /**
     * Every navigation is consumed by returning true, so the WebView never loads the link itself.
     * The URL goes to performClick with coordinates 0, 0.
     */
    private final WebViewClient WEBVIEW_CLIENT = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebTextView.this.performClick(url, 0, 0);
            return true;
        }
    };

    //
    // SpannableTextView
    //

    private final Paint.FontMetricsInt fm = new Paint.FontMetricsInt();

    private void removeStyleSpans(Spannable ss) {
        // StyleSpans are stripped only when Config.API_LEVEL is exactly 16. At other levels bold
        // and italic are kept.
        if (Config.API_LEVEL == 16) {
            for (StyleSpan span : ss.getSpans(0, ss.length(), StyleSpan.class)) {
                ss.removeSpan(span);
            }
        }
    }

    /**
     * Deletes each U+FFFC object-replacement character that the parser inserts for images. After a
     * deletion i stays put and l shrinks, so the character that moved into slot i is checked next.
     * This relies on the Spannable being a SpannableStringBuilder.
     */
    private void removeImageSpans(Spannable ss) {
        SpannableStringBuilder builder = (SpannableStringBuilder) ss;
        for (int i = 0, l = ss.length(); i < l; ) {
            if (builder.charAt(i) == '\uFFFC') {
                builder.delete(i, i + 1);
                l--;
            } else {
                i++;
            }
        }
    }

    /**
     * Replaces each QuoteSpan with a BlockquoteSpan over the same range with the same flags. The 2
     * dp line and 5 dp margin are scaled by density, so density 3 gives 6 px and 15 px.
     */
    private void updateQuoteSpans(Spannable ss) {
        final DisplayMetrics d = getResources().getDisplayMetrics();
        final int background = m_linkBackground;
        final int lineWidth = (int) (2 * d.density);
        final Context context = getContext();
        final int color = ResourcesUtils.getColor(context, android.support.design.R.attr.colorAccent);
        final int margin = (int) (5 * d.density);
        for (QuoteSpan span : ss.getSpans(0, ss.length(), QuoteSpan.class)) {
            final int start = ss.getSpanStart(span);
            final int end = ss.getSpanEnd(span);
            final int flags = ss.getSpanFlags(span);
            final BlockquoteSpan blockquoteSpan = new BlockquoteSpan(background, lineWidth, color, margin);
            ss.removeSpan(span);
            ss.setSpan(blockquoteSpan, start, end, flags);
        }
    }

    /**
     * Swaps each URLSpan for a ClickSpan with the same URL, so taps and long presses go through
     * the UrlHandler logic instead of URLSpan's own handling.
     */
    private void updateClickSpans(Spannable ss) {
        for (URLSpan span : ss.getSpans(0, ss.length(), URLSpan.class)) {
            final int start = ss.getSpanStart(span);
            final int end = ss.getSpanEnd(span);
            final int flags = ss.getSpanFlags(span);
            final ClickSpan clickSpan = new ClickSpan(span.getURL());
            ss.removeSpan(span);
            ss.setSpan(clickSpan, start, end, flags);
        }
    }

    private void setTextViewText(String text) {
        // Styles are applied on every call, even when the cached text is reused below.
        m_textview.setEnabled(isEnabled());
        m_textview.setTypeface(m_typeface);
        m_textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
        m_textview.setTextColor(m_textColor);
        m_textview.setTextIsSelectable(m_selectable);
        m_textview.setLinkTextColor(m_linkColor);
        m_textview.setHighlightColor(m_highlightColor);
        m_textview.getPaint().getFontMetricsInt(fm);
        // Turns the line-spacing multiplier into an equivalent extra amount based on the font
        // height. With ascent -30, descent 8 and multiplier 1.5 this adds 38 * 0.5 = 19 px to
        // m_spacingAdd, and the TextView multiplier stays 1.
        final float dspacing = (fm.descent - fm.ascent) * (m_spacingMult - 1);
        m_textview.setLineSpacing(m_spacingAdd + dspacing, 1f);

        // The text is parsed again only when the text or the text size changes. Other style
        // changes are applied above without reparsing.
        final String key = text + "#" + m_textSize;
        final Object tag = m_textview.getTag();
        if ((tag == null) || !tag.equals(key)) {
            // Drawables from the previous parse are dropped first, because IMAGE_GETTER registers
            // new ones while fromHtml runs.
            m_textview.removeAllDrawables();
            final Spannable ss = (Spannable) Html.fromHtml(text, IMAGE_GETTER, null);
            removeStyleSpans(ss);
            if (m_loader == null) {
                removeImageSpans(ss);
            }
            updateQuoteSpans(ss);
            updateClickSpans(ss);
            m_textview.setText(ss);
            m_textview.setTag(key);
        }
        // The movement method is what delivers taps and long presses to the ClickSpans.
        m_textview.setMovementMethod(LongClickLinkMovementMethod.getInstance());
    }

    //
    // UrlHandler
    //

    public interface UrlHandler {
        boolean hasBackground(String url);
        boolean onClick(String url, int x, int y);
        boolean onLongClick(String url, int x, int y);
    }

    public void setUrlHandler(UrlHandler handler) {
        m_handler = handler;
    }

    private boolean hasBackground(String url) {
        // Returns false when no handler is set, which means no link background.
        return (m_handler != null) ? m_handler.hasBackground(url) : false;
    }

    /**
     * The handler gets the first chance. If none is set, or it returns false, the URL is passed to
     * platformRequest.
     */
    private void performClick(String url, int x, int y) {
        if ((m_handler == null) || !m_handler.onClick(url, x, y)) {
            Activity.platformRequest(getContext(), url);
        }
    }

    private boolean performLongClick(String url, int x, int y) {
        // A long press is consumed only when a handler exists and returns true.
        return (m_handler != null) && m_handler.onLongClick(url, x, y);
    }

    //
    // Image span
    //

    public interface ImageHandler {
        /**
         * updateUrl fills r with the wanted bounds in pixels and returns the URL to load.
         * getDrawable receives that returned URL.
         */
        String updateUrl(String url, Rect r);
        Drawable getDrawable(String url);
    }

    public void setImageHandler(ImageHandler handler) {
        m_loader = handler;
    }

    /**
     * Html.fromHtml calls this for each img tag during setTextViewText. The drawable gets the rect
     * from updateUrl as its bounds and is registered with the text view. Without a loader it
     * returns null.
     */
    private final Html.ImageGetter IMAGE_GETTER = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String url) {
            Drawable drawable = null;
            if (m_loader != null) {
                final Rect r = new Rect();
                final String updatedUrl = m_loader.updateUrl(url, r);
                drawable = m_loader.getDrawable(updatedUrl);
                drawable.setBounds(r);
                m_textview.addDrawable(drawable);
            }
            return drawable;
        }
    };

    //
    // Classes
    //

    private class SpannableTextView extends TextView {

        /**
         * Drawables inside image spans. The view registers as their callback so that their
         * invalidations and animation frames reach it.
         */
        private final ArrayList<Drawable> m_drawables = new ArrayList<Drawable>();

        public SpannableTextView(Context context) {
            super(context);
        }

        public void addDrawable(Drawable d) {
            m_drawables.add(d);
            updateDrawable(d);
        }

        private void updateDrawable(Drawable d) {
            d.setCallback(this);
            // Matches the drawable's visibility to the view's current visibility and restarts it.
            d.setVisible(getVisibility() == View.VISIBLE, true);
        }

        public void removeAllDrawables() {
            unscheduleDrawables();
            m_drawables.clear();
        }

        private void unscheduleDrawables() {
            for (Drawable d : m_drawables) {
                d.setCallback(null);
                unscheduleDrawable(d);
            }
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
            // Accepting the tracked drawables lets their scheduled animation callbacks run.
            return super.verifyDrawable(who) || m_drawables.contains(who);
        }

        @Override
        public void invalidateDrawable(Drawable drawable) {
            if (m_drawables.contains(drawable)) {
                // A tracked drawable sits inside the text layout, so the whole view is redrawn
                // instead of only the drawable's bounds.
                invalidate();
            } else {
                super.invalidateDrawable(drawable);
            }
        }

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            showDrawables(visibility == View.VISIBLE);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            showDrawables(getVisibility() == View.VISIBLE);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            showDrawables(false);
        }

        /**
         * Passes restart=false, so animations resume instead of starting over.
         */
        private void showDrawables(boolean visible) {
            for (Drawable drawable : m_drawables) {
                drawable.setVisible(visible, false);
            }
        }
    }

    private class ClickSpan extends LongClickableSpan {

        private String m_url;

        public ClickSpan(String url) {
            m_url = url;
        }

        /**
         * The link colour is always applied. The background is used only when the handler flags
         * the URL, and the underline appears only when bgColor ends up 0, so a flagged link with
         * m_linkBackground 0 is still underlined.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(m_linkColor);
            ds.bgColor = hasBackground(m_url) ? m_linkBackground : 0;
            ds.setUnderlineText((ds.bgColor == 0));
        }

        @Override
        public void onClick(View widget) {
            // Forwards the URL together with this span's x and y.
            WebTextView.this.performClick(m_url, x, y);
        }

        @Override
        public boolean onLongClick(View widget) {
            return WebTextView.this.performLongClick(m_url, x, y);
        }
    }

    /**
     * Default factory. Pass a subclass to setWebViewFactory to change how WebViews are created and
     * destroyed.
     */
    public static class WebViewFactory {

        public WebView createWebView(Context context) {
            return new WebView(context);
        }

        public void destroyWebView(WebView webview) {
            webview.destroy();
        }
    }
}
