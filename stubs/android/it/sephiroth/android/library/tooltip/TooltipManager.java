// Replacement for the tooltip library's TooltipManager: shows a text (HTML, as the library reads it) in a popup beside its anchor view; a touch on it closes it.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TooltipManager {
    public enum Gravity { RIGHT }

    public enum ClosePolicy { TouchInside }

    public interface onTooltipClosingCallback {
        void onClosing(int id, boolean fromUser);
    }

    private static final Map<Activity, TooltipManager> INSTANCES = new WeakHashMap<>();

    private final Activity activity;
    /** Tooltips waiting for their delay or showing, by id. */
    private final Map<Integer, Builder> active = new HashMap<>();

    private TooltipManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized TooltipManager getInstance(Activity activity) {
        return INSTANCES.computeIfAbsent(activity, TooltipManager::new);
    }

    public boolean active(int id) {
        return active.containsKey(id);
    }

    public Builder create(int id) {
        return new Builder(id);
    }

    public void hide(int id) {
        close(id, false);
    }

    private void close(int id, boolean fromUser) {
        Builder b = active.remove(id);
        if (b == null) {
            return;
        }
        b.anchor.removeCallbacks(b.showTask);
        if (b.popup != null) {
            b.popup.dismiss();
        }
        if (b.callback != null) {
            b.callback.onClosing(id, fromUser);
        }
    }

    public class Builder {
        private final int id;
        private final Runnable showTask = this::display;
        private View anchor;
        private CharSequence text;
        private int actionBarSize;
        private long closeAfter;
        private long delay;
        private int styleId;
        private boolean fitToScreen;
        private onTooltipClosingCallback callback;
        private PopupWindow popup;

        Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            return this;
        }

        public Builder actionBarSize(int size) {
            this.actionBarSize = size;
            return this;
        }

        /** A timeout above 0 also closes the tooltip after that many milliseconds. */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closeAfter = timeout;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder showDelay(long millis) {
            this.delay = millis;
            return this;
        }

        /**
         * The flag is ignored and no arrow is ever drawn. In the tooltip library,
         * toggleArrow(true) draws an arrow that points from the tooltip to its anchor.
         */
        public Builder toggleArrow(boolean show) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder fitToScreen(boolean fit) {
            this.fitToScreen = fit;
            return this;
        }

        public Builder withCallback(onTooltipClosingCallback callback) {
            this.callback = callback;
            return this;
        }

        public boolean show() {
            if (anchor == null || active.containsKey(id)) {
                return false;
            }
            active.put(id, this);
            anchor.postDelayed(showTask, delay);
            return true;
        }

        private void display() {
            if (active.get(id) != this) {
                return;
            }
            if (anchor.getWindowToken() == null) {
                active.remove(id); // anchor gone: a later show may try again
                return;
            }
            TextView view = new TextView(activity, null, 0, styleId);
            if (view.getBackground() == null) {
                view.setBackgroundColor(0xee333333);
                view.setTextColor(Color.WHITE);
                view.setPadding(24, 16, 24, 16);
            }
            view.setText(Html.fromHtml(text.toString())); // like the library: the text is HTML
            view.setOnClickListener(v -> close(id, true));
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] at = new int[2];
            anchor.getLocationInWindow(at);
            int x = at[0] + anchor.getWidth();
            int y = at[1] + (anchor.getHeight() - view.getMeasuredHeight()) / 2;
            if (fitToScreen) {
                View root = anchor.getRootView();
                x = Math.max(0, Math.min(x, root.getWidth() - view.getMeasuredWidth()));
                y = Math.max(actionBarSize, Math.min(y, root.getHeight() - view.getMeasuredHeight()));
            }
            popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
            if (closeAfter > 0) {
                anchor.postDelayed(() -> {
                    if (active.get(id) == this) {
                        close(id, false);
                    }
                }, closeAfter);
            }
        }
    }
}
