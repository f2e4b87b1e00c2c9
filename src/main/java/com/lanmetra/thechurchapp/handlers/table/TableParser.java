/*
 * Parses table XML into a TableHandler by registering android.sax listeners on the data, header,
 * table and row elements before a single Xml.parse call. Row listeners write into one reused
 * TableRow and shared per-row fields. When a row element ends, its handler, name and thumbnail are
 * applied, a copy is stored, and the state is reset for the next row. Header listeners for the
 * banner and the two featured slots build HeaderItems into handler.header. Rows reach the handler
 * only when the table element ends, and parse failures are logged and rethrown.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageCollector;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableParser implements ResponseParser {

	private static final String TAG = "TableParser";
	
	// the name of the row
	private String rowName = null;
	
	// row handler, link and short url
	private String rowHandler = null;
	private String rowLink = null;	
	/**
	 * Per-row state filled by the row listeners and cleared by resetRowState after each row ends.
	 */
	private String rowShortUrl = null;
	
	// header handler and link
	private String headerHandler = null;
	/**
	 * Shared by all three header slots and cleared when each header element ends, so values do not
	 * carry from one slot into the next.
	 */
	private String headerLink = null;
		
	// indicates whether or not the header is defined within the xml
	private boolean hasHeaderItem = false;
	
    /**
     * Registers listeners for one header slot. position is the index handed to Header.addItem, and
     * style is applied only if this slot is the one that creates handler.header. A slot counts as
     * valid once it has a title, subtitle, handler or image.
     */
    private void parseHeader(final TableHandler handler, Element tableHeader, final int position, final Header.HeaderStyle style) {

    	// this represents a title that we are going to display.  we will add it to the header when we've parsed it.
    	final HeaderItem headerTitle = new HeaderItem();

    	// this is the collection of images that we will have to get the action image from
    	final ImageCollector imageCollector = new ImageCollector();    	
		
    	// A plain handler is taken only if none is set yet, while handlerandroid always
    	// overwrites, so the Android value wins in either order. If handler comes first,
    	// handlerandroid replaces it; if handlerandroid comes first, the later handler is ignored.
    	// Links follow the same rule.
    	tableHeader.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (headerHandler == null)
					headerHandler = body;
			}
		});
    	
    	tableHeader.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (headerLink == null)
					headerLink = body;
			}
		});
    	
    	tableHeader.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				headerHandler = body;
			}
		});

    	tableHeader.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				headerLink = body;
			}
		});

    	tableHeader.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {

				// URLs that StringUtils cannot parse are dropped rather than added.
				URL rawUrl = StringUtils.toUrl(TAG, body);
				if (rawUrl != null)
					imageCollector.add(ImageCollector.ImageVariant.NONE, ImageCollector.ImageKind.IMAGE, rawUrl);
			}
		});

    	// The namespaced image elements add the same header image in DOUBLE, IPAD and IPADDOUBLE
    	// variants to the one collector.
    	tableHeader.getChild("http://dashboard.feeds.example/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {

				URL rawUrl = StringUtils.toUrl(TAG, body);
				if (rawUrl != null)
					imageCollector.add(ImageCollector.ImageVariant.DOUBLE, ImageCollector.ImageKind.IMAGE, rawUrl);
			}
		});

    	tableHeader.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {

				URL rawUrl = StringUtils.toUrl(TAG, body);
				if (rawUrl != null)
					imageCollector.add(ImageCollector.ImageVariant.IPAD, ImageCollector.ImageKind.IMAGE, rawUrl);
			}
		});

    	tableHeader.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {

				URL rawUrl = StringUtils.toUrl(TAG, body);
				if (rawUrl != null)
					imageCollector.add(ImageCollector.ImageVariant.IPADDOUBLE, ImageCollector.ImageKind.IMAGE, rawUrl);
			}
		});
    	
		tableHeader.getChild("title").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) {
				headerTitle.title = body;
				hasHeaderItem = true;
			}
		});
		
		tableHeader.getChild("subtitle").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) {
				headerTitle.subtitle = body;
				hasHeaderItem = true;
			}
		});		
    	
		tableHeader.setEndElementListener(new EndElementListener(){
			public void end() {

				// A navigation handler is created only when a handler name exists; the link may
				// still be null.
				if (StringUtils.isNotEmpty(headerHandler)) {
					NavigationHandler navigationHandler = NavigationHandler.CreateHandler(headerHandler, headerLink);
					headerTitle.setNavigationHandler(navigationHandler);
					hasHeaderItem = true;
				}
				
				if (imageCollector.hasImages()) {
					headerTitle.imageResourceSet = imageCollector;
					hasHeaderItem = true;
				}
				
				// if it's a valid header
				if (hasHeaderItem) {
				
					// The first valid slot creates the header and fixes its style, and later slots
					// only add items without changing that style.
					if (handler.header == null) {
					
						handler.header = new Header();
						handler.header.setStyle(style);
					}
					handler.header.addItem(headerTitle, position);
				}
				
				// Resets the shared fields so the next slot starts empty. headerTitle and
				// imageCollector are local to this call and need no reset.
				hasHeaderItem = false;
				headerHandler = null;
				headerLink = null;
			}
		});	
    }
    
    protected void resetRowState() {
    	rowHandler = null;
		rowLink = null;
		rowName = null;
		rowShortUrl = null;
    }

    /**
     * Registers every table and row listener. The row, rows list and imageCollector passed in are
     * shared by all callbacks for the whole parse.
     */
    protected void parseTable(final TableHandler handler, final TableRow row, final List<TableRow> rows, final ImageCollector imageCollector,
    		Element tableHeader, Element table, Element rowElement) {
    	
		// table title and header title
		tableHeader.getChild("title").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// This is the title directly under header, separate from the title inside each
				// banner or featured slot.
				handler.headerTitle = body;
			}
		});

		tableHeader.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				handler.tableTitle = body;
			}
		});

		Element tableSettings = table.getChild("tablesettings");
		if (tableSettings != null) {

			tableSettings.getChild("grid-titleposition").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {

					ItemDisplayOptions.TextPosition pos;

					// Empty or missing text and "below" give Below, "overlay" gives Overlay, and
					// any other value gives None.
					if (!StringUtils.isNotEmpty(body) || body.equals("below"))
						pos = ItemDisplayOptions.TextPosition.Below;

					else if (body.equals("overlay"))
						pos = ItemDisplayOptions.TextPosition.Overlay;

					else
						pos = ItemDisplayOptions.TextPosition.None;

					handler.displayOptions.itemOptions.textPosition = pos;
				}
			});
		}

		// banner header
		Element elHeader = tableHeader.getChild("banner");
		// The banner and the first featured slot both pass position 0, and the second featured
		// slot passes 1.
		this.parseHeader(handler, elHeader, 0, Header.HeaderStyle.BANNER);
		
		// first featured
		elHeader = tableHeader.getChild("firstfeatured");
		this.parseHeader(handler, elHeader, 0, Header.HeaderStyle.FEATURED);
		
		// second featured
		elHeader = tableHeader.getChild("secondfeatured");
		this.parseHeader(handler, elHeader, 1, Header.HeaderStyle.FEATURED);
		
		// Together with title, whichever of name and title ends first sets the name, and
		// nameandroid overwrites either. For example, a title A followed by a name B leaves the
		// name as A.
		rowElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// only set the name if it isn't already set
				if (!StringUtils.isNotEmpty(row.getName()))
					row.setName(StringUtils.cleanText(TAG, body));				
			}			
		});

		// the android specific name always overrides
		rowElement.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {

				row.setName(StringUtils.cleanText(TAG, body));
			}
		});

		
		// title sets the name unless a row name is defined
		rowElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A name or nameandroid read before the title keeps the row's name.
				if (!StringUtils.isNotEmpty(row.getName()))
					row.setName(StringUtils.cleanText(TAG, body));				
			}
		});

		// alternative value
		rowElement.getChild("alternative").setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				row.setAlternative(StringUtils.cleanText(TAG, body));
			}		
		});
		
		// position
		rowElement.getChild("position").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Stored as raw text without cleanText; TableAdapter shows it as the indicator
				// when the row has no image.
				row.setPosition(body);
			}
		});
		
		// pub date
		rowElement.getChild("date").setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				// The parsed date drives the DATE indicator in TableAdapter.
				Date pubDate = StringUtils.parseDate(TAG, body);
				row.setDate(pubDate);
			}		
		});
		
		// icon
		rowElement.getChild("icon").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				// Icons are stored under the ICON kind, and applyThumbnail uses them only when no
				// IMAGE URL was collected.
				imageCollector.add(ImageCollector.ImageVariant.NONE, ImageCollector.ImageKind.ICON, url);
			}
		});
	
		// icon (double)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/double/", "icon").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.DOUBLE, ImageCollector.ImageKind.ICON, url);
			}
		});

		// icon (ipad)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad/", "icon").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.IPAD, ImageCollector.ImageKind.ICON, url);
			}
		});
		
		// icon (ipad double)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad_double/", "icon").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.IPADDOUBLE, ImageCollector.ImageKind.ICON, url);
			}
		});

		// image
		rowElement.getChild("image").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.NONE, ImageCollector.ImageKind.IMAGE, url);
			}
		});

		// image (double)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.DOUBLE, ImageCollector.ImageKind.IMAGE, url);
			}
		});
		
		// image (ipad)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.IPAD, ImageCollector.ImageKind.IMAGE, url);
			}
		});

		// image (ipad double)
		rowElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body) 
			{
				URL url = StringUtils.toUrl(TAG, body);
				imageCollector.add(ImageCollector.ImageVariant.IPADDOUBLE, ImageCollector.ImageKind.IMAGE, url);
			}
		});
		
		// action handler
		rowElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				// Same first-wins rule as the header: handlerandroid and linkandroid overwrite,
				// while handler and link fill only empty values.
				if (rowHandler == null)
					rowHandler = body;
			}		
		});
		
		// allow handler to be more specific if need be
		rowElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				rowHandler = body;
			}		
		});
		
		// action url/path
		rowElement.getChild("link").setEndTextElementListener(new EndTextElementListener() 
		{
			public void end(String body) 
			{
				if (rowLink == null)
					rowLink = body;
			}		
		});

		// allow link to be more specific if need be
    	rowElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				rowLink = body;
			}
		});
    	
		// short url
		rowElement.getChild("short_url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Attached to the navigation handler when the row ends, and only if a handler was
				// created.
				rowShortUrl = body;
			}
		});
		
		// row finished: apply handler, name and thumbnail, then store a copy
		rowElement.setEndElementListener(new EndElementListener()
		{
			public void end() 
			{
				// set action
				if (rowHandler != null){
					// A row without any handler element gets no navigation handler. If
					// CreateHandler returns null, the short URL is dropped as well.
					NavigationHandler handler = NavigationHandler.CreateHandler(rowHandler, rowLink);
					if (handler != null){
						handler.setShortUrl(rowShortUrl);
						row.setHandler(handler);
					}					
				}

				// Name and thumbnail are applied only after all child elements are read, so their
				// order inside the row does not matter.
				applyRowName(row);
				applyThumbnail(row, imageCollector);

				// add to the list
				rows.add(row.copy());

				// reset the item state
				resetRowState();
				// State is cleared only after the copy is stored, because row, imageCollector and
				// the row fields are reused for the next row element. Adding row itself would
				// leave every list entry pointing at one object.
				imageCollector.clear();
				row.reuse();
			}			
		});

		// entire table was parsed
		table.setEndElementListener(new EndElementListener() {			
			@Override
			public void end() {
				// Rows reach the handler only when the table closes; if parsing stops before that,
				// tableRows is not assigned.
				handler.tableRows = rows;
			}
		});
    }

	protected void applyRowName(TableRow row) {
		// rowName replaces the parsed name only when it is non-empty, and resetRowState clears it
		// after each row.
		if (StringUtils.isNotEmpty(rowName))
			row.setName(rowName);
	}

	protected void applyThumbnail(TableRow row, ImageCollector imageCollector) {
		// prefer the image, fall back to the icon
		URL url = imageCollector.getUrl(ImageCollector.ImageKind.IMAGE);
		if (url == null)
			url = imageCollector.getUrl(ImageCollector.ImageKind.ICON);
		row.setThumbnailUrl(url);
	}

	@Override
	public void parse(String xml, CommonHandler commonHandler) {
		
		// The cast requires the caller to pass a TableHandler.
		TableHandler handler = (TableHandler) commonHandler;
		// This single instance is reused for every row element.
		TableRow row = new TableRow();

		// table rows and applicable image resources
		List<TableRow> rows = new ArrayList<TableRow>();
		ImageCollector imageCollector = new ImageCollector();

		ListDisplayOptions displayOptions = handler.displayOptions;
		// The XML fallback flag is true only for the Rows style and false for any other style.
		displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = displayOptions.style == DisplayOptions.Style.Rows;


		// xml representing root elements.
		RootElement root = new RootElement("data");

		// header
		Element tableHeader = root.getChild("header");
		
		// table nodes 
		Element table = root.requireChild("table");
	
		// row of a table	
		Element rowElement = table.getChild("row");
    
		// Listeners must be registered before Xml.parse. requireChild on table makes parsing fail
		// when the data element has no table child.
		parseTable(handler, row, rows, imageCollector, tableHeader, table, rowElement);
		
		try {
			Xml.parse(xml, root.getContentHandler());
			Log.i(TAG, "Parsed");
		} catch (Exception e) {
			// Any parse failure, including a missing table, is logged and then rethrown as an
			// unchecked RuntimeException.
			Log.e(TAG, "Unable to parse Table XML", e);
			throw new RuntimeException(e);
		}
	}
}
