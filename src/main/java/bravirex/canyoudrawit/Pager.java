/*
 * A horizontal scroll view paged by its own width: scrollbars, fading edges and fling are turned
 * off, and lifting the finger snaps to the nearest page with an animation, then calls onTouchUp.
 * When scrolling is disabled, it neither intercepts nor handles touches.
 */
package bravirex.canyoudrawit;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.concurrent.Callable;

public class Pager extends HorizontalScrollView {
    private boolean enableScrolling = true;
    Callable<Void> onTouchUp;
    public Pager (Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public boolean isEnableScrolling () {
        return enableScrolling;
    }
    public void setEnableScrolling (boolean enable) {
        enableScrolling = enable;
    }
    public void setOnTouchUpAction (Callable<Void> onTouchUp) {
        this.onTouchUp = onTouchUp;
    }
    @Override
    protected float getLeftFadingEdgeStrength()
    {
        return 0.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength()
    {
        return 0.0f;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (isEnableScrolling()) ? super .onInterceptTouchEvent(ev) : false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (isEnableScrolling()) {
            boolean out = super.onTouchEvent(evt);
            int width = getWidth();
            int action = evt.getAction();

            if (action == MotionEvent.ACTION_UP) {
                // Rounds to the nearest page: with width 1000 and scrollX 1600, (1600 + 500) /
                // 1000 gives page 2, and the view snaps to 2000.
                int pg = (getScrollX() + width / 2) / width;
                myScrollTo(pg * width);
                // If no action was set, the call on null throws, and the exception is caught and
                // printed.
                try {onTouchUp.call();} catch (Exception ex) {ex.printStackTrace();}
            }
            return out;
        }
        else return false;
    }
    public void myScrollTo(int x_to) {
        int x = getScrollX(), width = getWidth();
        int dx = Math.max(x_to - x, x - x_to);
        float t = (float)dx / width;
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", x_to);
        // Duration grows with the square root of the distance in pages: a full page takes 400 ms
        // and a quarter page 200 ms.
        animator.setDuration((int) (400 *  Math.sqrt(t)));
        animator.start();
    }

    /**
     * Left empty, so that only the snap in onTouchEvent moves between pages.
     */
    @Override
    public void fling (int velocityX) {

    }
    public void setPage (int num) {
        int width = getWidth();
        myScrollTo(num * width);
    }

    public int getCurrentPage () {
        int width = getWidth();
        // Width is 0 before layout, so page 0 is returned instead of dividing by zero.
        return (width != 0) ? (getScrollX() + width/2) / width : 0;
    }
}
