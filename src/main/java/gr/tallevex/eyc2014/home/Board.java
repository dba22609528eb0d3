/*
 * Runs a field of drifting, spinning images behind other content, each a Head child that can be
 * dragged and flung. The constructor picks an image set and scale range by type, and onSizeChanged
 * records the board size that placement and bounds checks read. startAnimation first posts a build
 * of the heads and a TimeAnimator, then on each later call only restarts that animator. Each
 * frame, update advances a head's physics and the listener copies position and angle onto the
 * view, refreshes its hit rectangle and respawns it once it drifts far past the edges.
 */
package gr.tallevex.eyc2014.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.TimeAnimator;
import com.nineoldandroids.view.ViewHelper;

import gr.tallevex.eyc2014.R;

import java.util.Random;

public class Board extends RelativeLayout {

    private int boardWidth;
    private int boardHeight;

    private Random sRNG = new Random();

    /**
     * Defaults only; the constructor overwrites NUM_HEADS, MIN_SCALE, HEADS and HEADS_TEAM for
     * either type.
     */
    private int NUM_HEADS = 30;
    private float MIN_SCALE = 0.4f;
    private float MAX_SCALE = 1.0f;
    private int[] HEADS;
    private int[] HEADS_TEAM;
    /**
     * Chance per spawn, 0.03, of taking an image from HEADS_TEAM instead of HEADS.
     */
    private float LUCKY = 0.03f;
    /**
     * Margin beyond each board edge before a head is respawned: 576 * 1.0 = 576 px.
     */
    private int MAX_RADIUS = (int) (576f * MAX_SCALE);

    /**
     * Linear interpolation, e.g. lerp(0.4, 1.0, 0.25) = 0.6 * 0.25 + 0.4 = 0.55.
     */
    private float lerp(float a, float b, float f) {
        return (b - a) * f + a;
    }

    private float randfrange(float a, float b) {
        return lerp(a, b, sRNG.nextFloat());
    }

    private int randsign() {
        return sRNG.nextBoolean() ? 1 : -1;
    }

    private boolean flip() {
        return sRNG.nextBoolean();
    }

    private float mag(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    private float clamp(float value, float low, float high) {
        return value < low ? low : (value > high ? high : value);
    }

    /**
     * Returns resource id 0 for an empty array instead of calling nextInt(0).
     */
    private int pickInt(int[] array) {
        return array.length == 0 ? 0 : array[sRNG.nextInt(array.length)];
    }

    private class Head extends ImageView {
        private Head(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private float mDepth;
        private int bitmapHeight;
        private int bitmapWidth;
        private float mX, mY;

        private float mRadius, mAngle;

        private float mVX, mVY, mVA;

        private boolean mGrabbed;
        private float mGrabX, mGrabY;
        private float mGrabOffsetX, mGrabOffsetY;

        public Rect mRect;

        /**
         * The drawable must be a BitmapDrawable, or the cast throws; the bitmap size is kept
         * because the frame loop builds the hit rectangle from it.
         */
        private void pickHead() {
            int drawable;
            if (randfrange(0, 1) <= LUCKY)
                drawable = pickInt(HEADS_TEAM);
            else
                drawable = pickInt(HEADS);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getContext().getResources().getDrawable(drawable);
            final Bitmap bitmap = bitmapDrawable.getBitmap();
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
            setImageResource(drawable);
        }

        /**
         * Once the frame loop has set mRect, hit-testing uses the drawn position instead of the
         * layout frame.
         */
        @Override
        public void getHitRect(Rect outRect) {
            if (mRect == null)
                super.getHitRect(outRect);
            else
                outRect.set(mRect);
        }

        /**
         * Respawns the head just off an edge with new image, scale, spin and velocity. Depth
         * drives both size and speed, so deeper heads are bigger and faster, and a depth-0 head
         * gets zero velocity and only spins.
         */
        private void reset() {
            pickHead();

            final float scale = lerp(MIN_SCALE, MAX_SCALE, mDepth);
            ViewHelper.setScaleX(this, scale);
            ViewHelper.setScaleY(this, scale);

            mRadius = 0.3f * Math.max(bitmapHeight, bitmapWidth) * scale;
            mAngle = randfrange(0, 360);
            mVA = randfrange(-30, 30);

            mVX = randfrange(-40, 40) * mDepth;
            mVY = randfrange(-40, 40) * mDepth;
            float h = boardHeight;
            float w = boardWidth;
            // Starts off the side it moves away from: with mVX < 0 it begins at w + 2r and drifts
            // left, otherwise at -4r. The cross coordinate lands in the half of the span it is
            // heading away from.
            if (flip()) {
                mX = (mVX < 0) ? w + mRadius * 2 : -mRadius * 4;
                mY = (mVY < 0 ? h * 0.5f : 0) + randfrange(0, h - mRadius * 3) * .5f;
            } else {
                mY = (mVY < 0) ? h + mRadius * 2 : -mRadius * 4;
                mX = (mVX < 0 ? w * 0.5f : 0) + randfrange(0, w - mRadius * 3) * .5f;
            }
        }

        /**
         * dt is in seconds. While grabbed, velocity is smoothed toward the finger's speed so a
         * release keeps momentum: old 0, moved 8 px in 0.016 s gives 0.25 * 500 = 125 px/s.
         */
        private void update(float dt) {
            if (mGrabbed) {
                mVX = mVX * 0.75f + (((mGrabX - mX) / dt) * 0.25f);
                mX = mGrabX;

                mVY = mVY * 0.75f + (((mGrabY - mY) / dt) * 0.25f);
                mY = mGrabY;
            } else {
                mX += mVX * dt;
                mY += mVY * dt;
                mAngle += mVA * dt;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // ACTION_DOWN falls through into ACTION_MOVE so the grab target is set on the first
            // touch. The offsets keep the head from jumping its centre to the finger.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mGrabbed = true;
                    mGrabOffsetX = e.getRawX() - mX;
                    mGrabOffsetY = e.getRawY() - mY;
                    mVA = 0;
                case MotionEvent.ACTION_MOVE:
                    mGrabX = e.getRawX() - mGrabOffsetX;
                    mGrabY = e.getRawY() - mGrabOffsetY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mGrabbed = false;
                    // Spin on release follows fling speed: 600 px/s gives 198, so mVA is between
                    // 99 and 198 deg/s with a random sign; the speed term is capped at 1080.
                    final float velocity = randsign() * clamp(mag(mVX, mVY) * 0.33f, 0, 1080);
                    mVA = randfrange(velocity * 0.5f, velocity);
                    break;
            }
            // Consumes every event so the gesture stays with this head.
            return true;
        }
    }

    public Board(final Context context, AttributeSet attrs, int type) {
        super(context, attrs);

        // The board itself draws nothing; only its children do.
        setWillNotDraw(true);

        // Type 1 uses the large image set with scales 0.6 to 1.0; any other type uses the
        // thumbnail set at a fixed scale of 1.0.
        if (type == 1) {
            MIN_SCALE = 0.6f;
            NUM_HEADS = 30;
            HEADS = new int[]{
                    R.drawable.topic_27,
                    R.drawable.topic_28,
                    R.drawable.topic_29,
                    R.drawable.topic_30,
                    R.drawable.topic_31,
                    R.drawable.topic_32,
                    R.drawable.topic_33,
                    R.drawable.topic_34,
                    R.drawable.topic_35,
                    R.drawable.topic_36,
                    R.drawable.topic_37,
                    R.drawable.topic_all,
            };
            HEADS_TEAM = new int[]{
                    R.drawable.team_1,
                    R.drawable.team_2,
                    R.drawable.team_3,
                    R.drawable.team_4,
            };
        } else {
            MIN_SCALE = 1.0f;
            NUM_HEADS = 15;
            HEADS = new int[]{
                    R.drawable.topic_27_thumb_anim,
                    R.drawable.topic_28_thumb_anim,
                    R.drawable.topic_29_thumb_anim,
                    R.drawable.topic_30_thumb_anim,
                    R.drawable.topic_31_thumb_anim,
                    R.drawable.topic_32_thumb_anim,
                    R.drawable.topic_33_thumb_anim,
                    R.drawable.topic_34_thumb_anim,
                    R.drawable.topic_35_thumb_anim,
                    R.drawable.topic_36_thumb_anim,
                    R.drawable.topic_37_thumb_anim,
            };
            HEADS_TEAM = new int[]{
                    R.drawable.ic_launcher,
            };
        }
    }

    /**
     * Reached only from the runnable posted by startAnimation; rebuilds all heads and replaces the
     * animator.
     */
    private void reset() {
        removeAllViews();
        for (int i = 0; i < NUM_HEADS; i++) {
            final Head head = new Head(getContext(), null);
            // Depth is (i / N) squared, so most heads stay small and slow: with N = 15, i = 3
            // gives 0.2, then 0.04. Children are added by rising depth, so larger heads are drawn
            // on top.
            head.mDepth = (float) i / NUM_HEADS;
            head.mDepth *= head.mDepth;
            head.reset();
            // Overrides the off-edge spawn so the board starts out filled.
            head.mX = randfrange(0, boardWidth);
            head.mY = randfrange(0, boardHeight);
            addView(head);
        }
        if (mAnim != null)
            mAnim.cancel();
        mAnim = new TimeAnimator();
        mAnim.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                for (int i = 0; i < getChildCount(); i++) {
                    final View view = getChildAt(i);
                    if (view instanceof Head) {
                        final Head head = (Head) view;
                        // deltaTime arrives in milliseconds.
                        head.update(deltaTime / 1000f);

                        ViewHelper.setRotation(head, head.mAngle);
                        // mX and mY mark the pivot point, so the view origin is shifted back by
                        // the pivot.
                        ViewHelper.setX(head, head.mX - ViewHelper.getPivotX(head));
                        ViewHelper.setY(head, head.mY - ViewHelper.getPivotY(head));

                        // The rectangle uses the unscaled bitmap size at the view's position.
                        RectF r = new RectF();
                        r.top = 0;
                        r.bottom = head.bitmapHeight;
                        r.left = 0;
                        r.right = head.bitmapWidth;
                        r.offset(ViewHelper.getX(head), ViewHelper.getY(head));

                        if (head.mRect == null)
                            head.mRect = new Rect();
                        r.round(head.mRect);

                        if (head.mX < -MAX_RADIUS
                                || head.mX > (boardWidth + MAX_RADIUS)
                                || head.mY < -MAX_RADIUS
                                || head.mY > (boardHeight + MAX_RADIUS)) {
                            head.reset();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boardWidth = w;
        boardHeight = h;
    }

    /**
     * Stopping first avoids running a started animator twice. With no animator yet, the build is
     * posted to a later pass, and the recursive call then finds mAnim set and starts it.
     */
    public void startAnimation() {
        stopAnimation();
        if (mAnim == null)
            post(new Runnable() {
                @Override
                public void run() {
                    reset();
                    startAnimation();
                }
            });
        else
            mAnim.start();
    }

    public void stopAnimation() {
        if (mAnim != null)
            mAnim.cancel();
    }

    private TimeAnimator mAnim;

    /**
     * Stops the frame callbacks once the board leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }
}
