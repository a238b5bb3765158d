/*
 * Binds corporate directory contacts to list rows and wires the row and its call and message
 * buttons. getView inflates a row once and stores a ViewHolder in its tag, and bindView fills that
 * holder. In pick mode (parentFrag.isPickOnly()) bindView shows the number matching the contact's
 * pick type and hides the buttons. Otherwise it shows the first of desk, DID or mobile that is
 * set. The buttons carry the same holder as their tag, so their listeners read the name and number
 * shown on screen. Both listeners share a one-second click guard and call
 * buildURIandAddToContactList before they message or call.
 */
package com.cydefen.ui.corporatedirectory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.Compatibility;
import com.normetix.utils.contacts.ColorGenerator;
import com.normetix.utils.contacts.TextDrawable;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.ui.midcall.transfer.PickCorpdir;
import com.cydefen.utils.IntentProvider;
import com.cydefen.utils.TangoCallLogUtils;

import java.util.ArrayList;

public class CorpDirAdapter extends ArrayAdapter<CorpDirContact> {
	
	private CorpDirListFragment parentFrag;
	private ArrayList<CorpDirContact> items;
	/**
	 * Time of the last accepted button click, from SystemClock.elapsedRealtime(). The call and
	 * message listeners share it, so one accepted click blocks both for a second.
	 */
	private long mLastClickTime = 0;
	
	/**
	 * Caches a row's subviews so recycled rows skip findViewById; contact is the item most
	 * recently bound to the row.
	 */
	private class ViewHolder {
		CorpDirContact contact;
		QuickContactBadge icon;
		TextView name;
		TextView label;
		TextView number;
		ImageButton callAction;
		ImageButton textAction;
		View divider;
      }

	// Click listener for IM button
	  private final View.OnClickListener mIdentityActionListener = new View.OnClickListener() {
		      // Strips separators from the displayed number (e.g. "555-1234" becomes "5551234")
		      // and passes both the raw number and the formatted URI string to the
		      // business-message intent. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
		      // getContext() is not an Activity.
		      public void onClick(View v) {
		          if (isClickable()) {
		        	  final ViewHolder holder = (ViewHolder) v.getTag();
		              final String number = holder.number.getText().toString();
		              final String name = holder.name.getText().toString();
		              String rawNumber=PhoneNumberUtils.stripSeparators(number);
		              String tangoUri = buildURIandAddToContactList(rawNumber, name);
		              IntentProvider provider = 
		            		  IntentProvider.getBusinessMessageIntentProvider(rawNumber,tangoUri);
		              Intent intent = provider.getIntent(App.context);
		              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		              getContext().startActivity(intent);
		          }
		      }
	  };
	  private final View.OnClickListener mCallActionListener = new View.OnClickListener() {
		      // Sends an app-internal CALL broadcast, unlike the message listener which starts an
		      // activity. The number is used as displayed, without stripping separators. acc_id is
		      // 1L, the same profile id that buildURIandAddToContactList formats with.
		      public void onClick(View v) {
		          if (isClickable()) {
		        	  final ViewHolder holder = (ViewHolder) v.getTag();
		              final String number = holder.number.getText().toString();
		              final Intent intent = new Intent("com.cydefen.phone.action.CALL");
		              intent.setPackage("com.cydefen");
		              buildURIandAddToContactList(number, holder.name.getText().toString());
		              intent.setData(SipUri.forgeSipUri("tango communicator",number));
		              intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		              String key = "acc_id";
		              intent.putExtra(key, 1L);
		              getContext().sendBroadcast(intent);
		          }
		      }
	  };
	
	public CorpDirAdapter(Context context, int textViewResourceId, 
			ArrayList<CorpDirContact> items, CorpDirListFragment parent) {
		super(context, textViewResourceId, items);
		parentFrag = parent;
		this.items = items;
	}
	
	/**
	 * Rejected clicks leave mLastClickTime alone. With a last accepted click at 5000 ms, a click
	 * at 5600 returns false, and one at 6000 returns true and sets the timestamp to 6000.
	 */
	public boolean isClickable() {
	      if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
	          return false;
	      }
	      mLastClickTime = SystemClock.elapsedRealtime();
	      return true;
	  }
	/**
	 * Formats the number with the profile stored under database id 1 and sets the display name so
	 * that toString() carries it. It then hands that string to TangoCallLogUtils and to the
	 * SipService "add cache" request. The message listener uses the returned string and the call
	 * listener ignores it.
	 */
	private String buildURIandAddToContactList( String number, String contact) {
		  // Ensure we cache every formatted number
	        SipUri.ParsedSipContactInfos sipToUri = SipProfile.getProfileFromDbId(getContext(), 1L, null).formatCalleeNumber(number);
			sipToUri.displayName = contact;
			// Add to cache
	        TangoCallLogUtils.getInstance().getCallerInfo(sipToUri.toString());
	        // Add tango number and name to android contact list
	        Intent addNew = new Intent("com.cydefen.service.SipService");
	        // Setting the package limits the service intent to components of this app.
	        addNew.setPackage(getContext().getPackageName());
	        addNew.putExtra("add cache", true);
	        addNew.putExtra("cacheUser", sipToUri.toString());
	        getContext().startService(addNew);
	        return sipToUri.toString();
	}
	
	private void bindView(int position, ViewHolder holder) {
		final CorpDirContact item = getItem(position);
		if (item != null) {
			holder.name.setText(item.getContactName());
			
			boolean hasNum=false;
			// In pick mode the three type checks are independent, and pickType defaults to "Desk"
			// on the contact. A matching type whose number is null leaves hasNum false.
			if (parentFrag.isPickOnly()) {
				if(item.getPickType().equalsIgnoreCase("desk")
						&& item.getDeskNumber() != null) {
					hasNum=true;
					holder.label.setText(item.getDeskDisplay());
					holder.number.setText(item.getDeskNumber());
				}
				if(item.getPickType().equalsIgnoreCase("did")
						&& item.getDidNumber() != null) {
					hasNum=true;
					holder.label.setText(item.getDidDisplay());
					holder.number.setText(SipUri.getDisplayedSimpleContact(item.getDidNumber()));
				}
				if (item.getPickType().equalsIgnoreCase("mobile")
						&& item.getMobileNumber()!=null) {
					hasNum=true;
					holder.label.setText(item.getMobileDisplay());
					holder.number.setText(SipUri.getDisplayedSimpleContact(item.getMobileNumber()));
				}
	        } else { // View it
	        	// Use desk first, then DID, then Mobile.
		    	if (item.getDeskNumber() != null) {
					hasNum=true;
		    		holder.label.setText(item.getDeskDisplay());
		    		holder.number.setText(item.getDeskNumber());
		    	} else if (item.getDidNumber() != null){
					hasNum=true;
		    		holder.label.setText(item.getDidDisplay());
		    		holder.number.setText(SipUri.getDisplayedSimpleContact(item.getDidNumber()));
		    	} else if (item.getMobileNumber()!=null) {
		    		hasNum=true;
		    		holder.label.setText(item.getMobileDisplay());
		    		holder.number.setText(SipUri.getDisplayedSimpleContact(item.getMobileNumber()));
		    	}
			}
			// Clears text a recycled row may still hold from its previous contact.
			if (!hasNum) {
				holder.label.setText("");
				holder.number.setText("");
			}
			holder.contact=item;
			// Buttons appear only outside pick mode and only when a number was found. INVISIBLE
			// keeps their layout space, while GONE in the messaging branch removes it.
			if (hasNum && !parentFrag.isPickOnly()) {
				holder.callAction.setVisibility(View.VISIBLE);
				holder.callAction.setOnClickListener(mCallActionListener);
				holder.callAction.setTag(holder);
				// When messaging is unsupported the message button is hidden, but it still gets
				// its tag and listener below.
				if(TangoConfigManager.isMessagingSupported()) {
				holder.textAction.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.textAction.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
				}
				holder.textAction.setTag(holder);
				holder.textAction.setOnClickListener(mIdentityActionListener);
			} else {
				holder.callAction.setVisibility(View.INVISIBLE);
				holder.textAction.setVisibility(View.INVISIBLE);
				holder.divider.setVisibility(View.INVISIBLE);
			}
			
			// Update QuickContactBadge
			
			 final QuickContactBadge icon = holder.icon;
			 if (Compatibility.isCompatible(21)) {
		            // Clear out overlay image, it is sometimes retained across an unbind
		            icon.setOverlay(null);
		        }
				final ColorGenerator generator = ColorGenerator.MATERIAL;
				String iconChar;
				// The letter avatar uses the name's first character, or "?" for an empty name, and
				// takes its colour from ColorGenerator for that character.
				if(!TextUtils.isEmpty(holder.name.getText())) {
					iconChar = holder.name.getText().toString().substring(0,1);
				} else {
					iconChar = "?";
				}
				final int color = generator.getColor(iconChar);
				TextDrawable iconDrawable;
			        final int iconHeight = icon.getHeight();
			        final int iconWidth = icon.getWidth();
					final int iconPadding;
			        if(iconWidth < iconHeight) {
			        	iconPadding = iconWidth/3;
			        } else {
			        	iconPadding = iconHeight/3;
			        }
			        
					iconDrawable = TextDrawable.builder().buildRound(iconChar, color);
			        icon.setImageDrawable(iconDrawable);
		}
	}
	
	/**
	 * New rows get their holder and row click listener once; recycled rows only rebind. The row
	 * listener reads holder.contact and the holder's text when clicked, so it always acts on the
	 * latest binding.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.corpdir_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (QuickContactBadge) v.findViewById(R.id.corpdir_contact_photo);
			holder.name = (TextView) v.findViewById(R.id.corpdir_name);
			holder.label = (TextView) v.findViewById(R.id.corpdir_label);
			holder.number = (TextView) v.findViewById(R.id.corpdir_number);
			holder.textAction = (ImageButton) v.findViewById(
                    R.id.corpdir__secondary_action_icon);
			holder.divider = (View) v.findViewById(R.id.divider);
			holder.callAction = (ImageButton) v.findViewById(R.id.corpdir__call_action_icon);
			v.setTag(holder);
			bindView(position, holder);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ViewHolder holder = (ViewHolder) v.getTag();
					final CorpDirContact item = holder.contact;
		        	// Outside pick mode the contact is serialized into a Bundle stored under the
		        	// "Contact" extra, so the detail screen must read that Bundle first. In pick
		        	// mode the host activity must be a PickCorpdir, which receives the shown name
		        	// and number.
		        	if (!parentFrag.isPickOnly()) {
		        		Intent currContactDetail = new Intent(getContext(),
		        				ContactDetailActivity.class);
		        		Bundle bundle = new Bundle();
		                bundle.putSerializable("Contact",item);
		                currContactDetail.putExtra("Contact", bundle);
		                currContactDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                getContext().startActivity(currContactDetail);
		        	} else {
		        		PickCorpdir parent = (PickCorpdir) parentFrag.getActivity();
		        		parent.sendPositiveResult(holder.name.getText().toString(), holder.number.getText().toString());
		        	}
				}	
			});
		} else {
			holder = (ViewHolder) v.getTag();
			bindView(position, holder);
		}
		return v;
	}
}
