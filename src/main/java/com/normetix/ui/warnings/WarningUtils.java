package com.normetix.ui.warnings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The warning blocks the main screen shows while their preference key is set.
 */
public class WarningUtils {

    /** Told when the user acts on a warning (its key, or "RETRY"). */
    public interface OnWarningChanged {
        /**
         * The listener receives either the warning's key or "RETRY".
         */
        void onWarningRemoved(String warnKey);
    }

    /** One warning: a layout with its buttons. */
    public abstract static class WarningBlockView extends LinearLayout implements View.OnClickListener {

        protected OnWarningChanged onWarnChangedListener;

        public WarningBlockView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setOrientation(VERTICAL);
            // getLayout and bindView run from this constructor, before a subclass's own field
            // initializers. Their overrides must not rely on subclass fields.
            LayoutInflater.from(context).inflate(getLayout(), this, true);
            bindView();
        }

        /**
         * A hook run after inflation; by default it does nothing.
         */
        protected void bindView() {
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * The listener may stay null, so subclasses must check it before calling.
         */
        public void setOnWarningChangedListener(OnWarningChanged listener) {
            onWarnChangedListener = listener;
        }

        protected abstract int getLayout();

        protected abstract String getWarningKey();
    }
}
