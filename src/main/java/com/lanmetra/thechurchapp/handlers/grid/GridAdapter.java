/*
 * Lays out table rows in a RecyclerView grid whose column count, cell width and margins come from
 * the real screen width and the list display options, in Rows, Grid or Stacked style.
 * applyDisplayOptions stores the options and recomputes the metrics through updateLayoutMetrics.
 * It then installs the shared item decoration and a new GridLayoutManager, and either attaches
 * this adapter or asks for a rebind. createItemView builds each cell inside a container sized from
 * getCellWidth and getItemHeight, and bindItemView binds a row through the superclass before
 * applying theme colors and text placement. columnCount, cellMargin, cellWidth and the overlay
 * text sizes are shared state written by updateLayoutMetrics and read by the decoration, the
 * sizing methods and the binding code, so the metrics must be computed before views are created or
 * laid out.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.IndicatorType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Rows are of generic type T, but cell binding only handles TableRow objects or null; other
 * objects are left unbound.
 */
public class GridAdapter<T> extends TableAdapter<T> {

    /**
     * Number of grid spans; the decoration uses it as a modulus to tell first-column and
     * last-column cells apart.
     */
    protected int columnCount;
    /**
     * Real display width in pixels from the last applyDisplayOptions call, kept so the next call
     * can detect a width change.
     */
    private int screenWidth;
    /**
     * May be null; most methods then return 0, null or skip their work.
     */
    public ListDisplayOptions displayOptions;
    /**
     * cellMargin is half the leftover width per gap, or 0 when that is too small to show;
     * cellWidth is the pixel width of each grid cell.
     */
    private int cellMargin, cellWidth;
    /**
     * Recomputed only when text is overlaid; otherwise they keep their earlier values.
     */
    private float overlayTitleSize, overlaySubtitleSize;

    /**
     * The superclass gets grid_item_container as the outer item layout, and metrics are computed
     * at once; with a null RecyclerView the options stay unset.
     */
    public GridAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onClickListener, ListDisplayOptions displayOptions, GlideRequests glideRequests, List<T> rows, Header header) {
        super(context, onClickListener, glideRequests, R.layout.grid_item_container, rows, header);

        applyDisplayOptions(displayOptions, recyclerView);
    }

    /**
     * One shared decoration that draws cell borders in Rows style and adds horizontal spacing
     * between columns in every style.
     */
    RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

        // A single drawable is reused for every child, so its stroke and bounds are reset before
        // each draw.
        private LayerDrawable rowBorderDrawable = (LayerDrawable)ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.item_separator_border);

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // Reads the adapter field on every draw, so replaced options take effect on the next
            // frame.
            DisplayOptions displayOptions = GridAdapter.this.displayOptions;
            if(displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows) {
                // Only cell children get borders. Children at positions before itemIndexOffset and
                // the footer are skipped; a child's index is not its position once the list scrolls.
                for (int childIndex = 0; childIndex < parent.getChildCount(); childIndex++) {
                    View childView = parent.getChildAt(childIndex);
                    int position = parent.getChildLayoutPosition(childView);
                    int cellIndex = position - itemIndexOffset();
                    if(cellIndex < 0 || (footerViewEnabled() && position == getItemCount() - 1)) {
                        continue;
                    }
                    // First-column cells have their border bounds widened by 1dp to the left; with
                    // 3 columns, cell indexes 0, 3 and 6 get the extra pixel width.
                    final int left = childView.getLeft() - (cellIndex % columnCount == 0 ? ViewHelper.dpToPx(1.0) : 0);
                    final int top = childView.getTop();
                    final int right = childView.getRight();
                    final int bottom = childView.getBottom();
                    int rowBorderColor = ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").block);
                    // Layer 0 of the separator drawable is cast to a shape so its stroke color can
                    // follow the theme block color.
                    GradientDrawable selectionBorderShape = (GradientDrawable)rowBorderDrawable.getDrawable(0);
                    selectionBorderShape.setStroke(ViewHelper.dpToPx(1.0), rowBorderColor);
                    rowBorderDrawable.setBounds(left, top, right, bottom);
                    rowBorderDrawable.draw(canvas);
                }
            }
        }

        // Only left and right offsets are set, top and bottom stay 0. With 3 columns and
        // cellMargin 8, the first column gets left 16 and right 8, the middle column 8 and 8, and
        // the last column 8 and 0.
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            int cellPosition = position - itemIndexOffset();
            // Items before itemIndexOffset (header, top margin) and the footer take no spacing.
            if(cellPosition < 0 || (footerViewEnabled() && position == getItemCount() - 1)) {
                return;
            }

            int marginLeft = cellMargin;
            if(cellPosition % columnCount == 0) {
                marginLeft += cellMargin;
            }

            int marginRight = cellMargin;
            // With a single column, the one cell is both first and last: left 2 × cellMargin,
            // right 0.
            if(cellPosition % columnCount >= columnCount-1) {
                marginRight = 0;
            }

            outRect.left = marginLeft;
            outRect.right = marginRight;
        }
    };

    /**
     * Sets the indicator card's corner radius once per view; full-width Grid and Stacked cells get
     * square corners so they meet the screen edges.
     */
    private void setIndicatorRadius(View cellView) {
        if(displayOptions == null) return;

        View indicatorView = cellView.findViewById(R.id.row_indicator);
        if(indicatorView != null && indicatorView instanceof CardView) {
            float radius = dimensionPixels(R.dimen.list_cell_indicator_corner_radius);

            if(displayOptions.contentWidthRatio >= 1 && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)) {
                // set cell radius to zero for full screen width columns
                radius = 0;
            }

            ((CardView) indicatorView).setRadius(radius);
        }
    }

    /**
     * Indicator shadow is dropped when shadows are disabled in item options, and in Rows style for
     * POSITION and DATE indicators.
     */
    private void setIndicatorElevation(View cellView, IndicatorType indicatorType) {
        if(displayOptions == null) return;

        View indicatorView = cellView.findViewById(R.id.row_indicator);
        if(indicatorView != null && indicatorView instanceof CardView) {
            float elevation = dimensionPixels(R.dimen.list_cell_indicator_elevation);

            if (!displayOptions.itemOptions.indicatorShadowEnabled) {
                elevation = 0.0f;
            } else if (displayOptions.style == DisplayOptions.Style.Rows &&
                    (indicatorType == IndicatorType.POSITION || indicatorType == IndicatorType.DATE)) {
                elevation = 0.0f;
            }

            ((CardView) indicatorView).setCardElevation(elevation);
        }
    }

    /**
     * Changes width and height in place on the child's existing layout params; a missing child id
     * is ignored.
     */
    protected void setChildSize(View cellView, int viewId, int width, int height) {
        View childView = cellView.findViewById(viewId);
        if(childView != null) {
            ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
        }
    }

    /**
     * Applies theme text colors, and in Grid and Stacked styles chooses between text below the
     * cell and text overlaid on the image.
     */
    private void bindRowContent(View cellView, TableRow row) {
        if(row == null) return;
        if(displayOptions == null) return;

        ColorPalette theme = displayOptions.getPalette("theme");

        // text colors
        ViewHelper.setChildTextColorHex(cellView, R.id.row_name, theme.primaryAccent);
        ViewHelper.setChildTextColorHex(cellView, R.id.row_alt, theme.secondaryAccent);

        // Date and position text uses blockAccent in Rows style but secondaryAccent in Grid and
        // Stacked styles.
        String dateTextColor = theme.blockAccent;
        if(displayOptions.style == DisplayOptions.Style.Grid|| displayOptions.style == DisplayOptions.Style.Stacked) {
            dateTextColor = theme.secondaryAccent;
        }
        ViewHelper.setChildTextColorHex(cellView, R.id.row_dayOfMonth, dateTextColor);
        ViewHelper.setChildTextColorHex(cellView, R.id.row_month, dateTextColor);
        ViewHelper.setChildTextColorHex(cellView, R.id.row_position, dateTextColor);

        // modify text views for grid/stacked styles
        if(displayOptions.style == DisplayOptions.Style.Grid|| displayOptions.style == DisplayOptions.Style.Stacked) {

            int[] textViewIds = { R.id.row_name, R.id.row_alt };
            for(int id : textViewIds) {
                View textView = cellView.findViewById(id);
                // Both text views are cast to margin layout params, so the cell layout must give
                // them margin-capable parents.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
                // Full-width Stacked cells use the stacked margin; every other Grid or Stacked
                // case uses the grid margin.
                int margin = displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1 ?
                        dimensionPixels(R.dimen.list_stacked_cell_text_below_margin) :
                        dimensionPixels(R.dimen.list_grid_cell_text_below_margin);
                MarginLayoutParamsCompat.setMarginStart(lp, margin);
                MarginLayoutParamsCompat.setMarginEnd(lp, margin);
                textView.setLayoutParams(lp);
            }

            boolean overlay = this.displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
            boolean below = this.displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;

            // text below cells
            ViewHelper.setVisible(cellView.findViewById(R.id.row_name), below);
            ViewHelper.setVisible(cellView.findViewById(R.id.row_alt), below);

            // text overlaid on cells
            String titleOverlay = overlay ? row.getName() : null;
            ViewHelper.setTextOrHideById(cellView, R.id.grid_indicator_name, titleOverlay, true);
            String subtitleOverlay = overlay ? row.getAlternative() : null;
            ViewHelper.setTextOrHideById(cellView, R.id.grid_indicator_alt, subtitleOverlay, true);

            if(overlay) {
                ViewHelper.setChildTextSize(cellView, R.id.grid_indicator_name, overlayTitleSize);
                ViewHelper.setChildTextSize(cellView, R.id.grid_indicator_alt, overlaySubtitleSize);
            }

            // The tint layer behind overlay text is shown only when at least one overlay string is
            // non-empty.
            boolean showTint = StringUtils.isNotEmpty(titleOverlay) || StringUtils.isNotEmpty(subtitleOverlay);
            ViewHelper.setVisible(cellView.findViewById(R.id.indicator_tint), showTint);
        }
    }

    /**
     * Colors the selection indicator background with the primary accent color, as a ripple on
     * Lollipop and later, or as a tint list otherwise.
     */
    private void tintSelectionIndicator(View cellView) {
        View selectionIndicator = cellView.findViewById(R.id.selection_indicator);
        Drawable tintable = selectionIndicator != null ? selectionIndicator.getBackground() : null;
        if(tintable != null) {
            int tintColor = this.getPrimaryAccentColor();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tintable instanceof RippleDrawable) {
                // Only the alpha of the resource color is kept and scaled to 0–1; an alpha of 128
                // gives about 0.50, applied to the accent color.
                int alpha = Color.alpha(ContextCompat.getColor(getContext(), R.color.selection_background_tintable_color));
                float alphaFloat = ((float) alpha) / 255.0f;
                int tintColorAlpha = ColorUtil.withAlpha(tintColor, alphaFloat);
                int[][] states = new int[][]{
                    new int[]{ android.R.attr.state_enabled}
                };
                int[] colors = new int[]{
                    tintColorAlpha
                };
                ((RippleDrawable)tintable).setColor(new ColorStateList(states, colors));
            } else {
                // Pressed-but-unselected and selected states both take the accent color; other
                // states keep the untinted background.
                int[][] states = new int[][]{
                        new int[]{ -android.R.attr.state_selected, android.R.attr.state_pressed},
                        new int[]{ android.R.attr.state_selected}
                };
                int[] colors = new int[]{
                        tintColor,
                        tintColor
                };
                ViewCompat.setBackgroundTintList(selectionIndicator, new ColorStateList(states, colors));
            }
        }
    }

    /**
     * Null when no options are set, so the hex getters below return null instead of failing.
     */
    private ColorPalette getThemePalette() {
        return displayOptions != null ? displayOptions.getPalette("theme") : null;
    }

    /**
     * Returns 0 when there are no options; otherwise the parsed theme block color.
     */
    @Override
    protected int blockColor() {
        return displayOptions != null ? ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").block) : 0;
    }

    @Override
    protected int accentColor() {
        return displayOptions != null ? ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").blockAccent) : 0;
    }

    @Override
    public String blockColorHex() {
        return getThemePalette() != null ? getThemePalette().block : null;
    }

    @Override
    public String blockAccentColorHex() {
        return getThemePalette() != null ? getThemePalette().blockAccent : null;
    }

    /**
     * In Rows style width is height × aspect ratio, capped at half the cell width. Example: height
     * 200, ratio 1.78 gives 356; with cellWidth 600 that is 0.59 of it, so it is capped to 300.
     */
    @Override
    protected int thumbnailWidth() {
        if(displayOptions == null) return 0;

        int thumbnailWidth = 0;
        if(displayOptions.style == DisplayOptions.Style.Rows) {
            thumbnailWidth = (int)(thumbnailHeight() * displayOptions.itemOptions.indicatorAspectRatio);
            if(((float)thumbnailWidth / (float) getCellWidth()) > 0.5f) {
                // cap width to 50% for rows style
                thumbnailWidth = (int)(0.5f * (float)getCellWidth());
            }
        } else {
            thumbnailWidth = getCellWidth();
        }

        return thumbnailWidth;
    }

    /**
     * Grid and Stacked height is cellWidth ÷ aspect ratio, e.g. 540 ÷ 1.78 = 303; in Rows it is
     * the item height less two content margins, so the thumbnail fits inside the row.
     */
    @Override
    protected int thumbnailHeight() {
        if(displayOptions == null) return 0;

        int thumbnailHeight = 0;
        switch(displayOptions.style) {
            case Grid:
            case Stacked:
                thumbnailHeight = (int)((float)getCellWidth() / displayOptions.itemOptions.indicatorAspectRatio);
                break;
            default:
                thumbnailHeight = getItemHeight() - dimensionPixels(R.dimen.list_rows_cell_content_margin) * 2;
                break;
        }

        return thumbnailHeight;
    }

    @Override
    protected int loaderContainerId() {
        return R.id.row_indicator;
    }

    /**
     * NONE is allowed only in Rows style (or with no options); DATE and POSITION are allowed
     * everywhere except Stacked; every other type stays enabled.
     */
    @Override
    protected boolean isIndicatorEnabled(IndicatorType type) {
        boolean result = true;
        switch(type) {
            case NONE:
                result = displayOptions == null || displayOptions.style == DisplayOptions.Style.Rows;
                break;
            case DATE:
            case POSITION:
                result = displayOptions == null || displayOptions.style != DisplayOptions.Style.Stacked;
                break;
        }

        return result;
    }

    /**
     * Grid and Stacked styles always treat indicators as image-styled, whatever the superclass
     * decides.
     */
    @Override
    protected boolean isImageStyle(IndicatorType type) {
        boolean shouldDecorateImageIndicator = super.isImageStyle(type);
        boolean styleShouldDecorateImageIndicator = displayOptions != null && (displayOptions.style == DisplayOptions.Style.Grid|| displayOptions.style == DisplayOptions.Style.Stacked);
        return shouldDecorateImageIndicator || styleShouldDecorateImageIndicator;
    }

    protected int getPrimaryAccentColor() {
        if(displayOptions == null) return 0;
        return ColorUtil.parseColorOrDefault(displayOptions.getPalette("theme").primaryAccent);
    }

    protected int getCellLayoutResource() {
        return displayOptions != null && displayOptions.style == DisplayOptions.Style.Rows ? R.layout.list_rows_cell : R.layout.grid_item;
    }

    /**
     * Grid and Stacked height is the optional text-below offset plus the thumbnail height plus 2 ×
     * cellMargin. Rows uses the row height dimen, swapped for the wide-indicator dimen when it is
     * under 130dp and the aspect ratio exceeds 1. Example: 240px at density 2 is 120dp, so a 1.78
     * ratio takes the wide height.
     */
    protected int getItemHeight() {
        if(displayOptions == null) return 0;

        int height = 0;

        switch(displayOptions.style) {
            case Grid:
            case Stacked:
                int textBelowOffset = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? dimensionPixels(R.dimen.list_cell_text_below_vertical_offset) : 0;
                height = textBelowOffset + thumbnailHeight() + cellMargin*2;
                break;
            default:
                float scale = getContext().getResources().getDisplayMetrics().density;
                height = dimensionPixels(R.dimen.list_rows_cell_height);
                float dp = height / scale;
                if(dp < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1) {
                    height = dimensionPixels(R.dimen.list_rows_cell_height_for_wide_indicator);
                }
                break;
        }

        return height;
    }

    /**
     * Shown only with margins, with a height of 2 × cellMargin to match the doubled outer margin
     * the decoration gives the first column.
     */
    @Override
    protected boolean topMarginViewEnabled() {
        return cellMargin > 0;
    }

    @Override
    protected View createTopMarginView(ViewGroup parent) {
        View topMarginView = super.createTopMarginView(parent);
        topMarginView.setMinimumHeight(cellMargin * 2);
        return topMarginView;
    }

    protected int getCellWidth() {
        return cellWidth;
    }

    /**
     * Inflated without a parent; indicator, thumbnail and shadow are all sized to the thumbnail
     * metrics computed from the current options.
     */
    protected View createCellView() {
        View cellView = ViewHelper.inflate(getCellLayoutResource(), null, getContext());
        int height = thumbnailHeight();
        int width = thumbnailWidth();
        setChildSize(cellView, R.id.row_indicator, width, height);
        setChildSize(cellView, R.id.row_thumbnail, width, height);
        setChildSize(cellView, R.id.row_thumbnail_shadow, width, height);
        return cellView;
    }

    /**
     * Needs non-null displayOptions. Example: screenWidth 1080, ratio 0.8 gives width 864; with 2
     * columns each cell is 432, the leftover 216 split over 3 gaps gives 72, halved to 36, which
     * is kept at density 2.625 because it exceeds 3 × 2.625.
     */
    protected void updateLayoutMetrics() {
        int width = (int)((float)screenWidth * displayOptions.contentWidthRatio);
        float maxItemWidth = displayOptions.itemOptions.maxWidth;
        // Rounding up means cells are never wider than maxWidth, so maxWidth acts as a ceiling.
        // Example: 864 / 525 = 1.65, which becomes 2 columns.
        columnCount = (int)Math.ceil((double) width / ViewHelper.dpToPx(maxItemWidth));
        float cellWidthFloat = (width / (float)columnCount);
        cellMargin = (int)(screenWidth - (cellWidthFloat * columnCount)) / (columnCount + 1);
        cellMargin /= 2;
        // The threshold is one dp per gap, so a content ratio of 1 (leftover 0) always drops
        // margins.
        if(cellMargin < (columnCount + 1) * getContext().getResources().getDisplayMetrics().density) {
            // drop margins when it appears like a user is at full screen width
            cellMargin = 0;
        }
        // Without margins the width is rounded up so cells cover the full row, e.g. 1080 ÷ 7 =
        // 154.3 becomes 155.
        cellWidth = (int) (cellMargin > 0 ? cellWidthFloat : Math.ceil(cellWidthFloat));

        // Overwrites the shared options object's aspect ratio with 1.78 on tablet-sized displays,
        // or 1 otherwise, before any thumbnail sizes are read.
        if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio) {
            DisplayMetrics displayMetrics = DeviceUtils.getRealDisplayMetrics();
            displayOptions.itemOptions.indicatorAspectRatio = DeviceUtils.isTabletSize(this.screenWidth, displayMetrics.heightPixels) ? 1.78f : 1;
        }

        // Runs last because overlay text sizes depend on the final cellWidth.
        updateOverlayTextSizes();
    }

    /**
     * Chooses overlay text dimens by the cell width in dp: 650 and up is large, 450 and up is
     * medium. Example: 432px at density 2.625 is about 165dp, so the default sizes apply.
     */
    private void updateOverlayTextSizes() {
        if(displayOptions.itemOptions.textPosition != ItemDisplayOptions.TextPosition.Overlay) return;

        float scale = getContext().getResources().getDisplayMetrics().density;
        float dpWidth =  (cellWidth / scale);

        int titleSizeId;
        int subtitleSizeId;

        if (dpWidth >= 650) {
            titleSizeId = R.dimen.list_cell_text_overlay_title_size_large;
            subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_large;
        } else if (dpWidth >= 450) {
            titleSizeId = R.dimen.list_cell_text_overlay_title_size_medium;
            subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
        } else {
            titleSizeId = R.dimen.list_cell_text_overlay_title_size;
            subtitleSizeId = R.dimen.list_cell_text_overlay_subtitle_size;
        }

        overlayTitleSize = ViewHelper.dimenToDp(getContext(), titleSizeId);
        overlaySubtitleSize = ViewHelper.dimenToDp(getContext(), subtitleSizeId);
    }

    /**
     * Elevation is applied after the superclass binds, because it depends on which indicator type
     * was chosen.
     */
    @Override
    protected IndicatorType bindIndicator(int position, View cellView, TableRow row) {
        IndicatorType indicatorType = super.bindIndicator(position, cellView, row);
        setIndicatorElevation(cellView, indicatorType);
        return indicatorType;
    }

    /**
     * Steps run in order: store the options, measure the screen, recompute metrics, reset
     * decorations, install a layout manager, then attach or rebind.
     */
    public void applyDisplayOptions(ListDisplayOptions displayOptions, RecyclerView recyclerView) {
        if(recyclerView == null) return;

        ListDisplayOptions previousDisplayOptions = this.displayOptions;
        this.displayOptions = displayOptions;

        // screenWidth starts at 0, so the first call with a real width always counts as a change
        // and attaches the adapter.
        boolean didScreenWidthChange = false;
        int previousScreenWidth = screenWidth;
        DisplayMetrics displayMetrics = DeviceUtils.getRealDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        didScreenWidthChange = previousScreenWidth != screenWidth;

        updateLayoutMetrics();

        // Every decoration is removed, not just this one, so repeated calls never stack copies of
        // the shared decoration.
        while(recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        recyclerView.addItemDecoration(itemDecoration);

        // A new manager is built on every call so its span count matches the freshly computed
        // columnCount.
        final GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), this.columnCount);

        // Weak references keep the span lookup from holding the adapter and manager alive; if
        // either is gone it returns span 0.
        WeakReference<GridAdapter<T>> adapterRef = new WeakReference<>(this);
        WeakReference<GridLayoutManager> layoutManagerRef = new WeakReference<>(layoutManager);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                GridAdapter<T> adapter = adapterRef.get();
                GridLayoutManager layoutManager = layoutManagerRef.get();
                if(adapter == null || layoutManager == null) return 0;
                int viewType = adapter.getItemViewType(position);
                switch(viewType) {
                    // the header, top margin and footer span all columns
                    case VIEW_TYPE_HEADER:
                    case VIEW_TYPE_TOP_MARGIN:
                    case VIEW_TYPE_FOOTER:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // A width or options change reattaches the adapter so views are recreated at the new
        // sizes; otherwise existing views are only rebound.
        boolean shouldReplaceAdapter = didScreenWidthChange || !displayOptions.equals(previousDisplayOptions);

        if (shouldReplaceAdapter) {
            recyclerView.setAdapter(this);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Non-TableRow objects are skipped; a null object passes through and hides the row container.
     */
    @Override
    protected void bindItemView(int position, View view, T object) {
        if (object != null && !(object instanceof TableRow)) {
            return;
        }

        // Child 0 of the container is the cell view that createItemView added.
        View cellView = ((ViewGroup)view).getChildAt(0);
        TableRow row = (TableRow) object;

        ViewHelper.setVisible(cellView.findViewById(R.id.row_container), row != null);
        super.bindItemView(position, cellView, object);
        bindRowContent(cellView, row);

        // ensures views are enabled by default
        cellView.setEnabled(true);
    }

    /**
     * The container comes from the item layout resource, with the cell added at cellWidth ×
     * itemHeight. Corner radius and selection tint are applied here, once per created view, not on
     * each bind.
     */
    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        View view = ViewHelper.inflate(getItemLayoutResourceId(), null, getContext());
        ViewGroup containerView = (ViewGroup)view;
        int itemHeight = getItemHeight();
        View cellView = this.createCellView();
        containerView.addView(cellView, getCellWidth(), itemHeight);
        setIndicatorRadius(cellView);
        tintSelectionIndicator(cellView);
        return view;
    }

}
