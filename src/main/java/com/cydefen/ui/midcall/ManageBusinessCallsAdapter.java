/*
 * Fills a list with one row per value in the ActiveCallsUtils call map. Each value is a JSON
 * string that Jackson parses into a MidCallObject, and the row shows the service name, the
 * formatted digits and three action labels. Tapping Move, Transfer or the recording label replaces
 * the host activity's root_layout content with MoveCallFragment, TransferCallFragment or
 * RecordingFragment. The fragment gets the call's correlation id, read back from the view tag. The
 * context given to the constructor must be an AppCompatActivity, because every click handler casts
 * it.
 */
package com.cydefen.ui.midcall;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.normetix.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.ui.midcall.move.MoveCallFragment;
import com.cydefen.ui.midcall.recording.RecordingFragment;
import com.cydefen.ui.midcall.transfer.TransferCallFragment;
import com.cydefen.utils.ActiveCallsUtils;
import com.cydefen.utils.TangoPhoneNumberUtils;

import java.util.Map;

public class ManageBusinessCallsAdapter extends BaseAdapter {


    /**
     * Values must be Strings, because getView casts them. Keys are never read here, and rows
     * follow the order in which values() returns the entries.
     */
    private Map activeMidCalls = ActiveCallsUtils.getInstance().getAllCallsMap();
    /**
     * The inflater is static, so each new adapter replaces the one shared by every instance.
     */
    private static LayoutInflater inflater = null;
    private static final String TAG = "ManageBusinessCallsAdapter";
    private Context context;


    /**
     * The context is kept for the click handlers, which cast it to AppCompatActivity to reach the
     * action bar and the fragment manager.
     */
    public ManageBusinessCallsAdapter(Context context) 
    {
    	this.context = context;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() 
    {
        return activeMidCalls.size();
    }

    @Override
    public Object getItem(int position) 
    {
        // Returns the position itself, not the JSON entry, and getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }


    /**
     * Holds the views of one row. getView builds a new Holder on every call and never stores it on
     * the row, so the findViewById lookups run each time.
     */
    public class Holder
    {
        TextView name;
        TextView number;
        AppCompatEditText btn1_label;
        AppCompatEditText btn2_label;
        AppCompatEditText btn3_label;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) 
    {
        final Holder holder = new Holder();
        View rowView = convertView;

        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.business_midcall, null);
        }


        // The row's position indexes an array snapshot of the map's values. For example, position
        // 2 is the third value that values() returns.
        String midCallObjectJSON_STR = (String) activeMidCalls.values().toArray()[position];
        MidCallObject midCallObject = (MidCallObject) null;

        // An empty or null entry shows a newly inflated row, with no text, labels or listeners
        // set, not a recycled one.
        if(TextUtils.isEmpty(midCallObjectJSON_STR))
        {
            return inflater.inflate(R.layout.business_midcall, null);
        }

        ObjectMapper objectMapper = new ObjectMapper();

        try
        {
            // If parsing fails, the error is logged and a blank row is returned, the same as for
            // an empty entry.
            midCallObject = objectMapper.readValue(midCallObjectJSON_STR,MidCallObject.class);
        }
        catch(Exception e)
        {
            Log.e(TAG,"Failed to get midcall object",e);
            return inflater.inflate(R.layout.business_midcall, null);
        }

        final String svcCorrId = midCallObject.getSvcCorrId();
        final String serviceName = midCallObject.getName();
        final String serviceDigits = TangoPhoneNumberUtils.getInstance().tangoNormalizeNumberForDisplay(midCallObject.getDigits(),false);

        holder.name = (TextView) rowView.findViewById(R.id.name);
        holder.number = (TextView) rowView.findViewById(R.id.number);

        // When the call has a name, the name is the title and the digits go on the second line.
        // Without a name, the digits take the title and the number line is removed from the layout
        // with GONE.
        if(!TextUtils.isEmpty(serviceName))
        {

            holder.name.setText(serviceName);
            holder.number.setVisibility(View.VISIBLE);
            holder.number.setText(serviceDigits);
        }
        else
        {
            holder.name.setText(serviceDigits);
            holder.number.setVisibility(View.GONE);
        }

        holder.btn1_label = (AppCompatEditText) rowView.findViewById(R.id.bus_secondary_action_text);
        holder.btn1_label.setText("Move");

        holder.btn2_label = (AppCompatEditText) rowView.findViewById(R.id.bus_call_action_text);
        holder.btn2_label.setText("Transfer");

        holder.btn3_label = (AppCompatEditText) rowView.findViewById(R.id.recording);

        // The recording label is only hidden with INVISIBLE, so it keeps its space in the row.
        if(midCallObject.isRecording())
        {

            holder.btn3_label.setVisibility(View.VISIBLE);
            holder.btn3_label.setText("Recording");
        }
        else
        {
            holder.btn3_label.setVisibility(View.INVISIBLE);
        }

        // Only calls with recording control get the red tint and a click handler. Otherwise the
        // tint is cleared and any listener left on a recycled row is removed.
        if(midCallObject.isControlRecording())
        {
            holder.btn3_label.setSupportBackgroundTintList(ColorStateList.valueOf(App.context.getResources().getColor(android.R.color.holo_red_dark)));
            holder.btn3_label.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Reads the correlation id that was put on the tag further down, when
                    // recording is not stopped.
                    String corrId = (String)v.getTag();

                    RecordingFragment recordingFragment = new RecordingFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("corrId",corrId);
                    recordingFragment.setArguments(bundle);

                    // The title is changed before the fragment swap, and a null action bar skips
                    // only the title.
                    ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                    if(actionBar != null) {
                        actionBar.setTitle("Recording Options");
                    }

                    ((AppCompatActivity)ManageBusinessCallsAdapter.this.context).getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, recordingFragment,"recording").commit();

                }
            });

        }
        else
        {
            holder.btn3_label.setSupportBackgroundTintList(ColorStateList.valueOf(App.context.getResources().getColor(android.R.color.transparent)));
            holder.btn3_label.setOnClickListener(null);
        }

        // This check comes after the control check, so a stopped recording disables the label and
        // clears the red tint even when control is allowed.
        if(midCallObject.isRecordingStopped())
        {
            holder.btn3_label.setEnabled(false);
            holder.btn3_label.setSupportBackgroundTintList(ColorStateList.valueOf(App.context.getResources().getColor(android.R.color.transparent)));

        }
        else
        {

            holder.btn3_label.setTag(midCallObject.getCorrId());
            holder.btn3_label.setEnabled(true);
        }


        // Move is shown only when call move push is supported. Its tag carries the call's corrId.
        if(TangoConfigManager.isCallMovePushSupported())
        {
            holder.btn1_label.setVisibility(View.VISIBLE);
            holder.btn1_label.setTag(midCallObject.getCorrId());
        }
        else
        {
            holder.btn1_label.setVisibility(View.INVISIBLE);
        }

        // Transfer is keyed by the service correlation id, while Move and Recording use getCorrId.
        holder.btn2_label.setTag(svcCorrId);




        holder.btn1_label.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String corrId = (String)v.getTag();
                MoveCallFragment moveFragment = new MoveCallFragment();

                Bundle bundle = new Bundle();
                bundle.putString("corrId",corrId);
                moveFragment.setArguments(bundle);

                ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setTitle("Move Call Options");
                }

                ((AppCompatActivity)ManageBusinessCallsAdapter.this.context).getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, moveFragment,"move").commit();

            }
        });

        holder.btn2_label.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String svcCorrId = (String)v.getTag();
                TransferCallFragment transferFragment = new TransferCallFragment();

                Bundle bundle = new Bundle();
                // TransferCallFragment reads its id under "svcCorrId", while the other two
                // fragments use "corrId".
                bundle.putString("svcCorrId",svcCorrId);
                transferFragment.setArguments(bundle);

                ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setTitle("Transfer Options");
                }
                ((AppCompatActivity)ManageBusinessCallsAdapter.this.context).getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, transferFragment,"transfer").commit();

            }
        });





        return rowView;
    }



}
