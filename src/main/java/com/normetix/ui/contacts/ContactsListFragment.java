package com.normetix.ui.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.normetix.api.SipUri;
import com.normetix.ui.calllog.CallLogTabHostFragment;
import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.utils.CallIdentityUpdateResults;
import com.cydefen.utils.TangoPhoneNumberUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

public class ContactsListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnCreateContextMenuListener, ContactsAdapter.OnContactsAction {

    private static final String THIS_FILE = "ContactsListFragment";
    private AlertDialog callIdentityChoiceDialog;


    public interface ContactsQuery {
        // An identifier for the loader
        final static int QUERY_ID = 1;

        // A content URI for the Phone table
        public final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        public final static Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        // The search/filter query Uri
        public final static Uri FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;

        public final static String SELECTION = buildSelection();

        /**
         * Selection keeps only rows whose display name is not empty; the Honeycomb check picks
         * which name column the clause tests.
         */
        private static String buildSelection(){
            StringBuilder builder = new StringBuilder();
            if (Utils.hasHoneycomb()) {
                builder.append(Contacts.DISPLAY_NAME_PRIMARY).append("<>''");
            } else {
                builder.append(Contacts.DISPLAY_NAME).append("<>''");
            }
            return builder.toString();
        }

        public static final String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        public final static String[] PROJECTION = buildProjection();
        /**
         * The order of this list fixes the column positions that the index constants below and
         * LoopContacts rely on. It holds 11 entries (positions 0 to 10) and names data1 twice, at
         * 5 and 10. LoopContacts copies exactly positions 0 to 10 into each row, so adding or
         * removing an entry here must be matched there.
         */
        private static String[] buildProjection(){
            String sortOrder = SORT_ORDER;
            ArrayList<String> out = new ArrayList<>();
            String _id = Contacts._ID;
            out.add(_id);
            String lookup = Contacts.LOOKUP_KEY;
            out.add(lookup);
            String name = Contacts.DISPLAY_NAME_PRIMARY;
            out.add(name);
            // On pre-Honeycomb the contact id is loaded instead of the thumbnail uri
            String photo = Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID;
            out.add(photo);
            out.add(sortOrder);
            out.add("data1");
            out.add("data2");
            out.add("data3");
            out.add("contact_id");
            out.add("data4");
            out.add("data1");

            return out.toArray(new String[out.size()]);
        }

        /**
         * Positions into PROJECTION; they stay valid only while the first five entries of
         * buildProjection keep their order.
         */
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int SORT_KEY = 4;
    }
    /**
     * Key used for storing the last-selected listview item so that we need
     * not do this search agin, and also enable user to navigate back to where
     * they were before they searched.
     */
    private final static String STATE_PREVIOUSLY_SELECTED_KEY =
            "com.cydefen.SELECTED_ITEM";

    // The search query for the listview
    private String mSearchTerm;

    private int mPreviouslySelectedSearchItem = 0;

    private boolean mIsSearchResultView = false;

    private ImageLoader mImageLoader;
    private boolean alreadyLoaded = false;

    private ContactsAdapter mAdapter;

    private boolean debug = false;

    private boolean mSearchQueryChanged;

    private TextView empty = null;

    private int mExpandedSelection = -1;
    private boolean mIsTwoPaneLayout;
    private boolean mAllContacts;
    SwipeRefreshLayout swipeLayout;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (debug) Log.d("receiver", "Update Identity!!!");
            refresh();
        }
    };


    @Override
    public void placeCall(String number, Long acc_id) {
        if (!TextUtils.isEmpty(number)) {
            Intent it = new Intent("com.cydefen.phone.action.CALL");
            it.setPackage("com.cydefen");
            it.setData(SipUri.forgeSipUri("tango communicator", number));
            it.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            if (acc_id != null) {
                it.putExtra("acc_id", acc_id);
            }
            getActivity().sendBroadcast(it);
            getActivity().overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_in);
        }
    }

    @Override
    public void updateCallLogs(String phoneNumber, int id, String identity_name) {
        // The numeric id is sent to the server as its decimal string.
        final String descr = String.valueOf(id);
        final CallIdentityUpdateResults callIdentityUpdateResults = new  CallIdentityUpdateResults
                ("set", identity_name, phoneNumber, descr);
        callIdentityUpdateResults.sendRequestToServer();
    }

    public void refreshData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debug) {
            Log.e(THIS_FILE, "onCreate");
        }

        // Two-pane layout is not used
        mIsTwoPaneLayout = false;



        setHasOptionsMenu(true);
        PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(App.context);
        mAllContacts = prefWrapper.getPreferenceBooleanValue("contacts_filtering", true);

        // Saved state takes precedence over the preference read just above. A missing
        // "allContacts" key reads as false.
        if (savedInstanceState != null) {
            // The user was previously searching, so we need to
            // show the search result with the fragment
            mSearchTerm = savedInstanceState.getString("query");

            // Any item that was selected previously would be set in the call below
            mPreviouslySelectedSearchItem = savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
            mAllContacts = savedInstanceState.getBoolean("allContacts");
        }

        // Decodes each photo at ImageLoader's image size, which is derived from the list-item
        // height.
        mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // This gets called in a background thread and passed the data from
                // ImageLoader.loadImage().
                return loadContactPhotoThumbnail((String) data, getImageSize());
            }
        };

        // Add a cache to the image loader
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        mAdapter = new ContactsAdapter(getActivity(), mImageLoader);
        mAdapter.setOnCallLogActionListener(this);


    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once the storage permission is granted, a new adapter is created with the
                    // same image loader and the same listener, and the list shows it.
                    mAdapter = new ContactsAdapter(getActivity(), mImageLoader);
                    mAdapter.setOnCallLogActionListener(this);
                    setListAdapter(mAdapter);
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (debug) {
            Log.e(THIS_FILE, "onCreateView");
        }

        View v = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (debug) {
            Log.e(THIS_FILE, "onViewCreated");
        }

        empty = (TextView) getListView().getEmptyView();
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (debug) Log.e(THIS_FILE, "onRefresh");
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // A pull-to-refresh without READ_CONTACTS does nothing, and the spinner is not
                    // cleared here.
                    getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListFragment.this);
                }

            }
        });

        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.tango_primary_light));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each row's ViewHolder is stored in its tag. The first tap inflates the actions view;
        // later taps switch it between shown and gone.
        ContactsAdapter.ViewHolder vh = (ContactsAdapter.ViewHolder) v.getTag();

        if (vh.actionsView == null) {

            vh.inflateActionViewStub();

        } else if (vh.actionsView != null) {

            if (vh.actionsView.getVisibility() != View.GONE) {
                vh.actionsView.setVisibility(View.GONE);

            } else {
                vh.inflateActionViewStub();
                vh.actionsView.setVisibility(View.VISIBLE);
            }
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if (debug) {
            Log.e(THIS_FILE, "onActivityCreated");
        }

        setListAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);
        // Set a special scroll listener for the List view that will pause loading of images when
        // the list view is scrolling.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause disk cache access to ensure smoother scrolling
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        // If the Activity is in two-pane mode, set the listview into CHOICE_MODE_SINGLE
        // mode.
        if (mIsTwoPaneLayout) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // If there's no previous search, we need to init (or show) the
        // loader manager here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The initial load runs only when no selected item was restored. It is skipped
            // entirely when READ_CONTACTS is missing, in which case the list stays empty until a
            // refresh or a query runs after the permission is granted.
            if (mPreviouslySelectedSearchItem == 0) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                }
                getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
            }
        }
    }

    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (debug) {
            Log.e(THIS_FILE, "onPause");
        }

        // broadcast
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

        mImageLoader.setPauseWork(false);
        // Cleared here, and the refresh spinner is stopped, so a load interrupted by the pause
        // does not leave the spinner running.
        alreadyLoaded = false;
        if (swipeLayout != null) swipeLayout.setRefreshing(false);
    }

    @Override

    public void onResume() {
        super.onResume();

        if (debug) {
            Log.e(THIS_FILE, "onResume");
        }

        // Registered here and unregistered in onPause, so identity-change broadcasts only redraw
        // the list while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydefen.service.IDENTITY_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        // Applies the same check as in setMenuVisibility, but only while the menu is marked as
        // shown, so a hidden tab does not reload on resume.
        if (mShowOptionsMenu) {
            PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(App.context);
            boolean allP = prefWrapper
                    .getPreferenceBooleanValue("contacts_filtering", true);
            if (mAllContacts != allP) {
                mAllContacts = allP;
                // reload
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                {
                    getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
                }
            } else {
                refresh();
            }
        }

    }

    /**
     * Handles a request to clear the currently selected item when looking at a
     * list of contacts.
     */
    private void onSelectionCleared() {
        // Clear the selected contact in the List view.
        getListView().clearChoices();
    }

    private boolean mShowOptionsMenu = false;


    /**
     * With the corporate directory enabled, the menu counts as shown only when the tab host is
     * visible too. When it becomes shown, a change to "contacts_filtering" made elsewhere triggers
     * a reload; otherwise the list is only redrawn.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (debug) {
            Log.e(THIS_FILE, "setMenuVisibility " + visible);
        }

        final PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(App.context);
        final boolean corpDir;
        corpDir = prefProviderWrapper.getPreferenceBooleanValue("pref_tango_enable_corpdir_key", false);

        if(corpDir) {
            mShowOptionsMenu = visible && CallLogTabHostFragment.visible;
        } else {
            mShowOptionsMenu = visible;
        }

        if (searchItem != null) searchItem.setVisible(mShowOptionsMenu);

        if (getActivity() != null) {
            if (mShowOptionsMenu) {
                PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(App.context);
                boolean allP = prefWrapper
                        .getPreferenceBooleanValue("contacts_filtering", true);
                if (mAllContacts != allP) {
                    mAllContacts = allP;
                    // reload
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    {
                        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
                    }
                } else {
                    refresh();
                }
            }
        }
    }

    private MenuItem searchItem;

    private void updateEmptyText(boolean set) {
        if (empty != null) {
            if (set) {
                empty.setText(R.string.no_contacts);
            } else {
                empty.setText("");
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (debug) {
            Log.e(THIS_FILE, "onPrepareOptionsMenu " + mShowOptionsMenu);
        }

        if (!mShowOptionsMenu) {
            return;
        }

        final PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(App.context);
        final boolean corpDir;
        corpDir = prefProviderWrapper.getPreferenceBooleanValue("pref_tango_enable_corpdir_key", false);

        // When the corporate directory is enabled, the search item is rebuilt only while the
        // parent fragment is also visible to the user, so the item is not added from a hidden tab.
        if(corpDir) {
            if (getParentFragment() != null && getParentFragment().getUserVisibleHint() ) {
                if(isAdded() && isVisible() && getUserVisibleHint())
                {
                    // The menu is cleared and the search item is added fresh each time, so only
                    // one search item exists.
                    menu.clear();
                    searchItem = menu.add(0, R.id.menu_search, 1, R.string.menu_search);
                    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    searchItem.setIcon(R.drawable.ic_action_search_white);
                    searchItem.setActionView(new SearchView(getActivity()));
                    searchItem.setVisible(false);

                    searchItem.setVisible(true);
                }

            }
        } else {

            if(isAdded() && isVisible() && getUserVisibleHint())
            {
                menu.clear();
                searchItem = menu.add(0, R.id.menu_search, 1, R.string.menu_search);
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchItem.setIcon(R.drawable.ic_action_search_white);
                searchItem.setActionView(new SearchView(getActivity()));
                searchItem.setVisible(false);
                searchItem.setVisible(true);
            }
        }


        if (Utils.hasHoneycomb()) {
            /* Get the SearchView and set the searchable configuration */
            SearchManager searchManager = (SearchManager) getActivity()
                    .getSystemService(Context.SEARCH_SERVICE);
            /*
             * Assume that the default SearchManager searchable info is
             * implemented in your current Activity
             */
            SearchView searchView = null;
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat
                        .getActionView(searchItem);
            }
            if (searchView != null) {
                ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
                closeButton.setColorFilter(Color.WHITE);

                // Search plate
                View searchPlate = searchView.findViewById(R.id.search_plate);
                searchPlate.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                // Text and cursor color
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setQueryHint("Search Contacts");
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                searchAutoComplete.setHintTextColor(Color.WHITE);

                // The cursor tint works through reflection on private TextView fields. Any
                // failure, for example a field that does not exist on this platform version, is
                // swallowed, so the default cursor is kept and the menu is still set up.
                if (searchAutoComplete != null) {
                    try {
                        Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);

                        int mCursorDrawableResID = mCursorDrawableRes.getInt(searchAutoComplete);

                        Field mEditor = TextView.class.getDeclaredField("mEditor");
                        mEditor.setAccessible(true);

                        Object editor = mEditor.get(searchAutoComplete);

                        Field mCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                        mCursorDrawable.setAccessible(true);

                        // The editor field takes two drawables; both are tinted white with SRC_IN.
                        Drawable[] drawables = new Drawable[2];

                        if (Compatibility.isCompatible(21)) {
                                drawables[0] = searchAutoComplete.getContext().getResources().getDrawable(mCursorDrawableResID, App.context.getTheme());
                                drawables[1] = searchAutoComplete.getContext().getResources().getDrawable(mCursorDrawableResID, App.context.getTheme());
                        } else {
                                drawables[0] = searchAutoComplete.getContext().getResources().getDrawable(mCursorDrawableResID);
                                drawables[1] = searchAutoComplete.getContext().getResources().getDrawable(mCursorDrawableResID);
                        }

                        drawables[0].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        drawables[1].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        mCursorDrawable.set(editor, drawables);
                    } catch (Throwable ignored) {
                    }
                }

                SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // An empty query is stored as null so that "no filter" has a single value,
                        // which is the one onCreateLoader tests.
                        newText = TextUtils.isEmpty(newText) ? null : newText;

                        // Called when the action bar search text has changed.  Update
                        // the search filter, and restart the loader to do a new query
                        // with this filter.
                        // Don't do anything if the filter is empty
                        if (mSearchTerm == null && newText == null) {
                            return true;
                        }

                        // Don't do anything if the new filter is the same as the current filter
                        if (mSearchTerm != null && mSearchTerm.equals(newText)) {
                            return true;
                        }

                        // Starts the query
                        alreadyLoaded = false;
                        mSearchTerm = newText;

                        if (mAdapter != null) {
                            mAdapter.setSelectedText(newText);
                        }

                        // Restart the loader with the new query
                        mSearchQueryChanged = true;

                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListFragment.this);
                        }
                        return true;
                    }
                };

                searchView.setOnQueryTextListener(queryListener);
                if (Utils.hasICS()) {
                    MenuItemCompat.setOnActionExpandListener(searchItem,
                            new MenuItemCompat.OnActionExpandListener() {
                                @Override
                                public boolean onMenuItemActionCollapse(MenuItem item) {

                                    // Clear the string filter
                                    mSearchTerm = null;


                                    if (mAdapter != null) {
                                        mAdapter.setSelectedText(mSearchTerm);
                                    }


                                    // Restart the loader with a null filter to get all the data
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null,
                                                ContactsListFragment.this);
                                    }

                                    return true;
                                }

                                @Override
                                public boolean onMenuItemActionExpand(MenuItem arg0) {
                                    // Do nothing
                                    return true;
                                }
                            });
                }
                MenuItemCompat.setActionView(searchItem, searchView);
                // Passed in a query, so we need to search it
                if (mSearchTerm != null) {
                    // Expand the action bar item so that the query is shown
                    if (Utils.hasICS()) {
                        searchItem.expandActionView();
                    }
                    searchView.setQuery(mSearchTerm, false);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The query and the checked position are saved only for a non-empty search. After restore,
        // a non-zero position stops the automatic initial load in onActivityCreated.
        if (!TextUtils.isEmpty(mSearchTerm)) {
            outState.putString("query", mSearchTerm);
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView().getCheckedItemPosition());
        }
        outState.putBoolean("allContacts", mAllContacts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the search term; an empty query leaves the search result view.
     */
    public void setSearchQuery(String query) {
        // An empty query leaves the view mode but keeps the previous mSearchTerm.
        if (TextUtils.isEmpty(query)) {
            mIsSearchResultView = false;
        } else {
            mSearchTerm = query;
            mIsSearchResultView = true;
        }
    }

    public interface OnContactsInteractionListener {
        // Called when a contact is selected from the displayed list.
        public void onContactSelected(Uri contactUri);

        // Called when the previously selected item should be cleared.
        public void onSelectionCleared();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (debug) {
            Log.e(THIS_FILE, "onCreateLoader");
        }

        if (swipeLayout != null) swipeLayout.setRefreshing(true);

        // Returns null when the id is not QUERY_ID or READ_CONTACTS is not granted. Callers
        // therefore check the permission before every initLoader or restartLoader.
        if (id == ContactsQuery.QUERY_ID
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final Uri contentUri;

            // There are two types of searches, one which displays all Contacts and
            // one which filters contacts by a search query. If mSearchTerm is set
            // then a search query has been entered and the latter should be used.
            if (mSearchTerm == null) {
                // The user hasn't yet entered any filter text in the search box so
                // show all phone entries.
                contentUri = ContactsQuery.PHONE_URI;


            } else {
                // A filter has been entered; load up contacts that match the search
                // text.
                contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
                        Uri.encode(mSearchTerm));

            }

            // Returns a new CursorLoader for querying the Phone table. No arguments are
            // used for the selection clause. The search string is either encoded onto the
            // content URI, or no contacts search string is used.
            return new CursorLoader(getActivity(),
                    contentUri,
                    ContactsQuery.PROJECTION,
                    getSelection(),
                    null,
                    ContactsQuery.SORT_ORDER);
        }

        Log.e(THIS_FILE, "onCreateLoader - incorrect ID provided (" + id + ")");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        if (swipeLayout != null) swipeLayout.setRefreshing(false);
        if (debug) {
            Log.e(THIS_FILE, "onLoadFinished");
        }

        // Set as soon as any load finishes, even though the list is only filled later, when the
        // worker reports back.
        alreadyLoaded = true;
        final int token = loader.getId();
        if (token == ContactsQuery.QUERY_ID) {

            if(data != null)
            {
                // The cursor is not given to the adapter directly; it goes through the handler and
                // the worker first, so duplicate numbers are removed before the list sees the
                // data.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = data;
                handler.sendMessage(msg);
            }

            if (mIsTwoPaneLayout) {

                // Select a contact if none has been previously selected.
                if (!TextUtils.isEmpty(mSearchTerm) && mSearchQueryChanged) {
                    // If we're in a search mode and mSearchQueryChanged is true then we need
                    // to select the first item in the list as part of the Search/Loader's onFinished.
                    // However, the system may attempt to re-use a Loader by not
                    // trigger the required onLoadFinished callback. So we use the
                    // mSearchQueryChanged boolean to indicate whether this is a new Loader.
                    // If so then we may have to select the top item.

                    // Select the item if the system re-used an old Loader but now the list is empty
                    if (data != null && data.moveToPosition(mPreviouslySelectedSearchItem)) {

                        getListView().setItemChecked(mPreviouslySelectedSearchItem, true);

                    } else {
                        // No listview selection was preserved, so no need to select anything.
                        onSelectionCleared();
                    }
                    // After this we know the select item request was processed so this
                    // mPreviouslySelectedSearchItem is now redundant
                    mPreviouslySelectedSearchItem = 0;
                    // We also know that any onLoadFinished() that was triggered as a result
                    // of the new query has been handled so let's reset the boolean so we know.
                    mSearchQueryChanged = false;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (debug) {
            Log.e(THIS_FILE, "onLoaderReset");
        }

        updateEmptyText(false);

        alreadyLoaded = false;


        // When the loader is being reset, clear the cursor from the adapter. This allows the
        // cursor resources to be freed.
        final int token = loader.getId();
        // Releases the adapter's cursor so that the loader can free the cursor's resources.
        if (token == ContactsQuery.QUERY_ID) {
            if (mAdapter != null) {
                mAdapter.swapCursor(null);
            }
        }
    }

    /**
     * Returns the theme's preferred list-item height in pixels; ImageLoader uses it as the target
     * image size.
     */
    private int getListPreferredItemHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolve list item preferred height theme attribute into typedValue
        getActivity().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Convert the dimension to pixels
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Runs on an ImageLoader background thread. Returns null when the fragment is detached, when
     * the photo file does not exist, or when the descriptor has no file behind it. The descriptor
     * is always closed in the finally block.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
        // Ensures the Fragment is still added to an activity. As this method is called in a
        // background thread, there's the possibility the Fragment is no longer attached and
        // added to an activity. If so, no need to spend resources loading the contact photo.
        if (!isAdded() || getActivity() == null) {
            return null;
        }

        AssetFileDescriptor afd = null;

        // Load thumbnail photo, if available

        try {
            Uri thumbUri = null;
            // If the photo data is the URI to the photo, then use this URI to open
            // the photo. On versions of the OS prior to Honeycomb, the photo data is the
            // contact id, so the photo directory of the contact is used.
            if (Utils.hasHoneycomb()) {
                thumbUri = Uri.parse(photoData);
            } else {
                thumbUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
                thumbUri = Uri.withAppendedPath(thumbUri, Contacts.Photo.CONTENT_DIRECTORY);
            }

            // Retrieves an AssetFileDescriptor object for the thumbnail URI
            // using ContentResolver.openAssetFileDescriptor
            afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            // Retrieves a file descriptor from the AssetFileDescriptor.
            // This file descriptor can be used to read the image data in the file.
            final FileDescriptor fileDescriptor = afd.getFileDescriptor();
            Bitmap bm = null;
            if (fileDescriptor != null) {
                bm = ImageLoader.decodeSampledBitmapFromDescriptor(
                        fileDescriptor, imageSize, imageSize);
            }
            return bm;
        } catch (FileNotFoundException e) {
        } finally {
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
            }

        }

        return null;
    }

    /**
     * Reads "contacts_filtering" again on every load. When it is false, only contacts in visible
     * groups are kept. When it is true or missing, every contact with a non-empty name passes.
     */
    private String getSelection() {
        PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(App.context);
        boolean allC = prefWrapper
                .getPreferenceBooleanValue("contacts_filtering", true);
        return ContactsQuery.SELECTION + (allC ? "" : " AND in_visible_group=1");
    }

    /**
     * Runs on a worker thread. It builds a copy of the loaded cursor with one row per distinct
     * phone number, and skips rows whose number fails SipUri.isPhoneNumber. It always reports back
     * through the handler with what = 2, carrying either the copy, null when the cursor was null
     * or already closed on entry, or the partial copy after an exception.
     */
    public class LoopContacts implements  Runnable
    {
        private Cursor data = null;
        private Handler handler = null;

        public LoopContacts(Cursor cursor, Handler h) {
            data = cursor;
            handler = h;
        }

        @Override
        public void run() {
            MatrixCursor uniqueRows = null;
            try {
                /* if cursor is not valid return */
                if(data == null || data.isClosed())
                {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = null;
                    handler.sendMessage(msg);
                    return;
                }

                if(data != null && !data.isClosed()) {
                    uniqueRows = new MatrixCursor(data.getColumnNames());
                }

                // The number is taken from data4 first. When data4 is empty, data1 is passed
                // through tangoE164 instead, so both paths are compared in the same normalized
                // form in the uniqueness set.
                final int numberColumnIndex = data.getColumnIndex("data4");
                final int extraColumnIndex = data.getColumnIndex("data1");
                data.moveToFirst();

                // get number as: first searches for: data4 (E164), second: data1

                // init helper variables
                HashSet uniquenessCheckHashSet = new HashSet();
                String numberStr = "";

                // The loader can close the source cursor on the main thread while this loop runs.
                // closed state is therefore checked before each read and again before moving on;
                // when the cursor is closed the copy is dropped and no message is sent.
                while (!data.isAfterLast()) {

                    if(data.isClosed())
                    {
                        if(uniqueRows != null) uniqueRows.close();
                        return;
                    }

                    numberStr = data.getString(numberColumnIndex);

                    if (TextUtils.isEmpty(numberStr)) {
                        numberStr = data.getString(extraColumnIndex);
                        numberStr = TangoPhoneNumberUtils.getInstance().tangoE164(numberStr);
                    }

                    // The first row seen for a number wins and later duplicates are dropped.
                    // Because the loader sorts by SORT_ORDER, the row kept is the first one in
                    // that order.
                    if (!uniquenessCheckHashSet.contains(numberStr) && SipUri.isPhoneNumber(numberStr)) {

                        uniquenessCheckHashSet.add(numberStr);

                        if(!data.isClosed()) {
                            // Copies positions 0 to 10 as strings, which must match the 11
                            // PROJECTION columns. For example, position 9 is data4 and position 10
                            // is the second data1.
                            uniqueRows.addRow(new String[]{data.getString(0), data.getString(1),
                                    data.getString(2),
                                    data.getString(3), data.getString(4), data.getString(5),
                                    data.getString(6), data.getString(7), data.getString(8),
                                    data.getString(9), data.getString(10)
                            });
                        }
                    }

                    if(data.isClosed())
                    {
                        if(uniqueRows != null) uniqueRows.close();
                        return;
                    }
                    data.moveToNext();
                }
                if(data.isClosed())
                {
                    if(uniqueRows != null) uniqueRows.close();
                    return;
                }

                Message msg = new Message();
                msg.what = 2;
                msg.obj = uniqueRows;
                handler.sendMessage(msg);
            }
            catch (Exception e)
            {
                Log.e(THIS_FILE, "Cursor error....", e);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = uniqueRows;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Bridges the loader and the worker thread. what = 1 carries the raw loader cursor and starts
     * a LoopContacts thread with this handler. what = 2 carries the deduplicated cursor back so
     * that the adapter swap and the UI updates run on the thread that owns this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Cursor cursor;
            switch(msg.what) {
                case 1:
                    cursor = (Cursor) msg.obj;
                    Thread t = new Thread(new LoopContacts(cursor, this));
                    t.start();
                    break;
                case 2:
                    cursor = (Cursor) msg.obj;
                    // A null cursor here, from the closed or invalid case, leaves the adapter
                    // empty, and the "no contacts" text is still shown.
                    if(mAdapter != null) {
                        mAdapter.swapCursor(cursor);
                    }

                    if(swipeLayout != null) {
                        swipeLayout.setRefreshing(false);
                    }
                    updateEmptyText(true);
                    break;
            }
        }
    };

}
