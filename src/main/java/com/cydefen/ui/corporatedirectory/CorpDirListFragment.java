/*
 * Searches a remote corporate directory as the user types in an action-bar SearchView, and lists
 * the people it finds. Query text goes from the SearchView listener into getCorpDirContacts. If no
 * login has succeeded yet, that method starts a login through getCorpDirLoginServiceCall instead,
 * and a successful login runs the search again for whatever term is current. Search responses are
 * parsed from JSON into CorpDirContact objects and loaded into the adapter; a response for a term
 * other than mSearchTerm is dropped. The shared flags mCorpDirLoggedIn, mLoginInProgress, relogin
 * and mTextFocused coordinate login, the single automatic retry, and focus gating. Tapping a row
 * opens a detail activity for that contact.
 */
package com.cydefen.ui.corporatedirectory;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.normetix.api.SipUri;
import com.normetix.ui.calllog.CallLogTabHostFragment;
import com.normetix.ui.contacts.ContactsAdapter;
import com.normetix.ui.contacts.Utils;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.CallIdentityUpdateResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorpDirListFragment extends ListFragment implements ContactsAdapter.OnContactsAction {

    private static final String THIS_FILE = "CorpDirListFragment";

    // Saved state keys
    private static final String STATE_PREVIOUSLY_SELECTED_KEY =
            "com.cydefen.SELECTED_ITEM";

    /**
     * Request code passed to startActivityForResult when a contact's details are opened.
     */
    private static final int RESULT_PICK_CORPDIR = 12347;

    /**
     * Gates the verbose log calls; the unguarded Log.d and Log.e calls run regardless.
     */
    private boolean debug = false;

    /**
     * Current query, or null when the field is empty. Search responses are kept only if their term
     * equals this value when they arrive.
     */
    private String mSearchTerm = null;

    /**
     * True when the list is shown in a two-pane layout; the list then uses single choice mode.
     */
    private boolean mIsTwoPaneLayout;

    /**
     * Checked list position restored from saved state; it defaults to 0 when absent.
     */
    private int mPreviouslySelectedSearchItem = 0;
    private boolean mIsSearchResultView = false;
    /**
     * Read from the "pickOnly" argument in onActivityCreated. When true, the search menu stays
     * visible, contacts with no numbers are skipped, and each number type gets its own row.
     */
    private boolean pickOnly = false;

    /**
     * Looked up and hidden in onViewCreated. The network callbacks hide it again without a null
     * check, so they expect the view to have been created.
     */
    private View mProgressContainer = null;

    /**
     * Created in onCreate if absent and read for the corporate directory preference that decides
     * whether a login is attempted at all.
     */
    private PreferencesWrapper prefsWrapper = null;

    /**
     * Parsed search results, or null after a clear or a failure. Each successful response assigns
     * a new list here, and the adapter is refilled through clear and add rather than through this
     * field.
     */
    protected ArrayList<CorpDirContact> m_contacts = null;
    private CorpDirAdapter       mAdapter;
    
    /**
     * True only after a login succeeds. onResume, onPrepareOptionsMenu and a failed search reset
     * it, and the next search then logs in again first.
     */
    private boolean mCorpDirLoggedIn = false;
    private boolean mCorpDirNotConfigured = false;
    /**
     * Prevents overlapping login requests; both login callbacks clear it.
     */
    private boolean mLoginInProgress = false;
    private boolean mSearchQueryChanged;
    /**
     * Set on the first failed or unparseable search and not reset in this class, so each fragment
     * instance makes at most one automatic re-login.
     */
    private boolean relogin = false;
    /**
     * The search item and its view are created in onPrepareOptionsMenu and stay null until the
     * menu is prepared with mShowOptionsMenu true.
     */
    private MenuItem searchItem;
    private SearchView searchView;
    private boolean menuVisible = false;
    /**
     * Computed in setMenuVisibility; onPrepareOptionsMenu builds the search item only while this
     * is true.
     */
    private boolean mShowOptionsMenu = false;
    /**
     * Tracks focus on the search text field. onQueryTextChange ignores changes while this is
     * false, and onResume and onPrepareOptionsMenu reset it.
     */
    private boolean mTextFocused;
    /**
     * Pull-to-refresh reruns the current search, and its refreshing spinner also serves as the
     * progress display for network calls.
     */
    SwipeRefreshLayout swipeLayout;
    
    private AlertDialog callIdentityChoiceDialog;

    /**
     * Attached when the search item expands and detached when it collapses or the menu is hidden,
     * so queries are handled only while the search is open.
     */
    SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String queryText) {
            // Hide the soft keyboard on submit.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // Returning true marks the submit as handled, so SearchView does not perform its
            // default search action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newFilter) {
            if (debug) Log.e(THIS_FILE, "********* queryChange : " + newFilter + ", mSearchTerm : " + mSearchTerm);
            // Text changes made while the field lacks focus do not start a search.
            if (mTextFocused == false) return true;
            
            // Empty text maps to null, so this path never stores an empty string in mSearchTerm.
            String srch = (TextUtils.isEmpty(newFilter)) ? null : newFilter;
            mSearchTerm = srch;
 
            // An empty filter clears the results
            if (srch == null) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                m_contacts = null;
                return true;
            }
            // Each keystroke starts its own request. Typing "ab" sends "a" and then "ab"; each
            // response is checked against mSearchTerm, so only the "ab" results are shown.
            getCorpDirContacts(mSearchTerm);
            mSearchQueryChanged = true;
            return true;
        }
    };

    @Override
    public void placeCall(String number, Long accId) {
        if (!TextUtils.isEmpty(number)) {
            Intent intent = new Intent("com.cydefen.phone.action.CALL");
            intent.setPackage("com.cydefen");
            intent.setData(SipUri.forgeSipUri("tango communicator", number));
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            if(accId != null) intent.putExtra("acc_id", accId);
            getActivity().sendBroadcast(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_in);
        }
    }

    @Override
    public void updateCallLogs(String did, int callId, String clid) {
        String carrierId = String.valueOf(callId);
        CallIdentityUpdateResults results = new CallIdentityUpdateResults("set", clid, did, carrierId);
        results.sendRequestToServer();
    }

    /**
     * @return true if this fragment is used for picking purposes.
     */
    public boolean isPickOnly() {
        return pickOnly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug)Log.e(THIS_FILE, "onCreate");
        if (prefsWrapper == null) {
            // Uses App.context rather than the activity for the preferences wrapper.
            prefsWrapper = new PreferencesWrapper(App.context);
        }
        // Fixed to false here, so the single-choice branch in onActivityCreated is not taken.
        mIsTwoPaneLayout = false;
        if (savedInstanceState != null) {
             mSearchTerm =  savedInstanceState.getString("query");
            mPreviouslySelectedSearchItem =
                    savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
            }
        
        // The adapter is created here, with the empty list and this fragment as its action
        // callback, so it already exists when onActivityCreated calls setListAdapter.
        m_contacts = new ArrayList<CorpDirContact>();
        mAdapter = new CorpDirAdapter(getActivity().getApplicationContext(),
                R.layout.tango_coporatedirectory_row,
                m_contacts, this);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug)Log.e(THIS_FILE, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.corpdir_list_fragment, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setEnabled(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (debug)Log.e(THIS_FILE, "onRefresh");
                     // With a null term, getCorpDirContacts sends nothing and only stops the
                     // spinner after its delay.
                     getCorpDirContacts(mSearchTerm);
            }
        });
        swipeLayout.setVisibility(View.VISIBLE);
        swipeLayout.setColorSchemeResources(R.color.tango_primary_light);

    	return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (debug)Log.e(THIS_FILE, "onViewCreated");
        
        // getView() is usable here because the view returned by onCreateView is set before
        // onViewCreated runs.
        mProgressContainer = (View)getView().findViewById(R.id.progressContainer);
        mProgressContainer.setVisibility(View.GONE);
 
        final ListView list = getListView();
        list.setEmptyView(view.findViewById(R.id.emptyView));

    }

    /**
     * Clears the spinner 1000 ms later by posting to a Handler on the calling thread's looper.
     * Each call posts its own runnable. For example, when a login sets the spinner and
     * hideProgress follows right after, the spinner stops after one second even if the login is
     * still pending.
     */
    private void hideProgress() {
        // Stop the refresh indicator after a short delay.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (swipeLayout != null) swipeLayout.setRefreshing(false);
            }
        }, 1000);	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (debug)Log.e(THIS_FILE, "onActivityCreated");
        
        setListAdapter(mAdapter);

        
        getListView().setFastScrollEnabled(true);
        getListView().setEmptyView(getView().findViewById(R.id.emptyView));
        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // Pick mode also forces mShowOptionsMenu on, which setMenuVisibility does as well.
            pickOnly = getArguments().getBoolean("pickOnly", false);
            if(pickOnly) mShowOptionsMenu = true;
        }

        
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
        
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {            
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Single choice mode in the two-pane layout
        if (mIsTwoPaneLayout) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        }
        if (savedInstanceState != null) {
             // The saved query and position are read here as well as in onCreate; both give the
             // same values.
             mSearchTerm =  savedInstanceState.getString("query");
                mPreviouslySelectedSearchItem =
                        savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (debug)Log.e(THIS_FILE, "onPause");
        
        // Remove listeners
        if(searchView != null) {
            searchView.setOnQueryTextFocusChangeListener(null);
        }

        if (mProgressContainer != null) mProgressContainer.setVisibility(View.GONE);
            if (swipeLayout != null) swipeLayout.setRefreshing(false);
        
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debug)Log.e(THIS_FILE, "onResume");
        mCorpDirLoggedIn = false;
        mTextFocused = false;

    }
    
    @Override
    public void setMenuVisibility(final boolean visible) {
        if(debug) Log.e(THIS_FILE, "setMenuVisibility " + visible);

        // && binds tighter than ||, so this is (visible && tab host visible) || pickOnly. For
        // example, visible true, tab host hidden and not picking gives false; picking gives true
        // whatever the visibility.
        mShowOptionsMenu = visible && CallLogTabHostFragment.visible || pickOnly;

        if (searchItem != null) {
            if(searchView != null && mShowOptionsMenu == false) {
                // Detaching the listener while hidden stops the hidden field from starting
                // searches.
                searchView.setOnQueryTextListener(null);
            }
            searchItem.setVisible(mShowOptionsMenu);
        }
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {

        if(debug)Log.e(THIS_FILE, "onPrepareOptionsMenu " + mShowOptionsMenu);
        if(!mShowOptionsMenu) return;
        
        // Resetting the login here forces a fresh login before the next search runs.
        mCorpDirLoggedIn = false;
        mTextFocused = false;
        
        menu.clear();

        searchItem = menu.add(Menu.NONE, R.id.menu_corpdir_search, 1, R.string.menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchItem.setIcon(R.drawable.ic_action_search_white);
        searchItem.setActionView(new SearchView(getActivity()));
        searchItem.setVisible(true);
  
        if (Utils.hasHoneycomb()) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            
            if(searchItem != null) {
                // Retrieves the SearchView that was set as the item's action view just above.
                this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            }
            
            if (this.searchView != null) {
                
                ImageView closeButton = (ImageView) this.searchView.findViewById(R.id.search_close_btn); 
                closeButton.setColorFilter(Color.WHITE);
                this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                this.searchView.setQueryHint("Search Corp Directory");
                SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) this.searchView.findViewById(R.id.search_src_text);
                textView.setHintTextColor(Color.WHITE);
                
                // This focus listener on the inner text field is what sets mTextFocused, which
                // gates onQueryTextChange.
                textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       
                    @Override
                    public void onFocusChange(View arg0, boolean focus) {
                        if (debug) Log.e(THIS_FILE, "********* textView onFocusChange : " + focus);
                        mTextFocused = focus;
                    }
                });
 
                View searchPlate = (View) this.searchView.findViewById(R.id.search_plate);
                Drawable searchDrawable = searchPlate.getBackground();
                searchDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                // Restore the query when the search view gains focus
                this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean focus) {
                        if (debug) Log.e(THIS_FILE, "********* onFocusChange : " + focus);
                        if(!focus) {
                            if (debug) Log.e(THIS_FILE, "********* onFocusChange, search : " + mSearchTerm);
                            return;
                        } else {
                            if (debug) Log.e(THIS_FILE, "********* onFocusChange, setQuery : " + mSearchTerm);
                            // Putting back the stored term when focus returns means the results
                            // match the text shown; the submit flag makes SearchView treat it as a
                            // submit.
                            CorpDirListFragment.this.searchView.setQuery(mSearchTerm, true);
                        }
                    }
                });
                CorpDirListFragment.this.searchView.setOnQueryTextListener(textListener);
                        
                if(Utils.hasICS()) {
                    // The query listener is attached on expand and removed on collapse, so typing
                    // counts only while the search is open.
                    MenuItemCompat.setOnActionExpandListener(this.searchItem, new MenuItemCompat.OnActionExpandListener() {
    
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
    
                            if(mSearchTerm != null) {
                                SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
                                searchView.setQuery(mSearchTerm, true);
                            }
                            CorpDirListFragment.this.searchView.setOnQueryTextListener(textListener);
                            return true;
                        }
    
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            if(debug) Log.e(THIS_FILE, "Collapse called " + mSearchTerm);
                            CorpDirListFragment.this.searchView.setOnQueryTextListener(null);
                            return true;
                        }
                        
                    });

                }            

                if(Utils.hasICS()) {
                    // Expanding at once opens the search field whenever the menu is shown.
                    searchItem.expandActionView();
                }
                
                CorpDirListFragment.this.searchView.setQuery(mSearchTerm, true);
                
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
         // A null query is stored as-is and comes back as null.
         outState.putString("query", mSearchTerm);
        // the list view exists only while the fragment's view does (not on the back stack)
        if (getView() != null) {
            // Without single-choice mode, getCheckedItemPosition returns ListView.INVALID_POSITION
            // (-1), and that is the value saved here.
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView().getCheckedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
 
    /**
     * If the directory preference is empty, marks the directory as not configured, hides progress
     * and returns without a request. Otherwise, unless a login is already running, it posts to
     * "/corpdir/applogin" with the default parameters. On success the search runs for the current
     * term; on failure the empty view shows the connect-failed text.
     */
    public void getCorpDirLoginServiceCall() { 
        if (debug) Log.d(THIS_FILE, "getCorpDirLoginServiceCall");
        String data = prefsWrapper.getPreferenceStringValue("pref_tango_corpDir_key");
        
        if(TextUtils.isEmpty(data)) {
            mCorpDirNotConfigured = true;
            mProgressContainer.setVisibility(View.GONE);
            return;
        }
        else mCorpDirNotConfigured = false;

        // Cleared before the request, so searches made during the login come back here and are
        // held off by mLoginInProgress.
        mCorpDirLoggedIn = false;

        // A second call while a login is pending sends nothing. The term typed meanwhile is still
        // searched, because onSuccess reads mSearchTerm rather than the caller's term.
        if(!mLoginInProgress) {
        	mLoginInProgress = true; 
        	if (swipeLayout != null) swipeLayout.setRefreshing(true);	// show progress
        AsyncClient.getInstance().getCorpDirService("/corpdir/applogin", AsyncClient.getCorpDirDefaultParams(), new HttpResponseListener(false) {

            @Override
            public void onSuccess(int statusCode, Bundle bundle) {
            	mLoginInProgress = false;
              Log.d(THIS_FILE, "onSuccess...CorpDir login! " + statusCode);
              if (debug)Log.e(THIS_FILE, "onSuccess...CorpDir login! " + bundle);
              
                mCorpDirLoggedIn = true;
                
                // Get contacts for the search term
                getCorpDirContacts(mSearchTerm);

                // Hide the progress
                mProgressContainer.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(int i, String s, Bundle bundle) {
            	mLoginInProgress = false;
              Log.e(THIS_FILE, "CorpDir Failure..." + i);

              // The activity can be null if the fragment is detached when the response arrives.
              if(getActivity() != null) {
                    TextView tv = (TextView) getActivity().findViewById(R.id.emptyView);
                	if(tv != null) {
  	                  tv.setText(R.string.corpdir_failed_to_connect);
                	}
              }
               
              mCorpDirLoggedIn = false;
              mProgressContainer.setVisibility(View.GONE);
            }
          });
        }

          
    }
    
    /**
     * Clears the login flag and logs in again; a successful login then repeats the search for the
     * current term.
     */
    private void handleCorpDirLookupFail() {
        mCorpDirLoggedIn = false;
        getCorpDirLoginServiceCall();   	
    }
    
    /**
     * Entry point for all searches. It returns early for an empty term or the literal "empty".
     * Without a login it starts one and returns, and the login's success calls back here.
     * Otherwise it posts the term as the "start" parameter to "/corpdir/appsearchldap" and shows
     * the spinner.
     */
    public void getCorpDirContacts(String srchStr) {
    	Log.d(THIS_FILE, "getCorpDirContacts :  " + srchStr);
        if(TextUtils.isEmpty(srchStr) || srchStr.equals("empty")) {
        	// nothing to search
            hideProgress();
        	return;
        }
        
        // check if logged in already
        if(!mCorpDirLoggedIn) {
        	// Log in first; a successful login runs the search
        	getCorpDirLoginServiceCall();
            // This also stops the spinner that the login call just started, one second later.
            hideProgress();
            return;
        }
        // set the params
        RequestParams params = new RequestParams();        
        params.put("start", srchStr);
        if (swipeLayout != null) swipeLayout.setRefreshing(true);	// show progress
        AsyncClient.getInstance().getCorpDirService("/corpdir/appsearchldap", params, new HttpResponseListener(false) {

            @Override
            public void onSuccess(int statusCode, Bundle bundle) {
            	
              Log.d(THIS_FILE, "onSuccess...CorpDir search! " + statusCode);
              if (debug)Log.d(THIS_FILE, "onSuccess...CorpDir search! " + bundle);
              // an answer to an earlier query: the current query's own answer follows
              if (!srchStr.equals(mSearchTerm)) {
                  return;
              }

              m_contacts = new ArrayList<CorpDirContact>();
              
              try{
                // The body is expected to be a JSON array of objects, each with a "person" array;
                // each object becomes one CorpDirContact. A JSONException from malformed text or a
                // missing "person" key goes to the catch below.
                JSONArray jArray = new JSONArray(bundle.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));

                for(int j = 0; j < jArray.length(); j++) {
                  JSONObject jsonobj = (JSONObject) jArray.get(j);
                  JSONArray personArray = jsonobj.getJSONArray("person");
                  if(debug) Log.d(THIS_FILE, "personArray " + personArray);
                  
                  CorpDirContact user = new CorpDirContact(personArray);
                  if(debug) Log.d(THIS_FILE, "User " + user);
                  m_contacts.add(user);
                }
                
              }catch(JSONException e){ 
              //Error in parsing the data 
                Log.e(THIS_FILE, "Error parsing data "+e.toString());
                // Setting the bundle to null signals a parse failure to the check below; any
                // contacts parsed before the error are not shown.
                bundle = null;
                hideProgress();
              }
              
              if(bundle == null) {
            	  // We couldnt get data from server, attempting to do a re-login
            	  hideProgress();
                  // The re-login happens only once per fragment, since relogin is never cleared.
                  if (!relogin) {
                      relogin = true;
                      handleCorpDirLookupFail();
                  }
            	  return;
              }
              
              // Update the list adapter
              if(mSearchTerm != null && mSearchTerm.length() == 0) {
                  mAdapter.clear();
                  mAdapter.notifyDataSetChanged();
                  m_contacts = null;
                  hideProgress();
                  return;
              }
              // In pick mode each contact becomes up to three rows: the original object for a desk
              // number, and copies tagged "did" and "mobile". A contact with desk and mobile
              // numbers but no DID gives two rows. Outside pick mode, each contact gives one row.
              mAdapter.clear();
              for (int i = 0; i < m_contacts.size(); i++) {
            	  CorpDirContact contact = m_contacts.get(i);
                  CorpDirContact custom;
            	  

            	  if(pickOnly && TextUtils.isEmpty(contact.getDeskNumber()) && TextUtils.isEmpty(contact.getDidNumber())
            			  && TextUtils.isEmpty(contact.getMobileNumber())) {
            		  continue;
            	  }
            	  
            	  if(pickOnly && !TextUtils.isEmpty(contact.getDeskNumber())) {
            		  mAdapter.add(contact);
            		}

            	if(pickOnly && !TextUtils.isEmpty(contact.getDidNumber())) {
            		custom = new CorpDirContact(m_contacts.get(i));
            		custom.setPickType("did");
            		mAdapter.add(custom);
            	}

            	  if(pickOnly && !TextUtils.isEmpty(contact.getMobileNumber())) {
            		  custom = new CorpDirContact(m_contacts.get(i));
            		  custom.setPickType("mobile");;
            		  mAdapter.add(custom);
            		} else if(!pickOnly) {
                    mAdapter.add(contact);
            		}
              }
              
              mAdapter.notifyDataSetChanged();
              TextView tv = null;
              
              if(getActivity() != null) {
                tv = (TextView) getActivity().findViewById(R.id.emptyView);
              }
                
              // The empty view first shows the type-to-search text, and this is replaced by the
              // no-contacts text only when nothing was parsed. In pick mode, if every parsed
              // contact is skipped, the list is empty but the prompt text stays.
              if(tv != null) {
	                  tv.setText(R.string.corpdir_type_to_search);
              }
              if(m_contacts != null && m_contacts.size() == 0 && getActivity() != null) {
                    tv = (TextView) getActivity().findViewById(R.id.emptyView);
                    if(tv != null) {
	                  tv.setText(R.string.corpdir_no_contacts);
                    }
              }
              
              mProgressContainer.setVisibility(View.GONE);
              hideProgress();
            }

            @Override
            public void onFailure(int i, String s, Bundle bundle) {
              Log.e(THIS_FILE, "CorpDir Search Failure..." + i);
              
              try {
                if(debug) Log.e(THIS_FILE, "Search onConfigurationFailure , " + bundle);
                
                // Tell the user
                TextView tv = (TextView) getActivity().findViewById(R.id.emptyView);
                if(tv != null) {
	                  tv.setText(R.string.corpdir_failed_to_connect);
                }
                mCorpDirLoggedIn = false;
                mAdapter.clear();
                m_contacts = null;
                mAdapter.notifyDataSetChanged();
                mProgressContainer.setVisibility(View.GONE);
                hideProgress();
                if(relogin == false) {
                    relogin = true;
              	  handleCorpDirLookupFail();
                }
              } catch(Exception e) {
                Log.e(THIS_FILE, "Caught exception processing corpdir search results ", e);
                hideProgress();
              }
            }
          });
        
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In pick mode this row may be one of the copies tagged with a pick type in the search
        // callback, and that tagged object is what gets passed along.
        CorpDirContact contact = (CorpDirContact)l.getItemAtPosition(position);

        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Contact", contact);
        intent.putExtra("Contact", bundle);
        
        if(getArguments() != null) {
            intent.putExtra("svcCorrId", getArguments().getString("svcCorrId", null));
        }

        // Open the details of the tapped contact
        startActivityForResult(intent, RESULT_PICK_CORPDIR);
 
    }

}
