/*
 * Wrapper for a single menu or grid item, backed by either com.oplus.widget.OplusItem (R and
 * later) or ColorItem (before R); only the field for the constructor used is filled. Items come
 * from Builder, which loads the platform builder class by name through reflection, forwards each
 * setter to it, and wraps the item it creates. Click listeners cross the boundary through two
 * adapter classes nested in OnItemClickListener; each implements both the app interface and one
 * platform interface and forwards menu clicks. OplusGridView and OplusMenuView read the inner item
 * back through getOplusItem or getColorItem.
 */
package com.heytap.addon.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.color.widget.ColorItem;
import com.heytap.addon.utils.VersionUtils;

import java.lang.reflect.Constructor;

public class OplusItem {
    private static final String TAG = "OplusItem";
    /**
     * Set only by the ColorItem constructor; null otherwise.
     */
    private ColorItem mColorItem;
    /**
     * Set only by the R constructor; null otherwise.
     */
    private com.oplus.widget.OplusItem mOplusItem;

    public OplusItem(ColorItem colorItem) {
        this.mColorItem = colorItem;
    }

    public OplusItem(com.oplus.widget.OplusItem oplusItem) {
        this.mOplusItem = oplusItem;
    }

    public ColorItem getColorItem() {
        return this.mColorItem;
    }

    /**
     * Reads the field that matches the running version, so the item must have been built with the
     * matching constructor.
     */
    public Drawable getIcon() {
        Drawable drawable = null;
        if (VersionUtils.greaterOrEqualsToR()) {
            drawable = mOplusItem.getIcon();
        } else {
            drawable = mColorItem.getIcon();
        }
        return drawable;
    }

    public OnItemClickListener getOnItemClickListener() {
        OnItemClickListener onItemClickListener = null;
        if(VersionUtils.greaterOrEqualsToR()) {
            // The cast succeeds only when the platform listener is an OnItemClickListenerR, which
            // is what Builder.setOnItemClickListener installs on R. A listener of any other class
            // throws ClassCastException, and a null listener is returned as null.
            onItemClickListener = (OplusItem.OnItemClickListener.OnItemClickListenerR)mOplusItem.getOnItemClickListener();
        } else {
            // Same rule before R, for the Q adapter that the Builder installs.
            onItemClickListener = (OplusItem.OnItemClickListener.OnItemClickListenerQ)mColorItem.getOnItemClickListener();
        }
        return onItemClickListener;
    }

    public com.oplus.widget.OplusItem getOplusItem() {
        return this.mOplusItem;
    }

    public String getText() {
        String result = null;
        if(VersionUtils.greaterOrEqualsToR()) {
            result = mOplusItem.getText();
        } else {
            result = mColorItem.getText();
        }
        return result;
    }

    public void setIcon(Drawable icon) {
        if(VersionUtils.greaterOrEqualsToR()) {
            mOplusItem.setIcon(icon);
        } else {
            mColorItem.setIcon(icon);
        }
    }

    /**
     * App-facing click callback; the two nested classes adapt it to each platform's listener
     * interface.
     */
    public interface OnItemClickListener {
        class OnItemClickListenerR implements com.oplus.widget.OplusItem.OnItemClickListener, OnItemClickListener {
            /**
             * The wrapped app listener may be null, in which case clicks are ignored.
             */
            private OnItemClickListener mOnItemClickListener;

            public OnItemClickListenerR(OnItemClickListener onItemClickListener) {
                this.mOnItemClickListener = onItemClickListener;
            }

            /**
             * Called by the R platform with the index of the clicked item, which is passed through
             * unchanged.
             */
            @Override
            public void OnMenuItemClick(int i) {
                if (mOnItemClickListener == null) {
                    return;
                }
                this.mOnItemClickListener.OnMenuItemClick(i);
            }
        }

        class OnItemClickListenerQ implements ColorItem.OnItemClickListener, OnItemClickListener {
            private OnItemClickListener mOnItemClickListener;

            public OnItemClickListenerQ(OnItemClickListener onItemClickListener) {
                this.mOnItemClickListener = onItemClickListener;
            }

            /**
             * Forwards the clicked index to the app listener under the shared OnMenuItemClick
             * name.
             */
            public void OnColorMenuItemClick(int i) {
                if (mOnItemClickListener == null) {
                    return;
                }
                this.mOnItemClickListener.OnMenuItemClick(i);
            }

            /**
             * Routes calls made through the app interface into the same forwarding path as the Q
             * callback.
             */
            @Override
            public void OnMenuItemClick(int i) {
                OnColorMenuItemClick(i);
            }
        }

        void OnMenuItemClick(int i);
    }

    public static class Builder {
        /**
         * Holds the platform builder as Object because its type is chosen at runtime; it stays
         * null if the reflective lookup fails.
         */
        private Object mObject;

        public Builder(Context context) {
            if(VersionUtils.greaterOrEqualsToR()) {
                try {
                    // The nested builder class is looked up by its binary name, with a dollar sign
                    // before the inner class.
                    Class<?> cls = Class.forName("com.oplus.widget.OplusItem$Builder");
                    Constructor<?> constructor = cls.getConstructor(Context.class);
                    mObject = constructor.newInstance(context);
                } catch (Exception e) {
                    // Any lookup or construction failure is only logged, leaving mObject null.
                    Log.e(TAG, "Builder: " + e.toString());
                }
            } else {
                try {
                    Class<?> cls = Class.forName("com.color.widget.ColorItem$Builder");
                    Constructor<?> constructor = cls.getConstructor(Context.class);
                    mObject = constructor.newInstance(context);
                } catch (Exception e) {
                    Log.e(TAG, "Builder: " + e.toString());
                }
            }
        }

        /**
         * The context is used only on the fallback path before R.
         */
        public OplusItem create(Context context) {
            if(mObject != null){
                if (VersionUtils.greaterOrEqualsToR()) {
                    return new OplusItem(((com.oplus.widget.OplusItem.Builder)mObject).create());
                } else {
                    return new OplusItem(((ColorItem.Builder)mObject).create());
                }
            } else {
                // Fallback when reflection failed: on R a default-constructed item, before R an
                // item from a fresh ColorItem.Builder created directly. Values passed to earlier
                // setters are not in it, since those setters did nothing while mObject was null.
                if (VersionUtils.greaterOrEqualsToR()) {
                    return new OplusItem(new com.oplus.widget.OplusItem());
                } else {
                    return new OplusItem(new ColorItem.Builder(context).create());
                }
            }
        }

        public OplusItem.Builder setBackgroud(Drawable background) {
            // Each setter does nothing when mObject is null, and every setter returns this so
            // calls can be chained.
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setBackgroud(background);
                } else {
                    ((ColorItem.Builder)mObject).setBackgroud(background);
                }
            }
            return this;
        }

        public OplusItem.Builder setIcon(Drawable icon) {
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setIcon(icon);
                } else {
                    ((ColorItem.Builder)mObject).setIcon(icon);
                }
            }
            return this;
        }

        public OplusItem.Builder setOnItemClickListener(OplusItem.OnItemClickListener mOnItemClickListener) {
            if(mObject != null) {
                // Wraps the app listener in the adapter for the running version, so
                // getOnItemClickListener can cast it back later.
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setOnItemClickListener(new OplusItem.OnItemClickListener.OnItemClickListenerR(mOnItemClickListener));
                } else {
                    ((ColorItem.Builder)mObject).setOnItemClickListener(new OplusItem.OnItemClickListener.OnItemClickListenerQ(mOnItemClickListener));
                }
            }
            return this;
        }

        public OplusItem.Builder setText(String name) {
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setText(name);
                } else {
                    ((ColorItem.Builder)mObject).setText(name);
                }
            }
            return this;
        }

        public OplusItem.Builder setBackgroud(int backgroundId) {
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setBackgroud(backgroundId);
                } else {
                    ((ColorItem.Builder)mObject).setBackgroud(backgroundId);
                }
            }
            return this;
        }

        public OplusItem.Builder setIcon(int iconID) {
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setIcon(iconID);
                } else {
                    ((ColorItem.Builder)mObject).setIcon(iconID);
                }
            }
            return this;
        }

        /**
         * Int overload: the value goes unchanged to the platform builder's setText(int).
         */
        public OplusItem.Builder setText(int iconID) {
            if(mObject != null) {
                if (VersionUtils.greaterOrEqualsToR()) {
                    ((com.oplus.widget.OplusItem.Builder)mObject).setText(iconID);
                } else {
                    ((ColorItem.Builder)mObject).setText(iconID);
                }
            }
            return this;
        }
    }

}
