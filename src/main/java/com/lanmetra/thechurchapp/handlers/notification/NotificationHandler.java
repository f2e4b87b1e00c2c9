/*
 * Turns a push payload into a system notification, or parks it with the trigger manager. navigate
 * either uses the body already present or loads the feed, and both paths end in onParseCompleted.
 * That method records a "received" metric when there is an identifier. Payloads with triggers are
 * then added to or removed from TriggerActionManager according to command, and all others are
 * built and posted on a background thread. generateNotification fetches an optional large image,
 * ensures the channel exists, and posts the notification with a broadcast PendingIntent to
 * PushActivationReceiver. Afterwards it records a "displayed" metric.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.PushActivationReceiver;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.network.HttpRequest;

import java.util.List;

public class NotificationHandler extends NavigationHandler
{
	@SuppressWarnings( { "UnusedDeclaration" } )
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

	public static final String TAG = "NotificationHandler";

	/**
	 * Command that removes a triggered notification from the trigger manager. A null command, or
	 * COMMAND_ADD, adds it instead.
	 */
	private static final String COMMAND_REMOVE = "remove";

	public static final String COMMAND_ADD = "add";

	@Expose
	public String title;

	@Expose
	public String subtitle;

	@Expose
	public String body;

	@Expose
	public List<CommonHandler> actions;

	@SuppressWarnings( { "UnusedDeclaration" } )
	@Expose
	@SerializedName( "metrics_url" )
	public String metricsUrl;

	@SuppressWarnings( { "UnusedDeclaration" } )
	@Expose
	public String subtype;

	@Expose
	public ImageSet images;

	private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";

	public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";

	/**
	 * Used both to pick an image URL from the set and as the pixel size Glide loads.
	 */
	public static final int IMAGE_SIZE = 256;

	private boolean hasContent()
	{
		// Only the body counts, so a payload with just a title is treated as empty.
		return StringUtils.hasText( body );
	}

	private void generateNotificationAsync( final Context context )
	{
		//@formatter:off
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground( Void... voids )
			{
				try
				{
					// The image fetch inside blocks, so it must stay off the main thread.
					generateNotification( context );
				}
				catch ( Exception e )
				{
					// Any failure is logged here instead of escaping the background task, and no
					// notification is shown.
					Log.e( TAG, "Failed to generate notification: " + e.getLocalizedMessage() );
				}

				return null;
			}
		}.execute();
		//@formatter:on
	}


	private String getActionsJsonData()
	{
		String actionsJson = null;

		if ( actions != null && !actions.isEmpty() )
		{
			// Only @Expose fields are written, with Uris handled by UriTypeAdapter. The same JSON
			// goes into the intent and the fallback hash.
			actionsJson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory( UriTypeAdapter.factory ).create().toJson( actions );
		}

		return actionsJson;
	}


	private int getRequestHash()
	{
		// This value is both the PendingIntent request code and the notification id. A repeat of
		// the same identifier therefore replaces the earlier notification instead of stacking.
		int requestHash;

		int identifierHash = StringUtils.hashOf( identifier );

		if ( identifierHash != 0 )
		{
			// An identifier hashing to 100 gives 101.
			requestHash = 31 + identifierHash;
		}
		else
		{
			// Without an identifier, the body and actions decide the id: (bodyHash + 31) * 31 +
			// actionsHash, wrapping on int overflow.
			requestHash = ( StringUtils.hashOf( body ) + 31 ) * 31;
			requestHash += StringUtils.hashOf( getActionsJsonData() );
		}

		return requestHash;
	}


	private void generateNotification( Context context )
	{
		if ( !hasContent() )
		{
			return;
		}

		Bitmap image = null;

		if ( images != null )
		{
			String imageUrl = images.getOptimalUrlString( IMAGE_SIZE, IMAGE_SIZE, null );

			try
			{
				// Blocks until Glide delivers the bitmap. On any error the image stays null and
				// the notification has no large icon.
				image = ((BitmapDrawable) GlideImageLoader.load( imageUrl, GlideEntryPoint.requestsFor( context ) ).submit( IMAGE_SIZE, IMAGE_SIZE ).get()).getBitmap();
			}
			catch ( Exception e )
			{
				Log.e( TAG, e.getLocalizedMessage() );
			}
		}

		AppUtil.cleanupNotificationChannels();

		// Get the notifier
		NotificationManager notifier = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

		// Setup channels for API26+
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// The channel is created only once. Later runs keep whatever settings the existing
			// channel has.
			if ( notifier.getNotificationChannel( NOTIFICATION_CHANNEL_ID ) == null )
			{
				NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH );

				notifier.createNotificationChannel( channel );
			}
		}

		Intent notificationIntent = new Intent( context, PushActivationReceiver.class );

		// If there are actions pack them into the intent
		String actionsJson = getActionsJsonData();

		if ( actionsJson != null )
		{
			notificationIntent.putExtra( "actions", actionsJson );
		}

		if ( StringUtils.hasText( identifier ) )
		{
			notificationIntent.putExtra( "id", identifier );
		}

		if ( StringUtils.hasText( metricsUrl ) )
		{
			notificationIntent.putExtra( "metrics_url", metricsUrl );
		}

		if ( StringUtils.hasText( subtype ) )
		{
			notificationIntent.putExtra( "subtype", subtype );
		}

		// If there is no title set then get the app's name
		if ( title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
		{
			// Stored in the field, so a title filled in here also stays on the object after the
			// call.
			title = TheChurchApp.getAppContext().getResources().getString( R.string.app_name );
		}

		int pushItemIntentReq = getRequestHash();

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
		// code, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent pushItemIntent = PendingIntent.getBroadcast( context, pushItemIntentReq, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );

		// Now build up the notification using the above intents
		NotificationCompat.Builder builder = new NotificationCompat.Builder( context, NOTIFICATION_CHANNEL_ID );
		builder.setAutoCancel( true );
		builder.setContentIntent( pushItemIntent );
		builder.setContentText( body );
		builder.setContentTitle( title );
		builder.setSubText( subtitle );
		// Devices below Lollipop get the launcher icon as the small icon.
		builder.setSmallIcon( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_notification : R.mipmap.icon );
		builder.setLargeIcon( image );
		builder.setOnlyAlertOnce( true );
		builder.setSound( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) );

		// For extended notifications we will use the BigText style
		NotificationCompat.BigTextStyle notificationTextStyle = new NotificationCompat.BigTextStyle();
		notificationTextStyle.bigText( body );
		notificationTextStyle.setBigContentTitle( title );
		builder.setStyle( notificationTextStyle );
		builder.setContentInfo( body );
		builder.setWhen( System.currentTimeMillis() );

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
		{
			// Before O the priority sets how prominent the notification is, and from O on the
			// channel's IMPORTANCE_HIGH does.
			builder.setPriority( Notification.PRIORITY_HIGH );
		}

		// Build the notification and send it to the notifier
		Notification notification = builder.build();

		notifier.notify( pushItemIntentReq, notification );

		// Metrics are tied to the identifier, so notifications without one post silently.
		if ( StringUtils.hasText( identifier ) )
		{
			MetricData metricData = new MetricData();

			metricData.type = "notification_event";
			metricData.subtype = subtype;
			metricData.action = "displayed";
			metricData.id = identifier;

			AsyncDataUploader.getInstance().uploadMetric( metricData, metricsUrl );
		}
	}


	@Override
	public void navigate( Context context, int intentFlags, int requestCode )
	{
		// With neither a body nor a feed to load there is nothing to show.
		if ( !StringUtils.isSet( feedUri ) && !hasContent() )
		{
			return;
		}

		// Marked not loaded first so this handler goes through parsing again on every navigate.
		dataState = CommonHandler.DataState.NOT_LOADED;

		// An inline body skips the network and goes straight to the completion path.
		if ( hasContent() )
		{
			onParseCompleted();
		}
		else if ( StringUtils.isSet( feedUri ) )
		{
			loadData();
		}
	}

	@Override
	public HttpRequest getHttpURLConnectionOptions()
	{
		HttpRequest options = super.getHttpURLConnectionOptions();

		// Turns off useCaches on the request options the superclass builds.
		options.useCaches = false;

		return options;
	}


	@Override
	protected boolean shouldLogFeedLoadError()
	{
		return true;
	}


	@Override
	protected void onParseCompleted()
	{
		super.onParseCompleted();

		if ( StringUtils.hasText( identifier ) )
		{
			MetricData metricData = new MetricData();

			metricData.type = "notification_event";
			metricData.subtype = subtype;
			metricData.action = "received";
			metricData.context = command;
			metricData.id = identifier;

			AsyncDataUploader.getInstance().uploadMetric( metricData, metricsUrl );
		}

		// If this notification has triggers then store or remove it, otherwise show it now
		if ( StringUtils.isNotEmpty( triggers ) )
		{
			// A null command counts as add. Commands other than add or remove do nothing to a
			// triggered notification.
			if ( command == null || COMMAND_ADD.equals( command ) )
			{
				TriggerActionManager.getInstance().add( this );
			}
			else if ( COMMAND_REMOVE.equals( command ) )
			{
				TriggerActionManager.getInstance().remove( this );
			}
		}
		else
		{
			// The application context is passed because the background task can outlive whatever
			// started navigation.
			generateNotificationAsync( TheChurchApp.getAppContext() );
		}
	}

	@Override
	public void readFromParcel( Parcel source )
	{
		super.readFromParcel( source );

		// These fields must be read in the same order writeToParcel writes them, after the
		// superclass fields; the content (title, body, actions, images) comes back from its JSON.
		metricsUrl = source.readString();
		subtype = source.readString();
		parseJson( source.readString() );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );

		dest.writeString( metricsUrl );
		dest.writeString( subtype );
		dest.writeString( toJson() );
	}
}
