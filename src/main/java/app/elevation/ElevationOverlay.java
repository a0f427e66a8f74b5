/*
 * Tints surface colors to show elevation. An elevation is turned into an overlay fraction that
 * grows with the log of the elevation in density-independent units. That fraction of the base
 * color is blended over the opaque input, a faint fixed-alpha overlay color goes on top, and the
 * input's alpha is put back. The theme-reading constructor resolves all inputs once.
 * compositeOverlayIfEnabled tints only colors that match the theme surface.
 */
package app.elevation;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import app.res.AttributeIds;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ElevationOverlay {
  /*
   * Alpha (about 2%) applied to the overlay color when it is composited.
   */
  private static final int alphaOffset = (int)Math.round(5.1000000000000005);

  private final int baseColor;
  private final float displayDensity;
  private final boolean enabled;
  private final int overlayColor;
  private final int themeSurfaceColor;

  /**
   * Resolves the flag and colors from theme attributes, falling back to false and 0 when unset,
   * and takes the screen density from the display metrics.
   */
  public ElevationOverlay(final Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, AttributeIds.elevationOverlayEnabled, false),
        MaterialColors.getColor(context, AttributeIds.elevationOverlayBaseColor, 0),
        MaterialColors.getColor(context, AttributeIds.elevationOverlayColor, 0),
        MaterialColors.getColor(context, AttributeIds.surfaceColor, 0),
        context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlay(final boolean enabled, final int baseColor, final int overlayColor, final int themeSurfaceColor, final float displayDensity) {
    this.enabled = enabled;
    this.baseColor = baseColor;
    this.overlayColor = overlayColor;
    this.themeSurfaceColor = themeSurfaceColor;
    this.displayDensity = displayDensity;
  }

  /**
   * Input alpha is forced to 255 so a translucent surface still matches; a themeSurfaceColor with
   * its own alpha below 255 can never match.
   */
  private boolean isThemeSurfaceColor(final int color) {
    return ColorUtils.setAlphaComponent(color, 255) == themeSurfaceColor;
  }

  /**
   * Elevation is divided by density before the log, e.g. elevation 8 at density 2 gives log1p(4) ≈
   * 1.609, times 4.5 plus 2 is about 9.24, so 0.0924; the result is capped at 1.
   */
  public float calculateOverlayAlpha(final float elevation) {
    if (displayDensity <= 0 || elevation <= 0) return 0;

    return Math.min(((float) Math.log1p(elevation / displayDensity) * 4.5f + 2) / 100, 1);
  }

  public int compositeOverlay(final int color, final float elevation) {
    final float overlayAlpha = calculateOverlayAlpha(elevation);

    final int originalAlpha = Color.alpha(color);
    final int opaqueColor = ColorUtils.setAlphaComponent(color, 255);
    // Blending is done on the opaque color so the input's own alpha does not weaken the tint.
    final int elevated = MaterialColors.layer(opaqueColor, baseColor, overlayAlpha);

    int result = elevated;
    // With zero elevation or a transparent overlay color the second tint is skipped, so only the
    // base-color blend applies.
    if (overlayAlpha > 0 && overlayColor != Color.TRANSPARENT) {
      final int alphaAdjusted = ColorUtils.setAlphaComponent(overlayColor, alphaOffset);
      result = MaterialColors.layer(elevated, alphaAdjusted);
    }

    // Restores the caller's alpha, since both blends work on an opaque color.
    return ColorUtils.setAlphaComponent(result, originalAlpha);
  }

  public int compositeOverlayIfEnabled(final int color, final float elevation) {
    return enabled && isThemeSurfaceColor(color) ? compositeOverlay(color, elevation) : color;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
