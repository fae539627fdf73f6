/*
 * A ScrollView that forwards each change of scroll position, with the new and old offsets, to one
 * optional listener set through setOnScrollViewListener.
 */
package jp.selmetia.app.Selmetia0015;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollView2 extends ScrollView {
    public interface ScrollViewListener {
        void onScrollChanged(ScrollView2 scrollView2, int X, int Y, int OldX, int OldY);
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops forwarding.
     */
    private ScrollViewListener scrollViewListener = null;

    public ScrollView2(Context context) {
        super(context);
    }

    public ScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int X, int Y, int OldX, int OldY) {
        // The superclass handler runs first, and the listener is called after it returns.
        super.onScrollChanged( X, Y, OldX, OldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, X, Y, OldX, OldY);
        }
    }
}
