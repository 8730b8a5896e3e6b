/*
 * Builds the context a view should inflate with. It looks up a style resource through the
 * attribute in overlayAttrs, taking defStyleAttr and defStyleRes into account, and wraps the
 * context in a ContextThemeWrapper with that style unless it already carries it. It then applies
 * any theme set in the attribute set on top.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import resources.KeyNames;

public class ContextThemeHelper {

    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            androidx.appcompat.R.attr.theme
    };

    private static final int[] overlayAttrs = new int[]{
            KeyNames.android_theme
    };

    private static int getThemeResId(Context context, AttributeSet set) {

        int themeId = 0;
        int appThemeId;

        final TypedArray a = context.obtainStyledAttributes(set, themeAttrs);
        themeId = a.getResourceId(0, 0); // android.R.attr.theme
        appThemeId = a.getResourceId(1, 0); // androidx.appcompat.R.attr.theme

        a.recycle();

        // The platform theme attribute wins, and the appcompat one is used only when the first is
        // 0; a result of 0 means neither is set.
        return themeId != 0 ? themeId : appThemeId;
    }

    private static int getStyleAttrResId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(set, overlayAttrs, defStyleAttr, defStyleRes);
        int styleResId = a.getResourceId(0, 0);
        a.recycle();
        return styleResId;
    }

    public static Context createThemedContext(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        final int styleResId = getStyleAttrResId(context, set, defStyleAttr, defStyleRes);
        // Avoids stacking a second wrapper with the same theme when the context is already one.
        final boolean alreadyThemed = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == styleResId;

        if (styleResId != 0 && !alreadyThemed) {
            final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, styleResId);
            final int themeResId = getThemeResId(context, set);
            if (themeResId != 0)
                themedContext.getTheme().applyStyle(themeResId, true);
            return themedContext;
        } else {
            return context;
        }
    }
}
