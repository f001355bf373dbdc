// Stand-in for MaterialShowcaseView of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves. A showcase is an
// overlay added to the activity's decor view: a mask with a hole around the target view and the
// configured text beside it. A touch dismisses it (when dismissOnTouch) and tells the listener.
// A showcase with an id shows once; PrefsManager.resetAll(context) forgets the ids.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final TextView textView;
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private View target;
    private int maskColor = 0xDD000000;
    private boolean rectangle;
    private int shapePadding;
    private int delayMs;
    private boolean dismissOnTouch;
    private IShowcaseListener listener;
    private String id;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setOnClickListener(v -> {
            if (dismissOnTouch) {
                dismiss();
            }
        });
    }

    /** Removes the showcase and tells the listener. */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // The overlay goes at once, with no fade-out, unlike the library's showcase, which fades
        // out before it is removed and the listener is told.
        parent.removeView(this);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    private void show(Activity activity) {
        if (id != null && PrefsManager.hasShown(activity, id)) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> {
            if (activity.isFinishing() || getParent() != null) {
                return;
            }
            decor.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (id != null) {
                PrefsManager.setShown(activity, id);
            }
            if (listener != null) {
                listener.onShowcaseDisplayed(this);
            }
        }, delayMs);
    }

    // The text goes below a target in the upper half and above one in the lower half.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        if (target == null) {
            targetRect.setEmpty();
            textView.setTranslationY((height - textView.getHeight()) / 2f);
            return;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(other);
        targetRect.set(other[0] - own[0], other[1] - own[1],
                other[0] - own[0] + target.getWidth(), other[1] - own[1] + target.getHeight());
        targetRect.inset(-shapePadding, -shapePadding);
        if (targetRect.centerY() < height / 2) {
            textView.setTranslationY(targetRect.bottom);
        } else {
            textView.setTranslationY(Math.max(0, targetRect.top - textView.getHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColor);
        if (!targetRect.isEmpty()) {
            if (rectangle) {
                canvas.drawRect(targetRect, holePaint);
            } else {
                float radius = Math.max(targetRect.width(), targetRect.height()) / 2f;
                canvas.drawCircle(targetRect.exactCenterX(), targetRect.exactCenterY(), radius, holePaint);
            }
        }
        canvas.restoreToCount(saved);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** Applies the text, its padding and the mask colour. */
        public Builder setConfig(ShowcaseConfig config) {
            if (config.contentText != null) {
                view.textView.setText(config.contentText);
            }
            int padding = dp(config.textPaddingDp);
            view.textView.setPadding(padding, padding, padding, padding);
            if (config.maskColorRes != 0) {
                view.maskColor = (activity.getColor(config.maskColorRes) & 0x00FFFFFF) | 0xDD000000;
            }
            return this;
        }

        /** A rectangle around the target instead of a circle. */
        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        /** Room between the target and the edge of the hole, in dp. */
        public Builder setShapePadding(int paddingDp) {
            view.shapePadding = dp(paddingDp);
            return this;
        }

        /** Delay before the showcase appears, in ms. */
        public Builder setDelay(int delayMs) {
            view.delayMs = delayMs;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        /** Shows the showcase only once for this id. */
        public Builder singleUse(String showcaseId) {
            view.id = showcaseId;
            return this;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }

        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
