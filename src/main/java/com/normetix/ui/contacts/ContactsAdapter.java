/*
 * Binds a cursor of phone contact rows into list items that show an avatar, name, phone type
 * label, formatted number and a classification button, and highlights the current search term in
 * the name and number. An AlphabetIndexer over the same cursor backs the fast-scroll sections, and
 * swapCursor keeps the two in step. Each row's ViewHolder inflates an action bar on demand, and
 * its buttons carry IntentProviders chosen from the row's classification and TangoConfigManager
 * settings. Tapping the classification button either opens a ClassificationDialog or flips the
 * classification in place and reports it to the OnContactsAction listener.
 */
package com.normetix.ui.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AlphabetIndexer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;

import com.normetix.utils.Compatibility;
import com.normetix.utils.contacts.ColorGenerator;
import com.normetix.utils.contacts.TextDrawable;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.classification.ClassificationDialog;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoPhoneNumberUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class ContactsAdapter extends CursorAdapter implements SectionIndexer {
	/**
	 * Cached from the constructor's context so newView does not look up an inflater for every row.
	 */
	private LayoutInflater mInflater;
	/**
	 * Built with a null cursor; it has no data until swapCursor hands it the adapter's cursor.
	 */
	private AlphabetIndexer mAlphabetIndexer;
	/**
	 * Both highlight spans are single instances reused for every row.
	 */
	private TextAppearanceSpan highlightTextSpan;
	private CharacterStyle highlightStyle;
	private ImageLoader mImageLoader;
	/**
	 * Stored lowercased, or as an empty string when no term is set, so indexOfSearchQuery treats
	 * the empty value as "no highlight".
	 */
	private String mSearchTerm;
	
	/**
	 * Stays null until setOnCallLogActionListener is called, and both click listeners check for
	 * null before using it.
	 */
	private OnContactsAction callLogActionListener = null;
	
	public ContactsAdapter(Context context, ImageLoader imageLoader) {
		super(context, null, 0);

	
		mImageLoader = imageLoader;
		highlightStyle = new ForegroundColorSpan(0xFF33B5E5);
		mInflater = LayoutInflater.from(context);
		final String alphabet = context.getString(R.string.alphabet);

		// index of the sorted column in the cursor
		mAlphabetIndexer = new AlphabetIndexer(null,
				4, alphabet);
		highlightTextSpan = new TextAppearanceSpan(context,
				R.style.searchTextHiglight);
	}
	
	public void setOnCallLogActionListener(OnContactsAction lsn) {
		callLogActionListener = lsn;
	}

	/**
	 * Lowercases the term for highlighting, using null or empty text as no term, then runs the
	 * adapter's filter with the text as given.
	 */
	public final void setSelectedText(String text) {
		if (!TextUtils.isEmpty(text)) {
			mSearchTerm = text.toLowerCase();
		} else {
			mSearchTerm = "";
		}
		if (!TextUtils.isEmpty(text) && text.length() < 1) {
			mSearchTerm = "";
		} else {
			getFilter().filter(text);
		}
	}
	
	/**
	 * Shared by both click listeners below, so a tap on either one blocks a tap on the other for
	 * one second.
	 */
	private  long mLastClickTime = 0;
	/**
	 * Debounces taps: it returns false within 1000 ms of the last accepted tap and restarts the
	 * window only when it returns true.
	 */
	public boolean isClickable() {
	    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
	        return false;
	    }
	    mLastClickTime = SystemClock.elapsedRealtime();
	    return true;
	}
	
	/**
	 * Reads the number as displayed in the row and asks the listener to place the call with
	 * account id 1.
	 */
	private final View.OnClickListener mCallActionListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (isClickable() == true) 
			{
				// The tag holds the row's ViewHolder, which bindView sets on the classification
				// button.
				ViewHolder holder = (ViewHolder) v.getTag();
				String text = holder.number.getText().toString();
	
				if (callLogActionListener != null) {
					callLogActionListener.placeCall(text, 1L);
				}
			}
		}	
	
	};
	private final View.OnClickListener mIdentityActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isClickable() == true) { 
				ViewHolder holder = (ViewHolder) v.getTag();
				String tempnumber = holder.number.getText().toString();
				String number = tempnumber;
				String name = holder.name.getText().toString();
				
				// Strips every non-digit, so a shown number such as "+1 (555) 010-0000" is passed
				// on as "15550100000".
				number = number.replaceAll("\\D+","");
				int identity = holder.identityInt;
				if(TangoConfigManager.showCallingPrompt())
					new ClassificationDialog(App.context).setOldClassification(holder.identityInt).setName(name).setNumber(number).show();
				else
				{
					// toggle between the two classifications
					if (identity == 1)
					{
						holder.identity.setImageResource(R.drawable.ic_action_communication_business);
						identity = 0;
					} else {
						holder.identity.setImageResource(R.drawable.ic_action_communication_personal_holo_dark);
						identity = 1;
					}
					
					// Written back to the holder so the next tap and bindActionButtons see the new
					// classification without a rebind.
					holder.identityInt = identity;
					
					if (callLogActionListener != null) {
						callLogActionListener.updateCallLogs(number, identity, name);
					}
				}
			}
		}
	};
	
	/**
	 * Compares both strings lowercased in the default locale and returns the match offset. For
	 * example, "Anna Smith" with term "smi" gives 5, and no term gives -1.
	 */
	private int indexOfSearchQuery(String displayName) {
		if (!TextUtils.isEmpty(mSearchTerm)) {
			return displayName.toLowerCase(Locale.getDefault()).indexOf(
					mSearchTerm.toLowerCase(Locale.getDefault()));
		}
		return -1;
	}

	@Override
	public View newView(Context mContext, Cursor mCursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.contact_list_item, parent,
				false);
		final ViewHolder holder = new ViewHolder();
		holder.rootView = view;
		holder.primaryActionView = view.findViewById(R.id.primary_action_view);
		holder.icon = (QuickContactBadge) view.findViewById(R.id.photo);
		holder.name = (TextView) view.findViewById(R.id.contact);
		holder.label = (TextView) view.findViewById(R.id.phone_number_type);
		holder.number = (TextView) view.findViewById(R.id.phone_number);
		holder.identity = (ImageButton) view.findViewById(R.id.contacts_classification);
		view.setTag(holder);
		return view;
	}

	/**
	 * Keeps a row's views and its current contact data, and handles clicks on the action bar
	 * buttons itself.
	 */
	public class ViewHolder implements View.OnClickListener {
		public View callContactButtonView;
		public View sendMessageView;
		public View sendBusinessMessageView;
		public View detailsButtonView;
		QuickContactBadge icon;
		TextView name;
		TextView label;
		TextView number;
		ImageButton identity;
		ImageButton callAction;
		int identityInt;
		View primaryActionView;
		View divider;
		View actionsView;
		View rootView;
		String contactNumber;
		long contactID;
		
		/**
		 * A ViewStub replaces itself once inflated, so the stub is found only on the first call
		 * and later calls just rebind the existing buttons.
		 */
		public void inflateActionViewStub() {
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.contact_entry_actions_stub);
			if (stub != null) {
					actionsView = stub.inflate();
					callContactButtonView = actionsView.findViewById(R.id.call_action);
					callContactButtonView.setOnClickListener(this);
					sendMessageView = actionsView.findViewById(R.id.send_message_action);
					sendMessageView.setOnClickListener(this);
					sendBusinessMessageView = actionsView.findViewById(R.id.send__business_message_action);
					sendBusinessMessageView.setOnClickListener(this);
					detailsButtonView = actionsView.findViewById(R.id.details_action);
					detailsButtonView.setOnClickListener(this);
				
			}
			bindActionButtons();
		}
		
		/**
		 * Runs only after the stub has been inflated, since it uses the button fields unchecked.
		 * Each visible button is tagged with the IntentProvider that onClick later uses.
		 */
		private void bindActionButtons() {
			detailsButtonView.setVisibility(View.VISIBLE);
			detailsButtonView.setTag(IntentProvider.getViewContactIntentProvider(contactID));
			callContactButtonView.setVisibility(View.VISIBLE);
			callContactButtonView.setTag(IntentProvider.getTangoOutgoingCallIntentProvider(contactNumber));
			TextView callActionLabel = (TextView)(callContactButtonView.findViewById(R.id.call_action_text));
			TextView banActionLabel = (TextView)(sendBusinessMessageView.findViewById(R.id.bus_msg_action_text));
			
			// Identity 0, or a corporate-only account, labels the call with the business line, and
			// any other identity shows plain "Call".
			if(identityInt == 0 || TangoConfigManager.isAccountCorpOnly())
			{
				callActionLabel.setText("Call via "+ TangoConfigManager.getBusinessLineLabel());
			}
			else
				callActionLabel.setText("Call");
			
			// Personal SMS is offered only for identity 1 on an account that is not
			// corporate-only.
			if(identityInt != 1 || TangoConfigManager.isAccountCorpOnly())
			{
				sendMessageView.setVisibility(View.GONE);
			}
			else
			{
				sendMessageView.setTag(IntentProvider.getSendSmsIntentProvider(contactNumber));
				sendMessageView.setVisibility(View.VISIBLE);
			}
			
			// A business message needs messaging support plus either identity 0 or a
			// corporate-only account.
			if(TangoConfigManager.isMessagingSupported() && (identityInt == 0 || TangoConfigManager.isAccountCorpOnly()))
			{
				banActionLabel.setText("Message via "+ TangoConfigManager.getBusinessLineLabel());
				sendBusinessMessageView.setTag(IntentProvider.getBusinessMessageIntentProvider(contactNumber, ""));
				sendBusinessMessageView.setVisibility(View.VISIBLE);
			}
			else
			{
				sendBusinessMessageView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Hiding before anything has been shown does nothing, because actionsView is still null.
		 */
		public void showActions(boolean show) {
			if(show) {
				inflateActionViewStub();
				actionsView.setVisibility(View.VISIBLE);
				actionsView.setAlpha(1.0f);
			} else if (actionsView != null){
				actionsView.setVisibility(View.GONE);
			}
		}


		@Override
		public void onClick(View v) {
			IntentProvider intentProvider = (IntentProvider) v.getTag();
			// The call button's intent is sent as a broadcast, while the other buttons start an
			// activity.
			if(v.getId() == R.id.call_action)
			{
				App.context.sendBroadcast(intentProvider.getIntent(App.context));
			}
			else if (intentProvider != null) {
				Intent intent = intentProvider.getIntent(App.context);
				App.context.startActivity(intent);
			}
		}
	}

	public interface OnContactsAction {
		void placeCall(String number, Long accountId);
		void updateCallLogs(String callId, int identityInt, String name);
	}
	
	@Override
	public void bindView(View mView, Context mContext, Cursor mCursor) {
		final View view = mView;
		final Context context = mContext;
		final Cursor cursor = mCursor;
		
		String name = "";
		String number = "";
		Long identifier = null;
		String photoUri = "";
		
		Utils.hasHoneycomb();

		name = cursor.getString(cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
		number = cursor.getString(cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		identifier = cursor.getLong(cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, identifier);
		
		final int indexPhotoUri = 3;
		// Column 3 is read by position rather than by name, so the query's projection must keep
		// the photo column there.
		photoUri = cursor.getString(indexPhotoUri);
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.contactNumber = number;
		holder.contactID = identifier;
		// A recycled row may still have its action bar open from an earlier contact.
		if(holder.actionsView != null)holder.actionsView.setVisibility(View.GONE);
		int identity = TangoCallLogUtils.getInstance().getIdentityListIdentity(holder.contactNumber);
		// When the calling prompt is on, the explicit classification replaces the identity-list
		// value, and -1 is shown with a question-mark icon.
		if(TangoConfigManager.showCallingPrompt())
		{
			identity = TangoCallLogUtils.getInstance().isNumberClassified(holder.contactNumber);
			if(identity == -1)
				holder.identity.setImageResource(R.drawable.ic_account_question_grey600_24dp);
			
		}
		if (identity == 0)
			holder.identity.setImageResource(R.drawable.ic_action_communication_business);
		if (identity == 1)
			holder.identity.setImageResource(R.drawable.ic_action_communication_stay_current_portrait);
		holder.identityInt =  identity;
		holder.identity.setTag(holder);
		holder.identity.setOnClickListener(mIdentityActionListener);
		
		// The classification button is shown only while multiline is active. The value above is
		// still bound so it is correct when the button appears.
		holder.identity.setVisibility(TangoConfigManager.isMultilineActive() ? View.VISIBLE : View.GONE);
		
		ImageView icon = holder.icon;
		ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;
		
		
		// Uses the first character both as the letter drawn and as the key for its color, so names
		// that start with the same character get the same color.
		if (!TextUtils.isEmpty(name))
    	{
    		String first = name.substring(0, 1);
    		int color = mColorGenerator.getColor(first);
    		int height = icon.getHeight();
    		int width = icon.getWidth();
    		int size1 = height;
    		if(width < height)
    		{
    			size1 = (width/3);
    		}
    		else
    			size1 = (height/3);
    		TextDrawable drawable = TextDrawable.builder().buildRound(first, color);
    			icon.setImageDrawable(drawable);
    	}
		else
		{
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_person_white_padding);
			icon.setImageDrawable(drawable);
		}
		
		CharSequence label = "";
		int typeIndex = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		int labelIndex = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
		// Phone.getTypeLabel uses the custom label text when the type is the custom type. If
		// either column is missing, the label stays empty.
		if ((labelIndex != -1) && (typeIndex != -1)) {
			final int index = labelIndex;
			final String customLabel = cursor.getString(index);
			final int indexType = typeIndex;
			final int type = cursor.getInt(indexType);
			label = ContactsContract.CommonDataKinds.Phone
					.getTypeLabel(context.getResources(), type,
							customLabel);
		}

		holder.name.setText(name);
		holder.label.setText(label);
		
		// Display Highlight text of search term
		int res = indexOfSearchQuery(name);
		if (res == -1) {
			holder.name.setText(name);
		} else {
			final SpannableString highlightedName = new SpannableString(name);
			// The span covers the search term's length from the match, so "smi" found at 5 covers
			// offsets 5 to 8.
			highlightedName.setSpan(highlightTextSpan, res, res
					+ mSearchTerm.length(), 0);
			highlightedName.setSpan(highlightStyle, res, res
					+ mSearchTerm.length(), 0);
			holder.name.setText(highlightedName);
		}

		// The offset is found in the display-formatted number, the text the span is applied to.
		final String displayNumber = TangoPhoneNumberUtils.getInstance().tangoNormalizeNumberForDisplay(number, false);
		res = indexOfSearchQuery(displayNumber);
		if (res == -1) {
			holder.number.setText(displayNumber);
		} else {
			final SpannableString highlightedNumber = new SpannableString(displayNumber);
			highlightedNumber.setSpan(highlightTextSpan, res, res
					+ mSearchTerm.length(), 0);
			highlightedNumber.setSpan(highlightStyle, res, res
					+ mSearchTerm.length(), 0);
			holder.number.setText(highlightedNumber);
		}

		// Tapping the badge opens the quick contact view for the row's contact id.
		holder.icon.assignContactUri(contactUri);
		if (Compatibility.isCompatible(21)) {
			holder.icon.setOverlay(null);
		}
		// A non-null photo URI replaces the letter avatar with a circular crop of the loaded
		// thumbnail.
		if (photoUri != null) {
			Bitmap bitmap = loadContactPhotoThumbnail(photoUri);
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
	        roundedBitmapDrawable.setCircular(true);
	        holder.icon.setImageDrawable(roundedBitmapDrawable);
		}
	}
	
	/**
	 * On Honeycomb and later the string is parsed as a photo URI. On earlier versions it is used
	 * as a contact id to build the contact's photo directory URI.
	 */
	private Bitmap loadContactPhotoThumbnail(String photoData) {
		// Get the Uri of the thumbnail
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			uri = Uri.parse(photoData);
			
		}
		else {
			uri = Uri.withAppendedPath(
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData),
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY); 
		}
		
		
		AssetFileDescriptor afd = null;
		// Try to load the thumbnail
		Bitmap thumbnail = null;
		try {
			// Opened read-only. A missing photo throws FileNotFoundException, which leaves the
			// result null.
			afd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = afd.getFileDescriptor();
			if (fileDescriptor != null) {
				thumbnail = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
			}           
		} catch (FileNotFoundException e) {
			// No thumbnail available
		} finally {
			// The descriptor is closed on every path, and a failure while closing is ignored so
			// the decoded bitmap is still returned.
			if (afd != null) {        
				try { 
					afd.close(); 
				} catch (IOException e) {} 
			}      
		}  
		return thumbnail;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The indexer is updated before super so the section lookups use the same cursor the list
		// now shows.
		mAlphabetIndexer.setCursor(cursor);
		return super.swapCursor(cursor);
	}

	@Override
	public int getCount() {
		// Returns 0 while no cursor is set, before the first swapCursor.
		if (getCursor() == null) {
			return 0;
		}
		return super.getCount();
	}

	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no cursor, both section lookups return section or position 0 instead of asking the
		// indexer.
		if (getCursor() == null) {
			return 0;
		}
		return mAlphabetIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (getCursor() == null) {
			return 0;
		}
		return mAlphabetIndexer.getSectionForPosition(position);
	}

}
