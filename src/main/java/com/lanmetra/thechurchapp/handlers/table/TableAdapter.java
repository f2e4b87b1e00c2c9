/*
 * Binds table rows and an optional header to list item views, taking colors from the application's
 * theme palette and loading images through Glide. For each row, bindItemView fills the name and
 * alternative text. bindIndicator then picks one leading indicator (image thumbnail, position
 * number, date or none) and shows only the views for that choice. createHeaderView builds banner
 * or featured header views and bindHeaderView fills them. A list of per-row selection flags and an
 * optional ActionMode track multi-select, and setSelectionCount must run before the other
 * selection methods read that list.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.IndicatorType;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CharSequenceUtils;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LayoutUtils;
import com.lanmetra.util.SizeUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.widgets.FeaturedHeaderView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds data from a list to a list view.
 *
 */
public class TableAdapter<T> extends BaseArrayAdapter<T>
{	
	public int selectedPosition = 0;
	/**
	 * One flag per row. It is null until setSelectionCount runs, so resetSelection and
	 * countSelected depend on that call having happened first.
	 */
	protected ArrayList<Boolean> selections;
	
	/**
	 * Height-to-width ratio of the banner; with a 1080 px short side it is 381 px tall and 1080 px
	 * wide.
	 */
	protected static double headerAspectRatio = 0.353125;

	/**
	 * Non-null only while an action mode is active; isInActionMode and resetSelection both read
	 * it.
	 */
	protected ActionMode actionMode = null;
	
	/**
	 * Used for every header and thumbnail load, and for clearing the thumbnails of rows whose
	 * image is hidden.
	 */
	protected GlideRequests glideRequests = null;
	
	public TableAdapter(Context context, View.OnClickListener onClickListener, GlideRequests glideRequests, int listRowId,
			List<T> items, Header header) {
		super(context, onClickListener, listRowId, items, header);

		this.glideRequests = glideRequests;
	}

	protected int accentColor() {		
		return ApplicationInstance.getThemePalette().getBlockAccentColor();
	}
	
	/**
	 * Parses the palette's block hex string and falls back to ColorUtil's default when it does not
	 * parse.
	 */
	protected int blockColor() {
		return ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block);
	}
	
	public String blockAccentColorHex() {
		return ApplicationInstance.getThemePalette().blockAccent;
	}
	
	public String blockColorHex() {
		return ApplicationInstance.getThemePalette().block;
	}
	
	public boolean isInActionMode() {
		return actionMode != null;
	}
	
	/**
	 * Hook for subclasses. Returning false for a type makes bindIndicator skip it and try the next
	 * candidate, and if NONE is refused the type stays DEFAULT.
	 */
	protected boolean isIndicatorEnabled(IndicatorType type) {
		return true;
	}
	
	@Override
	protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
		
		View ret;
		
		switch (style) {
		
			case BANNER:
				
				ret = ViewHelper.inflate(R.layout.table_header, null, this.getContext());
				// Height comes from the shorter real display side, so a 1080 x 1920 screen uses
				// 1080 in both portrait and landscape.
				int headerHeight = (int) (Math.min(DeviceUtils.getRealDisplayMetrics().widthPixels, DeviceUtils.getRealDisplayMetrics().heightPixels) * headerAspectRatio);
				
				// Width is recomputed from the truncated height, so it can fall just short of the
				// short side: 381 / 0.353125 = 1078.9, truncated to 1078 px.
				int headerWidth = (int) (headerHeight / headerAspectRatio);
				View vHeader = ret.findViewById(R.id.table_header_background);
				if (vHeader != null)
					vHeader.setBackgroundColor(ColorUtil.parseColorOrDefault(this.blockColorHex()));
				
				LayoutUtils.bindLoader(glideRequests, ret, headerHeight, headerWidth, ColorUtil.parseColorOrDefault(this.blockAccentColorHex()));
				
				ImageView banner = (ImageView)ret.findViewById(R.id.table_banner);
								
		        // The banner's layout params are overwritten so its size matches the computed
		        // values, whatever the layout file sets.
		        ViewGroup.LayoutParams lp = banner.getLayoutParams();
		        lp.width = headerWidth;
		        lp.height = headerHeight;
		        banner.setLayoutParams(lp);

				break;
				
			case FEATURED:
				
				// The featured header is built in code rather than inflated and is colored from
				// the palette's hex strings.
				FeaturedHeaderView view = new FeaturedHeaderView(this.getContext());
				view.setBackgroundColorHex(this.blockColorHex());
				view.setForegroundColorHex(this.blockAccentColorHex());
				ret = view;
				break;
				
			default: 
				// Every other style falls back to the base adapter's header view.
				ret = super.createHeaderView(parent, style);
				break;
		}

		return ret;
	}
	
	@Override
	protected void bindHeaderView(View header, Header headerData) {
		
		// A null header is treated as NONE, so nothing is bound.
		Header.HeaderStyle style = headerData != null ? headerData.getStyle() : Header.HeaderStyle.NONE;
		
		switch (style) {
		
			case BANNER:

				URL headerImageUrl = null;
				if (headerData != null) {
					// Only the first returned URL is used. A null or empty list leaves the header
					// hidden.
					List<URL> imageUrls = headerData.getImageUrls(-1);
					if (imageUrls != null && !imageUrls.isEmpty())
						headerImageUrl = imageUrls.get(0);
				}
					
					// set header image
				ViewHelper.setVisible(header, headerImageUrl != null);
				if (headerImageUrl != null) {
					
					ImageView banner = (ImageView)header.findViewById(R.id.table_banner);
					GlideImageLoader.load(headerImageUrl.toString(), glideRequests).into(banner);
				}
				break;
				
			case FEATURED:
				// The featured data is bound only when the view really is a FeaturedHeaderView;
				// any other view is left untouched.
				if (header instanceof FeaturedHeaderView)
					((FeaturedHeaderView)header).bindHeader(headerData);
				break;
			
			default:
				break;		
		}
	}

	protected boolean isNameVisible() {
		return false;
	}
	
	protected int loaderContainerId() {
		return R.id.logo_loader_container;
	}

	/**
	 * getDimension returns pixels already scaled for density, and the cast drops the fraction, so
	 * 72.75 px becomes 72.
	 */
	protected int dimensionPixels(int dimenId) {
		return (int)this.getContext().getResources().getDimension(dimenId);				
	}

	protected int thumbnailHeight() {
		return dimensionPixels(R.dimen.table_row_thumbnail_height);
	}
	
	protected int thumbnailWidth() {
		return dimensionPixels(R.dimen.table_row_thumbnail_width);
	}
	
	protected boolean isShadowEnabled() {
		return true;
	}
	
	protected float shadowAlpha() {
		return 0.7f;
	}
	
	protected void loadThumbnail(int position, ImageView thumbnail, String url) {
		GlideImageLoader.load(url, glideRequests).into(thumbnail); 	
    }
	
	protected void bindThumbnail(int position, View parentView, ImageView thumbnail, ImageSet.ImageSpec info, boolean isVisible) {
		
		String url = null;
		if (info != null && info.url != null)
			url = info.url.toString();
	
		// isVisible is true only when bindIndicator chose IMAGE, which already requires a URL, so
		// url is non-null on the loading path.
		int viewState = View.GONE;
		if (isVisible) { 
			
			loadThumbnail(position, thumbnail, url);
			viewState = View.VISIBLE;
		}			
	    else if (thumbnail != null) {
	    	// Clearing the Glide request on a hidden thumbnail keeps a recycled row from showing
	    	// an image that was loaded for the row it held before.
	    	glideRequests.clear(thumbnail);
	    }	    		
		
		LayoutUtils.setLoaderVisibility(parentView, viewState);
	}
	
	protected boolean isImageStyle(IndicatorType type) {
		return type == IndicatorType.DEFAULT || type == IndicatorType.IMAGE;
	}
	
	protected IndicatorType bindIndicator(int position, View view, TableRow row) {
		
		// instanceof also rejects null, so a null row yields NONE without touching the view.
		if (!(row instanceof TableRow))
			return IndicatorType.NONE;
		
		IndicatorType type = IndicatorType.DEFAULT;
		
		ImageView thumbnail = (ImageView)view.findViewById(R.id.row_thumbnail);
        // The thumbnail's layout size is scaled through SizeUtils before an image spec is chosen,
        // so the spec is matched to the scaled size.
        Point dimens = new Point(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
        SizeUtils.getInstance().scale(dimens);
        
		ImageSet.ImageSpec info = row.getOptimalImageSpec(dimens.x, dimens.y, null);
		// Candidates are tried in the order image, position, date, none. With every type enabled,
		// a row with no image, position or date ends as NONE, and DEFAULT survives only if a
		// subclass disables NONE.
		if (info != null && info.url != null)
			type = IndicatorType.IMAGE;
		
		else if (!CharSequenceUtils.isEmpty(row.getPosition()) && isIndicatorEnabled(IndicatorType.POSITION))
			type = IndicatorType.POSITION;
		
		else if (row.getDate() != null && isIndicatorEnabled(IndicatorType.DATE))
			type = IndicatorType.DATE;

		else if (isIndicatorEnabled(IndicatorType.NONE))
			type = IndicatorType.NONE;
		
		// cancel the animation
		if (thumbnail != null){
			// Any running animation is cancelled and reset so a recycled view does not carry it
			// into the new row.
			if (thumbnail.getAnimation() != null){
				thumbnail.getAnimation().cancel();
				thumbnail.getAnimation().reset();
			}
			
			thumbnail.clearAnimation();			
		}
		
		bindThumbnail(position, view, thumbnail, info, type == IndicatorType.IMAGE);		       
        
	    ViewHelper.setVisible(view.findViewById(R.id.row_thumbnail_shadow), type == IndicatorType.IMAGE);
                
	    // no thumbnail...show position next to the name if it's a type of ordered list
        TextView vPosition = (TextView)view.findViewById(R.id.row_position);
		if (vPosition != null) {

			if (type == IndicatorType.POSITION) {
				
				vPosition.setText(row.getPosition());
				vPosition.setVisibility(View.VISIBLE);				

				int id = R.dimen.table_row_indicator_position_text_size;
				// Positions longer than two characters use the small size on phones. For example,
				// "12" keeps the normal size and "100" drops to the small one, while tablets
				// always keep the normal size.
				if (row.getPosition().length() > 2 && !DeviceUtils.isTablet())
					id = R.dimen.table_row_indicator_position_text_size_small;

				vPosition.setTextSize(ViewHelper.dimenToDp(this.getContext(), id));
			}
			else
				vPosition.setVisibility(View.GONE);
		}

		// no position or thumbnail.  likely a calendar item
        String month = null; 
        String dayOfMonth = null;
		if (type == IndicatorType.DATE) {
			
			SimpleDateFormat fmt = new SimpleDateFormat();
			// Only all-day rows that carry a time zone use that zone, which keeps the shown day on
			// the event's calendar day. Other rows format in the device default zone.
			if (row.isAllDay() && StringUtils.isNotEmpty(row.getTimeZone()))
				fmt.setTimeZone(TimeZone.getTimeZone(row.getTimeZone()));
			
			// MMM gives the short month name, which is then upper-cased (for example MAR), and d
			// gives the unpadded day (for example 5). For other types both values stay null, which
			// hides their views.
			fmt.applyPattern("MMM");
			month = fmt.format(row.getDate()).toUpperCase();
			
			fmt.applyPattern("d");
			dayOfMonth = fmt.format(row.getDate());			
		}
		         
		ViewHelper.setTextOrHideById(view, R.id.row_month, month, true);
		ViewHelper.setTextOrHideById(view, R.id.row_dayOfMonth, dayOfMonth, true);		
		
		// DEFAULT also shows the thumbnail loader, so a row that stayed DEFAULT gets an empty
		// accent-colored box.
		boolean isThumbVisible = type == IndicatorType.DEFAULT || type == IndicatorType.IMAGE;
		boolean hasColor = type == IndicatorType.IMAGE && info != null && info.color != null;

		int viewState = View.GONE;
		if (isThumbVisible) {
			// The loader uses a fixed resource color when the image spec carries its own color,
			// and the theme accent otherwise.
			int bgColor = hasColor ? ContextCompat.getColor(this.getContext(), R.color.average_color_accent) : this.accentColor();
			LayoutUtils.bindThumbnailLoader(this.glideRequests, view, this.thumbnailWidth(), this.thumbnailHeight(), bgColor, this.shadowAlpha(), this.isShadowEnabled());
			viewState = View.VISIBLE;
		}
		
		LayoutUtils.setLoaderVisibility(view, viewState);		
        
		// we also need to change the background color of the image container if there is no image (
		// or if the image page isn't loaded) we want to put a background colored box
		View layoutRow = view.findViewById(this.loaderContainerId());
        if (layoutRow != null) {

        	// The container takes the spec's color when present and otherwise the block color.
        	// POSITION, DATE and NONE make it transparent.
        	int color = hasColor ? ColorUtil.parseColorOrDefault(info.color) : this.blockColor();
        	if (!this.isImageStyle(type))
        		color = Color.TRANSPARENT;

        	// CardView draws its own rounded background, so its color is set through
        	// setCardBackgroundColor instead of setBackgroundColor.
        	if (layoutRow instanceof CardView)
        		((CardView)layoutRow).setCardBackgroundColor(color);
        	else
        		layoutRow.setBackgroundColor(color);
        }
        
        // The whole indicator area is hidden only for NONE.
        ViewHelper.setVisible(view.findViewById(R.id.row_indicator), type != IndicatorType.NONE);
    
        return type;
	}
	
	@Override
	protected void bindItemView(int position, View view, T object) {
		
		super.bindItemView(position, view, object);
		// Items that are not TableRow keep only what the base adapter bound.
		if (!(object instanceof TableRow))
			return;
				
		TableRow row = (TableRow)object;
        view.setContentDescription(row.getName());

		// Whether the name shows depends on isNameVisible, which is false in this class unless a
		// subclass overrides it.
		ViewHelper.setTextOrHideById(view, R.id.row_name, row.getName(), isNameVisible());
		ViewHelper.setTextOrHideById(view, R.id.row_alt, row.getAlternative(), true);
		
		this.bindIndicator(position, view, row);   			
	}	
	
	public void resetSelection() {
		
		// The field is cleared before finish() is called, so isInActionMode is false from then on.
		ActionMode actionMode = this.actionMode;
		if (actionMode != null) {
			this.actionMode = null;
			actionMode.finish();
		}

		// Every flag goes back to false and the list is redrawn, so no row still appears selected.
		Collections.fill(selections, false);
		this.notifyDataSetChanged();		
	}
	
	public void setSelectionCount(int count) {
		// Builds a list of count null entries and then fills it with false, giving count
		// unselected rows. A count of 0 gives an empty list.
		selections = new ArrayList<Boolean>(Arrays.asList(new Boolean[count]));
		Collections.fill(selections, false);
	}
	
	public int countSelected() {
		
		int ret = 0;
		// Counts the true entries, so [true, false, true] gives 2.
		for (boolean flag : selections) {
			if (flag)
				ret++;
		}
		
		return ret;
	}
}
