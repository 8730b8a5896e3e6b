package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import resources.KeyNames;

public class ContextThemeHelper {

    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            KeyNames.dirty_fix_yes
    };

    private static final int[] overlayAttrs = new int[]{
            KeyNames.android_theme
    };

    /**
     * android:theme wins; the second attribute is only used when it is absent. 0 means neither is
     * set.
     */
    private static int getThemeResId(Context context, AttributeSet set) {

        int themeId = 0;
        int dirtyFix;

        final TypedArray a = context.obtainStyledAttributes(set, themeAttrs);
        themeId = a.getResourceId(0, 0); // android.R.attr.theme
        dirtyFix = a.getResourceId(1, 0); // KeyNames.dirty_fix_yes

        a.recycle();

        return themeId != 0 ? themeId : dirtyFix;
    }

    private static int getStyleAttrResId(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(set, overlayAttrs, defStyleAttr, defStyleRes);
        int shadyId = a.getResourceId(0, 0);
        a.recycle();
        return shadyId;
    }

    public static Context createThemedContext(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        final int styleResId = getStyleAttrResId(context, set, defStyleAttr, defStyleRes);
        // Skips wrapping when the context already carries this exact theme, so repeated inflation
        // doesn't stack identical wrappers.
        final boolean themeShady = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == styleResId;

        if (styleResId != 0 && !themeShady) {
            final ContextThemeWrapper shadyContext = new ContextThemeWrapper(context, styleResId);
            final int dirtyFix = getThemeResId(context, set);
            if (dirtyFix != 0)
                shadyContext.getTheme().applyStyle(dirtyFix, true);
            return shadyContext;
        } else {
            return context;
        }
    }
}
