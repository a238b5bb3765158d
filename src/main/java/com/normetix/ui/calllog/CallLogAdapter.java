/*
 * Turns call-log cursor rows into list rows, where consecutive rows are grouped through
 * CallLogGroupBuilder, which calls back addGroup. Every inflated row gets a CallRowInfos holder as
 * its tag in findAndCacheViews. bindView then fills that holder from the cursor and from the
 * caller info returned by TangoCallLogUtils. Click listeners read the holder to expand an inline
 * action card, to switch the row between business and personal identity, or to place a call
 * through OnCallLogAction. The action card comes from a ViewStub that is inflated only when
 * needed, and each of its buttons carries an IntentProvider tag that CallRowInfos.onClick turns
 * into a broadcast or an activity start.
 */
package com.normetix.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.utils.Compatibility;
import com.normetix.utils.contacts.ColorGenerator;
import com.normetix.utils.contacts.TextDrawable;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * All three row kinds from GroupingListAdapter (standalone, group header and child) use one layout
 * and one bind routine; only the group header passes a count above one.
 */
public class CallLogAdapter extends GroupingListAdapter implements CallLogGroupBuilder.GroupCreator {

	protected static final String THIS_FILE = "CallLogAdapter";
	private final Context mContext;
	private final CallFetcher mCallFetcher;
	/**
	 * When false, rows show the divider instead of the action icons, and a primary click opens
	 * details instead of the action card.
	 */
	private boolean showActions = true;
	private final CallLogListItemHelper mCallLogViewsHelper;
	private final CallLogGroupBuilder mCallLogGroupBuilder;
	private boolean debug = false;

	/**
	 * showCallAction goes both to this field and to the list item helper, so the two agree on
	 * whether actions are shown; the group builder gets this adapter as its GroupCreator.
	 */
	public CallLogAdapter(Context context, CallFetcher callFetcher, boolean showCallAction) {
		super(context);

		mContext = context;
		mCallFetcher = callFetcher;
		showActions = showCallAction;

		final Resources resources = mContext.getResources();
		PhoneCallDetailsHelper mPhoneCallDetailsHelper = new PhoneCallDetailsHelper(
				resources);
		mCallLogViewsHelper = new CallLogListItemHelper(mPhoneCallDetailsHelper,
				context, showActions);
		mCallLogGroupBuilder = new CallLogGroupBuilder(this);
	}

	/**
	 * Stays null until setOnCallLogActionListener is called; the primary and call handlers skip
	 * the callback while it is null.
	 */
	private OnCallLogAction callLogActionListener = null;

	
	  /**
     * Sets the listener for call log actions.
     *
     * @param l The new call log action listener.
     */
    public void setOnCallLogActionListener(OnCallLogAction l) {
    	callLogActionListener = l;
    }
	
	/**
	 * updateCallLogs receives every call id of the row and the new identity (0 or 1); viewDetails
	 * receives the list position and those ids; placeCall receives the raw number and account id.
	 */
	public static interface OnCallLogAction{
		public void updateCallLogs(long[] callIds, int identity, String number, String name);
		public void viewDetails(int position, long[] callIds);
		public void placeCall(String number, Long accId);
	}
	
	/**
	 * Requests updates to the data used to show a list of call history.
	 */
	public interface CallFetcher {
		/**
		 * Requests an update to the data used to show a list of call history.
		 */
		public void fetchCalls();
		public void reloadCalls();
	}

    /** Listener for the primary action in the list. */
    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the CallRowInfos holder attached in findAndCacheViews and refreshed on
            // every bind.
            CallRowInfos tag = (CallRowInfos) view.getTag();
            // Without actions the click only forwards to viewDetails, and no card is ever
            // inflated.
            if (!showActions){
            	if (callLogActionListener != null && tag != null) {
					callLogActionListener.viewDetails(tag.position, tag.callIds);	
				}
            	return;
            }
            
            // A null actionsView means the stub has not been inflated for this row view yet.
            if (tag.actionsView == null) {
                // Expand the action card.
                tag.inflateActionViewStub();
            } else if (tag.actionsView != null) {
                // Hide the action card if it's already visible.
                boolean isShown = (tag.actionsView.getVisibility() != View.GONE);
                if (!isShown) {
                	// If the stub is no longer found in the row, inflateActionViewStub only runs
                	// bindActionButtons, so the card's buttons are refreshed for the entry now
                	// bound before it is shown.
                	tag.inflateActionViewStub();
                   
                	tag.actionsView.setVisibility(View.VISIBLE);
                } else {
                    tag.actionsView.setVisibility(View.GONE);
                }
            }
        }
    };
    
    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {

        public void onClick(View view) {
        	// This handler shares the debounce timestamp with the call button, so a toggle within
        	// one second of an accepted call click is ignored.
        	if(isClickable()){
	            final CallRowInfos tag = (CallRowInfos)view.getTag();
	
	            // Toggles between business (0) and personal (1); ambiguous (-1) becomes personal
	            if(tag.identity != 0 && tag.identity != -1)
	            {
	                ((ImageView)view).setImageResource(R.drawable.ic_action_communication_business_holo_dark);
	                // The holder is updated in place so that a card inflated later labels its
	                // buttons for the new identity; the next bind replaces it with the value
	                // looked up again.
	                tag.identity = 0;
	               
	                // All call ids of a group are passed, so the whole group is reclassified at
	                // once.
	                callLogActionListener.updateCallLogs(tag.callIds, 0, tag.number, tag.name);            
	            } else
	            {
	                ((ImageView)view).setImageResource(R.drawable.ic_action_communication_personal_holo_dark);
	                tag.identity = 1;
	                callLogActionListener.updateCallLogs(tag.callIds, 1, tag.number, tag.name);
	            }
        	}

        }

    };
	  /**
	   * Minimum gap in milliseconds between accepted clicks, measured against
	   * SystemClock.elapsedRealtime.
	   */
	  private static final long CLICK_DELAY = 1000;
	   /**
	    * Shared by the identity toggle, call tap and call long-press handlers; starting at 0 lets
	    * the first click through once uptime exceeds one second.
	    */
	   private long mLastClickTime = 0;
	private final View.OnClickListener mCallActionListener = new View.OnClickListener() {

		public void onClick(View view) {
			if(isClickable()){
			final CallRowInfos tag = (CallRowInfos) view.getTag();
			
			if (callLogActionListener != null) {
				callLogActionListener.placeCall(tag.number, tag.accId);	
			}
			}
		}

	};
	/**
	 * A long press places the call just like a tap, and returning true consumes the press even
	 * when the debounce rejects it.
	 */
	private final View.OnLongClickListener mCallActionLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View view) {
			if(isClickable()){
			final CallRowInfos tag = (CallRowInfos) view.getTag();
			
			if (callLogActionListener != null) {
				callLogActionListener.placeCall(tag.number, tag.accId);	
			}
			}
			return true;
		}

	};

	/**
	 * Only an accepted click moves the timestamp. Example: a click at 5000 ms is accepted; one at
	 * 5600 gives 600 < 1000 and is rejected while the stamp stays at 5000; one at 6000 is
	 * accepted.
	 */
	public boolean isClickable() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DELAY) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
	@Override
	protected void onContentChanged() {
		// A content change does not requery here; it asks the host, through CallFetcher, to fetch
		// again.
		mCallFetcher.fetchCalls();
	}

	@Override
	protected void addGroups(Cursor cursor) {
		// The builder walks the cursor and reports each run of rows back through addGroup.
		mCallLogGroupBuilder.addGroups(cursor);
	}

	@Override
	public View newStandAloneView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		// Listeners and the holder are attached once per inflated view; binding only refreshes the
		// holder's data.
		findAndCacheViews(view);
		return view;
	}

	@Override
	public void bindStandAloneView(int position, View view, Context context,
			Cursor cursor) {
		// Standalone and child rows are bound with count 1, so only their own call id and type are
		// collected.
		bindView(position, view, cursor, 1);
	}

	@Override
	public View newChildView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		findAndCacheViews(view);
		return view;
	}

	@Override
	public void bindChildView(int position, View view, Context context,
			Cursor cursor) {
		bindView(position, view, cursor, 1);
	}

	@Override
	public View newGroupView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		findAndCacheViews(view);
		return view;
	}

	@Override
	public void bindGroupView(int position, View view, Context context,
			Cursor cursor, int groupSize, boolean expanded) {
		// The group header passes groupSize, so the ids and call types cover every row in the
		// group.
		bindView(position, view, cursor, groupSize);
	}

	private void findAndCacheViews(View view) {
		// Get the views to bind to
		CallRowInfos views = new CallRowInfos();
		views.quickContactView = (QuickContactBadge) view.findViewById(R.id.quick_contact_photo);
		views.primaryActionView = view.findViewById(R.id.primary_action_view);
		views.secondaryActionView = (ImageView) view.findViewById(R.id.secondary_action_icon);
		views.callActionView = (ImageView) view.findViewById(R.id.call_action_icon);
		views.dividerView = view.findViewById(R.id.divider);
		views.phoneCallDetailsViews = PhoneCallDetailsViews.fromView(view);
		views.rootView = view;
		// Left null so that the first primary click inflates the action card.
		views.actionsView = null;
		
		views.primaryActionView.setLongClickable(true);
		views.primaryActionView.setOnClickListener(mPrimaryActionListener);
		
		views.secondaryActionView.setOnClickListener(mSecondaryActionListener);
		views.callActionView.setOnClickListener(mCallActionListener);
		views.callActionView.setOnLongClickListener(mCallActionLongClickListener);
		

		// bindView reads this tag back, so every view it binds must have been created by one of
		// the new*View methods.
		view.setTag(views);
	}

	/**
	 * Binds the views in the entry to the data in the call log.
	 * 
	 * @param view
	 *            the view corresponding to this calllog entry
	 * @param c
	 *            the cursor pointing to the entry in the call log
	 * @param count
	 *            the number of entries in the current item, greater than 1 if
	 *            it is a group
	 */
	private void bindView(int position, View view, Cursor c, int count) {
		final CallRowInfos views = (CallRowInfos) view.getTag();

		// A recycled view may still show the card of an earlier entry, so it is collapsed before
		// the new data is bound.
		if(views.actionsView != null){
			views.actionsView.setVisibility(View.GONE);
		}
		views.primaryActionView.setVisibility(View.VISIBLE);
		
		final String number = c.getString(c.getColumnIndex("number"));
		final long date = c.getLong(c.getColumnIndex("date"));
		final long duration = c.getLong(c.getColumnIndex("duration"));
		final Long accountId = c.getLong(c.getColumnIndex("account_id"));
		final String name = c.getString(c.getColumnIndex("name")); 
		CallerInfo callerInfo =  TangoCallLogUtils.getInstance().getCallerInfo(number);
		
		// Without caller info the method returns before any holder field or view is updated.
		if(callerInfo == null)
			return;
		// With the calling prompt enabled, the identity-list value is replaced by the result of
		// isNumberClassified for the same number.
		int identity =  TangoCallLogUtils.getInstance().getIdentityListIdentity(callerInfo.phoneNumber);
		if(TangoConfigManager.showCallingPrompt())
			identity =  TangoCallLogUtils.getInstance().isNumberClassified(callerInfo.phoneNumber);
		
		// getCallIds reads forward over the group's rows and restores the cursor, so later column
		// reads still see the first row.
		long[] callIds = getCallIds(c, count);
		
		views.callIds = callIds;
		views.position = position;
		views.number = number;
		views.name = name;
		views.accId = accountId;
		views.identity = identity;
		
		// The identity icon needs both actions and an active multiline setup; the call icon needs
		// actions and a non-empty number.
		views.secondaryActionView.setVisibility(showActions && TangoConfigManager.isMultilineActive() ? View.VISIBLE : View.GONE);
		views.callActionView.setVisibility(showActions && !TextUtils.isEmpty(number) ? View.VISIBLE : View.GONE);
		views.dividerView.setVisibility(showActions ? View.GONE : View.VISIBLE);

		// Prefer the name stored in the call log when the caller info only knows the number
		if (callerInfo.name != null && callerInfo.name.equals(callerInfo.phoneNumber)) {
			// The CallerInfo object returned by the lookup is changed in place.
			if (name != null) {
				callerInfo.name = name;
			}
		} else if (callerInfo.name == null) {
			callerInfo.name = name;
		}

		final Uri contactUri = callerInfo.contactContentUri;
		final String contactName = callerInfo.name;
		final int ntype = callerInfo.numberType;
		final String label = callerInfo.phoneLabel;
		
	 	// Starts from the canonical SIP form of the number, and is replaced by the user name
	 	// whenever the number parses as a SIP contact.
	 	String putativeContact = SipUri.getCanonicalSipContact(number, false);
		SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(number);
		if(parsedInfos != null) {
			putativeContact = parsedInfos.userName;
		}
	
		int[] callTypes =  getCallTypes(c,count);
		
		PhoneCallDetails details;
		// Without a contact name, the shorter constructor is used, and number type, label and
		// contact URI are left out of the details.
		if (TextUtils.isEmpty(contactName)) {
			details = new PhoneCallDetails(number, putativeContact, callTypes,
					date, duration, identity);
		} else {
			details = new PhoneCallDetails(number, putativeContact, callTypes,
					date, duration, contactName, ntype, label, contactUri, null, identity);
			
		}

		views.quickContactView.assignContactUri(contactUri);
		ImageView imageView = views.quickContactView;
		ColorGenerator mColorGenerator;
		mColorGenerator = ColorGenerator.MATERIAL ;
		// The avatar shows the first letter of the name on a colour picked from that letter; for
		// example "Alice" gives "A".
		if (!TextUtils.isEmpty(contactName)) {
			String letter = contactName.substring(0, 1);
			int color = mColorGenerator.getColor(letter);

			int maxHeight = imageView.getHeight();
			int maxWidth = imageView.getWidth();
			int radius = maxWidth < maxHeight ? maxWidth / 3 : maxHeight / 3;

			imageView.setImageDrawable(TextDrawable.builder().buildRound(letter, color));
		} else {
			imageView.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_person_white_padding));
		}
		// On API 21 and later the badge's overlay is cleared.
		if(Compatibility.isCompatible(21)){
			views.quickContactView.setOverlay(null);
		}

		mCallLogViewsHelper.setPhoneCallDetails(views, details);
		

		
		// A contact photo, when present, replaces the letter or placeholder avatar that was set
		// above.
		if(callerInfo.photoUri != null)
		{
			Bitmap contactPhotoThumbnail = loadContactPhotoThumbnail(callerInfo.photoUri.toString());
			RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), contactPhotoThumbnail);
			roundedDrawable.setCircular(true);
			views.quickContactView.setImageDrawable(roundedDrawable);
		}	
		
		// Each clickable view gets the same holder so that every listener can read the row's
		// current data.
		views.primaryActionView.setTag(views);
		views.secondaryActionView.setTag(views);
		views.callActionView.setTag(views);
		
	}

	/**
	 * Returns the decoded bitmap, or null when the file is not found or has no descriptor. From
	 * Honeycomb on, the string is parsed as a full URI; before that, it is appended to the
	 * contacts URI and followed by the photo directory. The descriptor is closed in the finally
	 * block in every case.
	 */
	private Bitmap loadContactPhotoThumbnail(String uri) {
		AssetFileDescriptor afd = null;
		 
		// Let's read picture file from Contacts provider.
		try {
		    Uri thumbUri;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        thumbUri =  Uri.parse(uri);
		    } else {
		        final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, uri);
		        thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		    }

		    afd = mContext.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
		 
		    FileDescriptor fileDescriptor = afd.getFileDescriptor();
		 
		    if (fileDescriptor != null) {
		        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
		    }
		} catch (FileNotFoundException e) {
		    // A missing photo is not an error here; control falls through to the null return.
		    ;
		} finally {
		    if (afd != null) {
		        try {
		            afd.close();
		        } catch (IOException e) {}
		    }
		}

		return null;
		
	}

	/**
	 * Determine if the cursor is on the last row.
	 */
	@SuppressWarnings("unused")
	private boolean isLastOfSection(Cursor c) {
		
		// True only when the cursor sits on its final row.
		if (c.isLast()){
			return true;
		}
		
		return false;
		
	}

	// Get the call types of the rows in the group.
	private int[] getCallTypes(Cursor cursor, int count) {
		// Reads count rows from the current position and then moves back to it; for example, a
		// group of 3 starting at row 7 reads rows 7, 8 and 9 and ends on 7.
		int position = cursor.getPosition();
		int[] callTypes = new int[count];
		for (int index = 0; index < count; ++index) {
			callTypes[index] = cursor.getInt(cursor
					.getColumnIndex("type"));
			cursor.moveToNext();
		}
		cursor.moveToPosition(position);
		return callTypes;
	}

	/**
	 * Get the call ids for the group at the given position.
	 */
	public long[] getCallIdsAtPosition(int position) {
		// getItem gives the cursor moved to the group's first row, and getGroupSize gives how many
		// rows follow.
		Cursor cursor = (Cursor) getItem(position);
		int groupSize = getGroupSize(position);
		return getCallIds(cursor, groupSize);
	}

	private long[] getCallIds(Cursor cursor, int count) {
		int position = cursor.getPosition();
		long[] callIds = new long[count];
		for (int index = 0; index < count; ++index) {
			// Slots for rows past the end of the cursor keep the default 0.
			if (!cursor.isAfterLast()) {
				callIds[index] = cursor.getLong(cursor
						.getColumnIndex("_id"));
			}
			cursor.moveToNext();
		}
		cursor.moveToPosition(position);
		return callIds;
	}

	/**
	 * Returns the canonical SIP contact of the row's number, or an empty string when no cursor is
	 * returned for the position.
	 */
	public String getCallRemoteAtPostion(int position) {
		Cursor cursor = (Cursor) getItem(position);
		if (cursor != null) {
			String number = cursor
					.getString(cursor
							.getColumnIndex("number"));
			return SipUri.getCanonicalSipContact(number, false);
		}
		return "";
	}

	@Override
	public void addGroup(int cursorPosition, int size, boolean expanded) {
		super.addGroup(cursorPosition, size, expanded);
	}

	
	/**
	 * View holder for one list row. Its data fields are overwritten on every bind, and it listens
	 * to the action card's buttons itself.
	 */
	public class CallRowInfos implements View.OnClickListener {
		QuickContactBadge quickContactView;
	    View primaryActionView;
	    ImageView secondaryActionView;
		ImageView callActionView ;
		
		public View rootView;
	    
	    PhoneCallDetailsViews phoneCallDetailsViews;
	    
	    public View actionsView;
	    public long rowId;
	    String number;
	    String name;
	    Long accId;
	    int identity;
	    int position;
	    long[] callIds;
	    public View callLogCallView;
	    public View sendMessageView;
	    public View sendBusinessMessageView;
	    public View detailsButtonView;
	    public View createNewContactButtonView;
	    public View addToExistingContactButtonView;
	    View dividerView;
	    
	    /**
	     * After a successful stub inflation, the two contact buttons start hidden until
	     * bindActionButtons decides whether they apply.
	     */
	    public void inflateActionViewStub() {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.call_log_entry_actions_stub);
            if (stub != null) {
                actionsView = stub.inflate();
                createNewContactButtonView = actionsView.findViewById(R.id.create_new_contact_action);
                createNewContactButtonView.setOnClickListener(this);
                createNewContactButtonView.setVisibility(View.GONE);

                addToExistingContactButtonView =
                        actionsView.findViewById(R.id.add_to_existing_contact_action);
                addToExistingContactButtonView.setOnClickListener(this);
                addToExistingContactButtonView.setVisibility(View.GONE);

                callLogCallView = actionsView.findViewById(R.id.call_action);
                callLogCallView.setOnClickListener(this);

                sendMessageView = actionsView.findViewById(R.id.send_message_action);
                sendMessageView.setOnClickListener(this);
                
                sendBusinessMessageView = actionsView.findViewById(R.id.send__business_message_action);
                sendBusinessMessageView.setOnClickListener(this);
                

                detailsButtonView = actionsView.findViewById(R.id.details_action);
                detailsButtonView.setOnClickListener(this);
            }
            // Runs even when no stub is found, so it needs the card to have been inflated at least
            // once for the button fields to be set.
            bindActionButtons();
        }
	    
	    	@Override
	        public void onClick(View view) {
	    		
	    		// A click that arrives with the primary view's id is forwarded to that view's own
	    		// click handler.
	    		if(view.getId() == R.id.primary_action_view){
	    			primaryActionView.callOnClick();
	    		}
	    		
	    		IntentProvider intentProvider = (IntentProvider)view.getTag();
	    		
	    		if (intentProvider!= null) {
	    			// The call button's intent is broadcast, while every other card button starts
	    			// an activity from its intent.
	    			if (view.getId() == R.id.call_action){
	    				App.context.sendBroadcast(intentProvider.getIntent(App.context));
	    			}else{
	    				Intent intent = intentProvider.getIntent(App.context);
	    				App.context.startActivity(intent);	
	    			}
					
				}
	        }
        
		/**
		 * Sets every card button's label, visibility and IntentProvider tag from the number,
		 * identity and call ids held by the last bind.
		 */
		private void bindActionButtons() {
            detailsButtonView.setVisibility(View.VISIBLE);
            detailsButtonView.setTag(
                    IntentProvider.getCallDetailIntentProvider(rowId,callIds, null));
            
    		
            SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(number);
            callLogCallView.setVisibility(View.VISIBLE);
            // The outgoing call uses the SIP user name parsed from the number, not the raw number.
            callLogCallView.setTag(IntentProvider.getTangoOutgoingCallIntentProvider(parsedInfos.userName));
            		
            final TextView callActionTxt = (TextView) callLogCallView.findViewById(R.id.call_action_text);
            final TextView busMsgTxt =  (TextView) sendBusinessMessageView.findViewById(R.id.bus_msg_action_text);
            
            // identity: 0 is business, 1 is personal
            boolean isCorpOnly = TangoConfigManager.isAccountCorpOnly();
            // A corporate-only account always gets the business label; otherwise only identity 0
            // does.
            if ((identity == 0) || isCorpOnly) {
                String str = "Call via " +  TangoConfigManager.getBusinessLineLabel();
                callActionTxt.setText(str);
            } else {
               callActionTxt.setText("Call");
            }
            
            // Plain SMS is offered only for personal rows on accounts that are not corporate-only.
            if ((identity == 1) && !isCorpOnly) {

            	sendMessageView.setTag(IntentProvider.getSendSmsIntentProvider(parsedInfos.userName));
            	sendMessageView.setVisibility(View.VISIBLE);
            } else {
                sendMessageView.setVisibility(View.GONE);
            }
            
            // Business messaging needs messaging support and a business row or corporate-only
            // account; it gets both the user name and the raw number.
            if (TangoConfigManager.isMessagingSupported() && ((identity == 0) || isCorpOnly) ) {
            	final String str = "Message via " +  TangoConfigManager.getBusinessLineLabel();
            	busMsgTxt.setText(str);
            	sendBusinessMessageView.setTag(IntentProvider.getBusinessMessageIntentProvider(parsedInfos.userName, number));
      			sendBusinessMessageView.setVisibility(View.VISIBLE);
            } else {
           	 sendBusinessMessageView.setVisibility(View.GONE);
           }
            final CallerInfo callerInfo = TangoCallLogUtils.getInstance().getCallerInfo(number);
            if (callerInfo != null) {
               
            	// With an existing contact that has a URI, both add-contact buttons are hidden;
            	// otherwise both are offered, with true marking the create-new variant and false
            	// the add-to-existing one.
            	if (callerInfo.contactExists && callerInfo.contactContentUri != null ) {
	                createNewContactButtonView.setVisibility(View.GONE);
	                addToExistingContactButtonView.setVisibility(View.GONE);
            	} else{

            		createNewContactButtonView.setTag(
                            IntentProvider.getContactIntentProvider(callerInfo.contactContentUri,
                                    callerInfo.name, callerInfo.phoneNumber, callerInfo.numberType, true));
                    createNewContactButtonView.setVisibility(View.VISIBLE);
                    addToExistingContactButtonView.setTag(
                            IntentProvider.getContactIntentProvider(callerInfo.contactContentUri,
                                    callerInfo.name, callerInfo.phoneNumber, callerInfo.numberType, false));
                    addToExistingContactButtonView.setVisibility(View.VISIBLE);
            	}
            } else {
                createNewContactButtonView.setVisibility(View.GONE);
                addToExistingContactButtonView.setVisibility(View.GONE);
            }

        }

	    /**
	     * Showing always goes through inflateActionViewStub first, so the buttons are rebound
	     * before the card becomes visible and fully opaque.
	     */
	    public void showActions(boolean show) {
	        if (show) {
	        	inflateActionViewStub();
	        	actionsView.setVisibility(View.VISIBLE);
                actionsView.setAlpha(1.0f);
	        } else {
	            if (actionsView != null) {
	                actionsView.setVisibility(View.GONE);
	            }
	        }
	        // Called for both showing and hiding, and has no body.
	        updatePrimaryActionButton(show);
	    }

	    private void updatePrimaryActionButton(boolean expanded) {
	    }
	}
	
}
