/*
 * Binds rows of a message cursor to chat-bubble list items: outgoing messages go in a right-hand
 * bubble, and incoming ones go in a left-hand bubble with a contact avatar. newView creates each
 * row and stores a holder for its badge view as the row's tag. bindView reads that tag back, wraps
 * the cursor row in a SipMessage, looks up caller info for the sender, and then fills the text,
 * timestamp and avatar. The colour generator picks an incoming colour from the first letter of the
 * caller's display name, and that colour tints both the bubble and the letter avatar. When a
 * contact photo URI is known, the decoded photo replaces the letter avatar.
 */
package com.normetix.ui.messages;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.normetix.api.SipMessage;
import com.normetix.models.CallerInfo;
import com.normetix.utils.Compatibility;
import com.normetix.utils.contacts.ColorGenerator;
import com.normetix.utils.contacts.TextDrawable;
import com.normetix.widgets.contactbadge.QuickContactBadge;
import com.cydefen.R;
import com.cydefen.utils.TangoCallLogUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageAdapter extends ResourceCursorAdapter {
	/**
	 * Callers must use the returned wrapper, because the tint is set on the wrapper and not on the
	 * drawable passed in.
	 */
	public Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
		// mutated, so a tint stays on this drawable and not on all that share its state
		Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintList(wrappedDrawable, colors);

		return wrappedDrawable;
	}

	/**
	 * Shared by every adapter instance; in an English locale, a message at 3:05 PM on 7 January
	 * formats as "3:05 PM, Jan 07".
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm a, MMM dd");

	/**
	 * newView stores this holder as the row view's tag, so bindView can reach the badge without
	 * another lookup.
	 */
	public static final class MessageListItemViews {
		TextView contentView;
		android.widget.QuickContactBadge quickContactView;
	}

	TextAppearanceSpan mTextSmallSpan;

	/**
	 * Caller info for the device's own user, loaded once when the adapter is created.
	 */
	private CallerInfo personalInfo;

	/**
	 * Flags of 0 mean the adapter neither requeries automatically nor registers a content observer
	 * on the cursor.
	 */
	public MessageAdapter(Context context, Cursor cursor) {
		super(context, R.layout.message_list_item, cursor, 0);
		mTextSmallSpan = new TextAppearanceSpan(context, android.R.style.TextAppearance_Small);

		this.personalInfo = CallerInfo.getCallerInfoForSelf(this.mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MessageListItemViews views = (MessageListItemViews) view.getTag();
		SipMessage msg = new SipMessage(cursor);

		String number = msg.getRemoteNumber();
		long dateInMillisecond = msg.getDate();
		String bodyContent = msg.getBodyContent();
		String mimeType = msg.getMimeType();
		int type = msg.getType();
		// Formatted first, so the status checks below can replace it or put text in front of it.
		String dateString = dateFormatter.format(new Date(dateInMillisecond));

		// The result is dereferenced directly below, so this lookup must return an object even for
		// unknown senders.
		CallerInfo info = TangoCallLogUtils.getInstance().getCallerInfo(msg.getFullFrom());
		// Holds the first character of the caller's display name, for example "A" for a name
		// starting with A; it stays empty when no name is known.
		String emailHash = "";
		ImageView AlturQuickContactBadge = views.quickContactView;
		ColorGenerator generator = ColorGenerator.MATERIAL;
		if (!TextUtils.isEmpty(info.displayName)) {
			emailHash = info.displayName.substring(0, 1);
		}
		int color = generator.getColor(emailHash);

		TextView lefttext = (TextView) view.findViewById(R.id.lefttext);
		TextView righttext = (TextView) view.findViewById(R.id.righttext);
		Resources resources = context.getResources();
		// Each side loads its own copy of the drawable, and tintDrawable mutates it, so the two
		// tints do not overwrite each other.
		Drawable leftdrawable1 = resources.getDrawable(R.drawable.mychatfr);
		Drawable rightdrawable1 = resources.getDrawable(R.drawable.mychatfr);

		Drawable left_tintedDrawable = tintDrawable(leftdrawable1, ColorStateList.valueOf(color));

		// Outgoing bubbles use a fixed theme colour rather than the caller's colour.
		Drawable right_tintedDrawable = tintDrawable(rightdrawable1, ColorStateList.valueOf(mContext.getResources().getColor(R.color.tango_primary_light)));
		lefttext.setBackgroundDrawable(left_tintedDrawable);
		righttext.setBackgroundDrawable(right_tintedDrawable);

		TextView lefttexttimestamp = (TextView) view.findViewById(R.id.lefttexttimestamp);
		TextView righttexttimestamp = (TextView) view.findViewById(R.id.righttexttimestamp);
		// Types 6 and 7 show "Sending..." instead of the time; type 5 puts the error text on its
		// own line above the time, giving "<error>\n3:05 PM, Jan 07".
		if ((type == 6) || type == 7) {
			dateString = "Sending...";
		} else if (type == 5) {
			dateString = msg.getErrorContent() + "\n" + dateString;
		}
		// Both branches set every visibility explicitly, because rows are recycled: a row that
		// last showed an outgoing message must hide its right bubble when it is reused for an
		// incoming one.
		if (msg.isOutgoing()) {
			righttext.setVisibility(View.VISIBLE);
			righttexttimestamp.setVisibility(View.VISIBLE);
			righttexttimestamp.setText(dateString);
			righttext.setText(formatMessage(number, bodyContent, mimeType, dateString, false));
			lefttext.setText("");
			lefttext.setVisibility(View.GONE);
			lefttexttimestamp.setVisibility(View.GONE);

		} else {
			lefttext.setVisibility(View.VISIBLE);
			lefttexttimestamp.setVisibility(View.VISIBLE);
			lefttexttimestamp.setText(dateString);
			lefttext.setText(formatMessage(number, bodyContent, mimeType, dateString, false));
			righttext.setText("");
			righttext.setVisibility(View.GONE);
			righttexttimestamp.setVisibility(View.GONE);

		}

		// Only incoming rows show the badge.
		if (msg.isOutgoing()) {
			views.quickContactView.setVisibility(View.GONE);
		} else {
			setPhotoSide(views, QuickContactBadge.ArrowPosition.RIGHT);
			views.quickContactView.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(emailHash)) {
				int height = AlturQuickContactBadge.getHeight();
				int width = AlturQuickContactBadge.getWidth();
				int adjustedRadius;

				if (width < height) {
					adjustedRadius = width / 3;
				} else {
					adjustedRadius = height / 3;
				}
				// A round avatar showing the letter, drawn in the same colour as the incoming
				// bubble.
				TextDrawable drawable = TextDrawable.builder().buildRound(emailHash, color);
				AlturQuickContactBadge.setImageDrawable(drawable);
			} else {
				// no letter: a recycled row drops the avatar it showed
				AlturQuickContactBadge.setImageDrawable(null);
			}

			//fullcolor support setOverlay
			if (Compatibility.isCompatible(21)) {
				// The badge offers this call only from API 21, which is why it sits behind the
				// version check.
				views.quickContactView.setOverlay(null);
			}

			// A known contact photo replaces the letter avatar set just above.
			if (info.photoUri != null) {

				Bitmap bitmap = loadContactPhotoThumbnail(info.photoUri.toString());

				RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
				roundedBitmapDrawable.setCircular(true);
				views.quickContactView.setImageDrawable(roundedBitmapDrawable);
			}


		}

	}

	private Bitmap loadContactPhotoThumbnail(String photoData) {
		// Creates an asset file descriptor for the thumbnail file.
		AssetFileDescriptor afd = null;
		Bitmap thumbnailBitmap = null;
		// try-catch block for file not found
		try {
			// Creates a holder for the URI.
			Uri thumbUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				thumbUri = Uri.parse(photoData);
			} else {
				final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
						photoData);
				thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			}
			// Retrieves a file descriptor from the provider.
			afd = mContext.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

			// Gets a FileDescriptor from the AssetFileDescriptor.
			FileDescriptor fileDescriptor = afd.getFileDescriptor();
			// Decode the photo file and return the result as a Bitmap
			// If the file descriptor is valid
			if (fileDescriptor != null) {
				// Decodes the bitmap
				thumbnailBitmap =
						BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
			}
			// If the file isn't found, no photo is returned
		} catch (FileNotFoundException e) {
		} finally {
			// In all cases, close the asset file descriptor
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
		// Stays null when the file is not found or the descriptor is null.
		return thumbnailBitmap;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The superclass inflates the layout given to the constructor.
		View view = super.newView(context, cursor, parent);

		MessageListItemViews views = new MessageListItemViews();
		views.quickContactView = (android.widget.QuickContactBadge) view.findViewById(R.id.quick_contact_photo);
		// bindView casts this tag back, so every row this adapter inflates must carry it.
		view.setTag(views);

		return view;
	}

	/**
	 * Builds the shown text from the body alone: HTML bodies are rendered with a leading newline,
	 * other bodies are appended as they are, and a null or empty body gives empty text.
	 */
	private CharSequence formatMessage(String address, String body, String mimeType,
									   String date, boolean incoming) {

		SpannableStringBuilder buf = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(body)) {
			if (mimeType != null && "text/html".equals(mimeType)) {
				buf.append('\n');
				buf.append(Html.fromHtml(body));
			} else {
				buf.append(body);
			}
		}

		return buf;
	}

	private void setPhotoSide(MessageListItemViews views, QuickContactBadge.ArrowPosition side) {
	}

}
