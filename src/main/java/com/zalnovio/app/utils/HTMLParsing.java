/*
 * Turns HTML strings into styled text for TextViews. Html.fromHtml parses with an image getter
 * that returns empty placeholders, which are filled from background loads. URL spans are then
 * swapped for CustomClickableSpan instances and image spans for baseline-aligned ones. If the
 * parsed text has links, a touch listener maps touches to text offsets and fires the link's
 * onClick on release. CustomClickableSpan routes clicks to a weakly held listener,
 * DefaultClickHandler by default, and falls back to URLSpan's handling when the listener declines.
 * The modifyCustomSpansHandler overloads restyle or rewire those spans afterwards.
 */
package com.zalnovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.lang.ref.WeakReference;

public class HTMLParsing {

    private HTMLParsing() {
    }

    /**
     * Transform HTML content into the CharSequence.
     * Notice that this text will be all clickable and will have all the images set into their
     * place.
     *
     * @param textView    the TextView that will display the content
     * @param htmlContent HTML content to transform
     * @return transformed CharSequence
     */
    public static CharSequence transformHtml(final View textView, final String htmlContent) {
        // Stays null, and is returned as null, when htmlContent is null.
        SpannableStringBuilder span = null;
        if (htmlContent != null) {
            // fromHtml treats newlines as plain whitespace, so "a\nb" becomes "a<br/>b" to keep
            // the two lines apart.
            String html = htmlContent.replace("\n", "<br/>");
            // textView must be a TextView, or this cast throws.
            URLImageParser imageGetter = new URLImageParser((TextView) textView, textView.getContext());
            Spanned htmlSpan = Html.fromHtml(html, imageGetter, null);
            span = new SpannableStringBuilder(htmlSpan);
            int spanlength = span.length();
            ClickableSpan[] spans = span.getSpans(0, spanlength, ClickableSpan.class);
            // The listener is installed only when the parsed text has clickable spans. It reads
            // the view's text at touch time, so it acts on the replaced spans set later.
            if (spans != null && spans.length != 0) {
                //Span To detect onTouch Action. this will normalize the default clickable event
                textView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (view instanceof TextView) {
                            TextView widget = (TextView) view;
                            CharSequence text = widget.getText();
                            if (text instanceof Spanned) {
                                Spanned buffer = (Spanned) text;
                                int action = motionEvent.getAction();

                                if (action == MotionEvent.ACTION_UP ||
                                        action == MotionEvent.ACTION_DOWN) {
                                    // Touch coordinates are converted to text-layout coordinates;
                                    // a touch at x=50 with 10 px left padding and no scroll gives
                                    // x=40.
                                    int x = (int) motionEvent.getX();
                                    int y = (int) motionEvent.getY();

                                    x -= widget.getTotalPaddingLeft();
                                    y -= widget.getTotalPaddingTop();

                                    x += widget.getScrollX();
                                    y += widget.getScrollY();

                                    Layout layout = widget.getLayout();
                                    int line = layout.getLineForVertical(y);
                                    int off = layout.getOffsetForHorizontal(line, x);
                                    // getOffsetForHorizontal clamps to the line's end, so the
                                    // bounds test stops a tap in the blank area after a short line
                                    // from hitting that line's last link.
                                    if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                                        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                                        if (link.length != 0) {
                                            // Both down and up are consumed on a link so the
                                            // TextView does not act on them as well; only up fires
                                            // the click.
                                            if (action == MotionEvent.ACTION_UP) {
                                                link[0].onClick(view);
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        // Returning false leaves touches that miss a link to the TextView's normal
                        // handling.
                        return false;
                    }
                });
            }
            // The null listener makes every link use DefaultClickHandler.
            span = replaceURLSpan(span, null);
            span = replaceImageSpan(textView, span);
        }
        return span;
    }

    /**
     * Edits and returns the same builder when given one, otherwise wraps html in a new builder;
     * returns null for null or empty input. Each image span is replaced over the same range with
     * the same flags.
     */
    public static SpannableStringBuilder replaceImageSpan(View textView, CharSequence html) {
        SpannableStringBuilder result = null;
        if (!TextUtils.isEmpty(html)) {
            SpannableStringBuilder builder;
            if (html instanceof SpannableStringBuilder) {
                builder = (SpannableStringBuilder) html;
            } else {
                builder = new SpannableStringBuilder(html);
            }
            int builderLength = builder.length();
            ImageSpan[] imagesSpan = builder.getSpans(0, builderLength, ImageSpan.class);
            for (ImageSpan span : imagesSpan) {
                ImageWidthSpan customSpan = new ImageWidthSpan(textView, span.getDrawable());
                builder.setSpan(customSpan, builder.getSpanStart(span),
                        builder.getSpanEnd(span), builder.getSpanFlags(span));
                builder.removeSpan(span);
            }
            result = builder;
        }
        return result;
    }

    /**
     * A null listener is replaced by the DefaultClickHandler singleton. Because
     * CustomClickableSpan extends URLSpan, running this again also replaces earlier custom spans
     * with fresh ones that have default colour and underline. Returns null for null or empty
     * input.
     */
    public static SpannableStringBuilder replaceURLSpan(
            CharSequence html, CustomClickableSpan.OnClickListener clickListener) {
        SpannableStringBuilder result = null;
        if (!TextUtils.isEmpty(html)) {
            SpannableStringBuilder builder;
            if (html instanceof SpannableStringBuilder) {
                builder = (SpannableStringBuilder) html;
            } else {
                builder = new SpannableStringBuilder(html);
            }
            int builderLength = builder.length();
            if (clickListener == null) {
                clickListener = DefaultClickHandler.getInstance();
            }
            URLSpan[] urlSpans = builder.getSpans(0, builderLength, URLSpan.class);
            if (urlSpans != null && urlSpans.length > 0) {
                URLSpan[] richTextUrlSpans = builder.getSpans(0, builderLength, URLSpan.class);
                for (URLSpan span : richTextUrlSpans) {
                    CustomClickableSpan customSpan = new CustomClickableSpan(span.getURL());
                    customSpan.setClickHandler(clickListener);
                    builder.setSpan(customSpan, builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
                    builder.removeSpan(span);
                }
            }
            result = builder;
        }
        return result;
    }

    /**
     * Acts only on CustomClickableSpan, so it affects text that went through replaceURLSpan. A
     * null listener clears the handler, and clicks then fall back to URLSpan.onClick.
     */
    public static void modifyCustomSpansHandler(CharSequence html, CustomClickableSpan.OnClickListener onClickListener) {
        if (html != null && html instanceof Spanned) {
            CustomClickableSpan[] customSpans = ((Spanned) html).getSpans(0, html.length(), CustomClickableSpan.class);
            for (CustomClickableSpan span : customSpans) {
                span.setClickHandler(onClickListener);
            }
        }
    }

    /**
     * A linkColor of 0 makes the span use the paint's own link colour.
     */
    public static void modifyCustomSpansHandler(CharSequence html, int linkColor, boolean isUnderLined) {
        if (html != null && html instanceof Spanned) {
            CustomClickableSpan[] customSpans = ((Spanned) html).getSpans(0, html.length(), CustomClickableSpan.class);
            for (CustomClickableSpan span : customSpans) {
                span.setLinkColor(linkColor);
                span.setUnderline(isUnderLined);
            }
        }
    }

    public static void modifyCustomSpansHandler(
            CharSequence html, CustomClickableSpan.OnClickListener onClickListener, int linkColor, boolean isUnderLined) {
        if (html != null && html instanceof Spanned) {
            CustomClickableSpan[] customSpans = ((Spanned) html).getSpans(0, html.length(), CustomClickableSpan.class);
            for (CustomClickableSpan span : customSpans) {
                span.setClickHandler(onClickListener);
                span.setLinkColor(linkColor);
                span.setUnderline(isUnderLined);
            }
        }
    }

    private static class URLImageParser implements Html.ImageGetter {
        Context context;
        TextView container;

        public URLImageParser(TextView t, Context c) {
            this.context = c;
            this.container = t;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Returns the placeholder at once, with empty bounds, so fromHtml finishes without
            // waiting; the async task fills it in later.
            URLDrawable urlDrawable = new URLDrawable();

            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable);
            // One background task is started per image source.
            getterTask.execute(source);

            return urlDrawable;
        }

        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            private static final String TAG = "ImageGetterAsyncTask";
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                String source = params[0];
                Utils.Log.i(TAG, "Loading image for: " + source);
                Drawable drawable = null;
                // Blocking load on the background thread. When it yields no bitmap, the drawable
                // stays null and onPostExecute leaves the placeholder empty.
                Bitmap image = ImageLoader.getInstance().syncLoadImage(source);
                if (image != null) {
                    image = Utils.UI.scaleBitmapDensity(image);
                    drawable = new BitmapDrawable(null, image);
                }
                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    TextView t = container;
                    urlDrawable.setDrawable(result);
                    // Images wider than the text area are scaled down proportionally: a 600x300
                    // image with 400 px allowed gets a factor of 400/600 and bounds of 400x200.
                    int allowedWidth = t.getMeasuredWidth() - (t.getPaddingRight() + t.getPaddingLeft());
                    Rect imageBounds = new Rect(0, 0,
                            Utils.UI.scaleFromDensity(result.getIntrinsicWidth()),
                            Utils.UI.scaleFromDensity(result.getIntrinsicHeight()));
                    int actualWidth = imageBounds.width();
                    if (actualWidth > allowedWidth) {
                        imageBounds.bottom = (int) (imageBounds.bottom * ((float) allowedWidth / actualWidth));
                        imageBounds.right = (int) (imageBounds.right * ((float) allowedWidth / actualWidth));
                    }

                    result.setBounds(imageBounds);
                    urlDrawable.setBounds(imageBounds);
                    // Setting the same text again makes the TextView lay out the span again with
                    // the placeholder's new bounds.
                    t.setText(t.getText(), TextView.BufferType.SPANNABLE);
                    container.invalidate();
                }
            }
        }
    }

    /**
     * Draws nothing until setDrawable supplies the loaded image, then delegates every draw to it.
     */
    private static class URLDrawable extends BitmapDrawable {
        private Drawable mDrawable;

        public Drawable getDrawable() {
            return mDrawable;
        }

        public void setDrawable(Drawable drawable) {
            this.mDrawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null) {
                mDrawable.draw(canvas);
            }
        }
    }

    private static class ImageWidthSpan extends ImageSpan {
        public ImageWidthSpan(View container, Drawable d) {
            super(d, ALIGN_BASELINE);
        }
    }

    public static class CustomClickableSpan extends URLSpan {
        /**
         * Defaults are read only when a span is created, so changing them affects spans made
         * afterwards, not existing ones.
         */
        private static int DEFAULT_LINK_COLOR = 0;
        private static boolean DEFAULT_UNDERLINE = true;
        private boolean mUnderLined = DEFAULT_UNDERLINE;
        private int mLinkColor = DEFAULT_LINK_COLOR;
        /**
         * Held weakly so the span does not keep the listener alive; once it is collected,
         * getClickHandler returns null and clicks fall back to URLSpan.
         */
        private WeakReference<OnClickListener> mClickHandler = null;

        public CustomClickableSpan(Parcel src) {
            super(src);
        }

        public CustomClickableSpan(String url) {
            super(url);
        }

        public static int getDefaultLinkColor() {
            return DEFAULT_LINK_COLOR;
        }

        public static void setDefaultLinkColor(int mLinkColor) {
            DEFAULT_LINK_COLOR = mLinkColor;
        }

        public static void setDefaultHaveUnderLine(boolean shouldHaveUnderLine) {
            DEFAULT_UNDERLINE = shouldHaveUnderLine;
        }

        public static boolean defaultHasUnderLine() {
            return DEFAULT_UNDERLINE;
        }

        public boolean getUnderline() {
            return mUnderLined;
        }

        public void setUnderline(boolean isUnderline) {
            mUnderLined = isUnderline;
        }

        public int getLinkColor() {
            return mLinkColor;
        }

        public void setLinkColor(int color) {
            mLinkColor = color;
        }

        public OnClickListener getClickHandler() {
            return mClickHandler != null ? mClickHandler.get() : null;
        }

        public void setClickHandler(OnClickListener clickHandler) {
            if (clickHandler == null) {
                mClickHandler = null;
            } else {
                mClickHandler = new WeakReference<>(clickHandler);
            }
        }

        @Override
        public void onClick(@NonNull View widget) {
            OnClickListener clickHandler = getClickHandler();
            boolean isClickHandled = false;
            if (clickHandler != null) {
                // The listener's return value decides whether URLSpan's own click handling also
                // runs.
                isClickHandled = clickHandler.onClick(widget, this, getURL());
            }
            if (!isClickHandled) {
                super.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // A colour of 0 means the paint's default link colour. Underline is only switched on,
            // never off, so false leaves the paint's current setting.
            if (mLinkColor != 0) {
                ds.setColor(mLinkColor);
            } else {
                ds.setColor(ds.linkColor);
            }
            if (mUnderLined) {
                ds.setUnderlineText(true);
            }
        }

        public interface OnClickListener {
            boolean onClick(View view, URLSpan spannableString, String url);
        }
    }

    /**
     * Lazily created singleton, with access synchronized. It always returns true, so URLSpan's own
     * click handling never runs after it.
     */
    public static class DefaultClickHandler implements CustomClickableSpan.OnClickListener {

        private static DefaultClickHandler sInstance = null;

        private DefaultClickHandler() {
        }

        public static synchronized DefaultClickHandler getInstance() {
            if (sInstance == null) {
                sInstance = new DefaultClickHandler();
            }
            return sInstance;
        }

        @Override
        public boolean onClick(View view, URLSpan spannableString, String url) {
            Utils.Navigation.openInternalBrowser(view.getContext(), url, true, null, null);
            return true;
        }
    }
}
