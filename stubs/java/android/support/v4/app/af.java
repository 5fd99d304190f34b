/*
 * Stand-in for the support library's notification builder under the short name the service
 * calls, built over android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class af {

	private final Notification.Builder builder;

	public af(Context context) {
		builder = new Notification.Builder(context);
	}

	/** Content title */
	public af a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Content text */
	public af b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Ticker text */
	public af c(CharSequence ticker) {
		builder.setTicker(ticker);
		return this;
	}

	/** Small icon */
	public af a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** Ongoing */
	public af a(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}

	/** Cancelled when tapped */
	public af b(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
		return this;
	}

	/** Default sound, vibration or lights */
	public af b(int defaults) {
		builder.setDefaults(defaults);
		return this;
	}

	public af a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public af a(RemoteViews views) {
		builder.setContent(views);
		return this;
	}

	public Notification a() {
		return builder.build();
	}
}
