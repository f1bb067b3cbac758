package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Preset layout configurations.
 */
public class LayoutPreset extends Dynamic
{
    //
    // FIELDS
    //

    private double __previewSize = 0;

    //
    // PROPERTIES
    //

    private int _cellMargin;

    /**
     * No range check, so any int given to setCellMargin is returned as is.
     */
    public int getCellMargin()
    {
        return _cellMargin;
    }

    /**
     * The layout preview's alignment (relative
     * to the remote video).
     */
    private LayoutAlignment _previewAlignment;

    public LayoutAlignment getPreviewAlignment()
    {
        return _previewAlignment;
    }

    /**
     * The layout preview's mode.
     */
    private LayoutMode _previewMode;

    public LayoutMode getPreviewMode()
    {
        return _previewMode;
    }

    /**
     * The layout preview's padding.
     */
    private int _previewPadding;

    public int getPreviewPadding()
    {
        return _previewPadding;
    }

    /**
     * The layout preview's size.
     */
    public double getPreviewSize()
    {
        // Always within 0 to 1 because setPreviewSize clamps. It is 0 until a setter runs.
        return this.__previewSize;
    }

    //
    // METHODS
    //

    /**
     * Copies a layout preset.
     * @param preset The layout preset.
     */
    public void copyTo(LayoutPreset preset)
    {
        // Overwrites all five settings on the target. The size passes through setPreviewSize
        // again, which leaves an already clamped value unchanged.
        preset.setPreviewMode(getPreviewMode());
        preset.setPreviewPadding(getPreviewPadding());
        preset.setPreviewAlignment(getPreviewAlignment());
        preset.setPreviewSize(getPreviewSize());
        preset.setCellMargin(getCellMargin());
    }

    //
    // PUBLIC PRESETS
    //

    /**
     * Get a preset that mimics Facetime grid layout.
     */
    public static LayoutPreset getFacetime()
    {
        LayoutPreset preset = new LayoutPreset();
        preset.setCellMargin(0);
        preset.setPreviewAlignment(LayoutAlignment.BottomRight);
        preset.setPreviewMode(LayoutMode.Float);
        preset.setPreviewPadding(10);
        // 1d/4d is 0.25, a quarter of the view for the local preview.
        preset.setPreviewSize(1d/4d);
        return preset;
    }

    /**
     * Get a preset that mimics Google Hangouts grid layout.
     */
    public static LayoutPreset getGoogleHangouts()
    {
        // The mobile and desktop presets differ only in cell margin, 5 against 0.
        if (DefaultProviders.isMobile())
        {
            LayoutPreset preset = new LayoutPreset();
            preset.setCellMargin(5);
            preset.setPreviewAlignment(LayoutAlignment.Top);
            preset.setPreviewMode(LayoutMode.Block);
            preset.setPreviewPadding(0);
            // Two thirds of the view, about 0.667.
            preset.setPreviewSize(0.666666666666667);
            return preset;
        }
        else
        {
            LayoutPreset preset = new LayoutPreset();
            preset.setCellMargin(0);
            preset.setPreviewAlignment(LayoutAlignment.Top);
            preset.setPreviewMode(LayoutMode.Block);
            preset.setPreviewPadding(0);
            preset.setPreviewSize(0.666666666666667);
            return preset;
        }
    }

    /**
     * Get a preset that mimics Skype grid layout.
     */
    public static LayoutPreset getSkype()
    {
        if (DefaultProviders.isMobile())
        {
            // On mobile this returns a fresh preset identical to the one from getFacetime.
            return getFacetime();
        }
        else
        {
            LayoutPreset preset = new LayoutPreset();
            preset.setCellMargin(10);
            preset.setPreviewAlignment(LayoutAlignment.Bottom);
            preset.setPreviewMode(LayoutMode.Block);
            preset.setPreviewPadding(10);
            // One third of the view, about 0.333.
            preset.setPreviewSize(0.333333333333333);
            return preset;
        }
    }

    //
    // SETTERS
    //

    /**
     * The cell margin.
     * @param value The cell margin.
     */
    public void setCellMargin(int value)
    {
        this._cellMargin = value;
    }

    /**
     * The layout preview's alignment (relative
     * to the remote video).
     * @param value The layout preview's alignment (relative
     * to the remote video).
     */
    public void setPreviewAlignment(LayoutAlignment value)
    {
        this._previewAlignment = value;
    }

    /**
     * The layout preview's mode.
     * @param value The layout preview's mode.
     */
    public void setPreviewMode(LayoutMode value)
    {
        this._previewMode = value;
    }

    /**
     * The layout preview's padding.
     * @param value The layout preview's padding.
     */
    public void setPreviewPadding(int value)
    {
        this._previewPadding = value;
    }

    /**
     * The layout preview's size (portion of the
     * view that should be given to the local stream.)
     * @param value The layout preview's size.
     */
    public void setPreviewSize(double value)
    {
        // Clamps to 0 to 1, so 1.5 is stored as 1 and -0.2 as 0. NaN fails both comparisons and is
        // stored unchanged.
        if (value < 0)
        {
            value = 0;
        }
        if (value > 1)
        {
            value = 1;
        }

        this.__previewSize = value;
    }
}
