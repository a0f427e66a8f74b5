package app.res;

import com.apple.movetoios.R;

/**
 * Styleable arrays and indexes into them, for reading line heights from text appearances and from
 * a text view's own attributes.
 */
public abstract class ResourceIds {
    public static int[] lineHeightStyleable = R.styleable.MaterialTextAppearance;
    public static int lineHeightAttr = R.styleable.MaterialTextAppearance_android_lineHeight;
    public static int lineHeightSpAttr = R.styleable.MaterialTextAppearance_lineHeight;
    public static int[] textAppearanceStyleable = R.styleable.MaterialTextView;
    public static int lineHeightAttrMain = R.styleable.MaterialTextView_android_lineHeight;
    public static int lineHeightAttrCompat = R.styleable.MaterialTextView_lineHeight;
    public static int textAppearanceAttr = R.styleable.MaterialTextView_android_textAppearance;
}
