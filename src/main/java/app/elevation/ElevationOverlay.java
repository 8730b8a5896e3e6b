/*
 * Tints surface-colored backgrounds toward a configured overlay color, by an amount that grows
 * with elevation. The constructor reads the enabled flag, both colors and the display density
 * once, so later changes only reach a new instance. applyElevation is the entry point. It returns
 * the color unchanged unless the flag is set and the color, with alpha forced to 255, equals the
 * surface color. Otherwise blendOverlay mixes in the overlay color at the alpha from
 * calculateOverlayAlpha and then restores the original alpha.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import keys.KeyNames;
import prefs.BooleanPrefs;
import resources.ResourceReader;

/**
 * Computes a surface color overlay based on elevation.
 */
public class ElevationOverlay {

    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public ElevationOverlay(Context context) {
        enabled = BooleanPrefs.getBoolean(context, KeyNames.overlayEnabled, false);
        overlayColor = ResourceReader.getColor(context, KeyNames.overlayColor, 0);
        surfaceColor = ResourceReader.getColor(context, KeyNames.surfaceColor, 0);
        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int backgroundColor) {
        // Only apply to the surface color
        return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
    }

    /**
     * Approximates the elevation overlay alpha for an elevation given in pixels.
     */
    public float calculateOverlayAlpha(float elevation) {
        // A zero or negative density or elevation means no tint, and also avoids dividing by zero.
        if (density <= 0f || elevation <= 0f) {
            return 0f;
        }
        // Dividing by density turns pixels into dp. For example, 8 px at density 2 is 4 dp:
        // log1p(4)≈1.609, 4.5*1.609+2≈9.24, and 9.24/100 gives an alpha of about 0.092.
        float alpha = (4.5f * (float) Math.log1p(elevation / density) + 2f) / 100f;
        return Math.min(alpha, 1f);
    }

    /**
     * Applies elevation overlay to an existing background color.
     */
    public int blendOverlay(int backgroundColor, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        int originalAlpha = Color.alpha(backgroundColor);
        // The blend runs on an opaque copy so the background's own alpha does not weaken the tint;
        // that alpha is put back afterwards.
        int opaqueBg = ColorUtils.setAlphaComponent(backgroundColor, 255);
        int blended = ResourceReader.blendColors(opaqueBg, overlayColor, alpha);
        return ColorUtils.setAlphaComponent(blended, originalAlpha);
    }

    public int applyElevation(int backgroundColor, float elevation) {
        if (!enabled || !isSurfaceColor(backgroundColor)) {
            return backgroundColor;
        }
        return blendOverlay(backgroundColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
