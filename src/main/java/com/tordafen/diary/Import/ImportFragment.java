/*
 * Lets the user pick a start date, fetch events from the primary Google Calendar for a three-week
 * window, hide the ones the local database already holds, and import the selected rest as diary
 * entries. A fetch is started only after Google Play Services, an account (through the
 * GET_ACCOUNTS permission, a stored name or the account picker) and a network connection are in
 * place. Permission and activity results call back into the same fetch entry point. The events are
 * loaded on an io thread and filtered one by one against the database. They are then turned into
 * list items grouped under day headers. The chosen window lives in two shared Calendar fields, and
 * every running fetch is held in one disposable container.
 */
package com.tordafen.diary.Import;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.tordafen.DatabaseHandler;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.TimeUtils;
import com.tordafen.Utils;
import com.tordafen.diary.DiaryActivity;
import com.tordafen.diary.log.DiaryLogFragment;
import com.tordafen.diary.model.DiaryEntry;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment holds the fetch window, the adapter's items and the running subscriptions; the
 * account credential is rebuilt with each new view.
 */
public class ImportFragment extends Fragment {

    private static final String TAG = ImportFragment.class.getSimpleName();
    /**
     * Used as the start index when cutting long event notes.
     */
    public static final int INITIAL_ZERO = 0;
    /**
     * The four request codes are distinct, so the result callbacks can tell the requests apart by
     * code alone.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Only read access to calendars is asked for.
     */
    private static final String[] SCOPES = { CalendarScopes.CALENDAR_READONLY };
    private Unbinder unbinder;
    /**
     * Flips on each select-all click, so the first click selects all items and the next clears
     * them all; selecting single items elsewhere does not change it.
     */
    private boolean allSelected = false;
    @BindView(R.id.diary_import_start_date_layout) public ViewGroup startDateLayout;
    @BindView(R.id.diary_import_end_date_layout)
    public ViewGroup endDateLayout;

    @BindView(R.id.diary_import_start_date_text) public TextView startDateText;
    @BindView(R.id.diary_import_end_date_text)
    public TextView endDateText;
    @BindView(R.id.diary_import_no_events)
    public TextView noEventsText;
    @BindView(R.id.button_import_fetch_button)
    public Button fetchButton;
    @BindView(R.id.diary_import_button)
    public Button importButton;
    @BindView(R.id.diary_import_select_all)
    public Button selectAllButton;

    @BindView(R.id.diary_import_recycler_view)
    public RecyclerView recyclerView;
    @BindView(R.id.diary_import_progress_bar) public ProgressBar progressBar;


    private DatabaseHandler db;
    /**
     * Start and end of the fetch window, in the device's default time zone; the date listener and
     * the fetch both read and write these.
     */
    private java.util.Calendar startsDate;
    private java.util.Calendar endsDate;

    /**
     * Built once on first use and reused for every later fetch while the fragment lives.
     */
    private Calendar calendarService;
    private GoogleAccountCredential googleAccountCredential;
    private HttpTransport httpTransport;
    private JsonFactory jsonFactory;
    private FlexibleAdapter<IFlexible> flexibleAdapter;
    /**
     * Holds both the fetch and the database filter stage, so a single clear in onDestroyView stops
     * whichever is running.
     */
    private final CompositeDisposable fetches = new CompositeDisposable();



    /**
     * Keeps the start's time of day and only replaces its date; the month is zero-based in both
     * the picker and Calendar, so it passes straight through.
     */
    public DatePickerDialog.OnDateSetListener date = (view, year, month, day) ->
    {
        startsDate.set(java.util.Calendar.YEAR, year);
        startsDate.set(java.util.Calendar.MONTH, month);
        startsDate.set(java.util.Calendar.DAY_OF_MONTH, day);
        // The end is derived from the start: picking day D gives an end of D plus 21 days at
        // 23:59:59, so the window always spans 22 calendar days.
        endsDate.setTimeInMillis(startsDate.getTimeInMillis());
        endsDate.set(java.util.Calendar.HOUR_OF_DAY, 23);
        endsDate.set(java.util.Calendar.MINUTE, 59);
        endsDate.set(java.util.Calendar.SECOND, 59);
        endsDate.add(java.util.Calendar.DAY_OF_YEAR, 21);
        startDateText.setText(TimeUtils.formatImportStartDate(startsDate.getTimeInMillis()));
        // The end label uses the same formatter as the start label.
        endDateText.setText(TimeUtils.formatImportStartDate(endsDate.getTimeInMillis()));

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary_import, container, false);
        // Binding must come before anything below, since every following step touches the bound
        // views.
        unbinder = ButterKnife.bind(this, view);
        db = new DatabaseHandler(getContext());

        // Walks both date rows so every text inside them gets the regular content font.
        findAllTextViews(startDateLayout);
        findAllTextViews(endDateLayout);

        noEventsText.setTypeface(Utils.getContentFont(getContext()));
        fetchButton.setTypeface(Utils.getContentRegularFont(getContext()));
        importButton.setTypeface(Utils.getContentRegularFont(getContext()));
        selectAllButton.setTypeface(Utils.getContentRegularFont(getContext()));

        // Seeded here from the helper's minimum and maximum dates so the fields are never null
        // when the date dialog or a fetch reads them.
        startsDate = java.util.Calendar.getInstance();
        startsDate.setTime(TimeUtils.getCalendarEventMinDate());
        endsDate = java.util.Calendar.getInstance();
        endsDate.setTime(TimeUtils.getCalendarEventMaxDate());
        startDateText.setText(TimeUtils.formatImportStartDate(startsDate.getTimeInMillis()));
        endDateText.setText(TimeUtils.formatImportStartDate(endsDate.getTimeInMillis()));


        progressBar.setVisibility(View.INVISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with no items; each successful fetch replaces the data set.
        flexibleAdapter = new FlexibleAdapter<IFlexible>(null);
        flexibleAdapter.setDisplayHeadersAtStartUp(true);
        flexibleAdapter.setStickyHeaders(true);
        recyclerView.setAdapter(flexibleAdapter);
        // A fresh credential has no selected account, so the first fetch from each new view goes
        // through the permission and account path.
        googleAccountCredential = GoogleAccountCredential
                .usingOAuth2(getContext().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        return view;
    }


    /**
     * Depth-first over all descendants; since Button extends TextView, buttons inside the group
     * get the font as well.
     */
    private void findAllTextViews(final ViewGroup viewGroup) {
        for(int x = 0; x < viewGroup.getChildCount(); x++)
        {
            View child = viewGroup.getChildAt(x);
            if (child instanceof ViewGroup)
            {
                //recursive call
                findAllTextViews( (ViewGroup)child );
            }
            else if(child instanceof TextView)
            {
                ((TextView) child).setTypeface(Utils.getContentRegularFont(getContext()));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The bound views are unusable after this, so a fetch still running is dropped first.
        fetches.clear();
        unbinder.unbind();
        super.onDestroyView();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode)
        {
            // An empty result array, as when the request is cancelled, counts as a denial.
            case REQUEST_PERMISSION_GET_ACCOUNTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // All Requested Permissions Granted
                    getResultsOrShowAccountPicker();
                } else {
                    Toast.makeText(getContext(), R.string.runtime_permission_toast_read_storage_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            // After the user grants access in the authorization screen, the fetch is simply
            // started again.
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Let us try again now that we're authorized
                    getResultsFromApi();
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(getContext(), "This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.", Toast.LENGTH_LONG).show();
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or one with no extras ends the flow quietly, with no fetch
                // and no message.
                if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
                    return;
                }
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // Stored so later fetches reuse this account without showing the picker.
                    PreferencesManager.put("account_name", accountName);
                    googleAccountCredential.setSelectedAccountName(accountName);
                    getResultsFromApi();
                }
                break;

        }
    }



    @OnClick
    public void onSelectAllClicked()
    {
        // Header items are skipped; only entry items have their selection changed and refreshed in
        // the adapter.
        for(int i = 0; i < flexibleAdapter.getItemCount(); i++)
        {
            IFlexible flexible = flexibleAdapter.getItem(i);
            if(flexible instanceof CalendarEntryItem)
            {
                CalendarEntryItem entryItem = (CalendarEntryItem)flexible;
                if(this.allSelected)
                {
                    entryItem.setSelected(false);
                }
                else
                {
                    entryItem.setSelected(true);
                }
                flexibleAdapter.updateItem(entryItem);
            }
        }
        this.allSelected = !this.allSelected;
    }


    @OnClick
    public void onStartDateClicked()
    {
        // Opens on the current start date; the chosen date goes to the date listener, which also
        // moves the end.
        new DatePickerDialog(getContext(), date, startsDate.get(java.util.Calendar.YEAR), startsDate.get(java.util.Calendar.MONTH), startsDate.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }


    @OnClick
    public void onFetchClicked()
    {
        getResultsFromApi();
    }


    @OnClick
    public void onImportClicked()
    {
        importSelectedEvents();
    }


    /**
     * Checks run in a fixed order: Play Services, then account, then network. The first two
     * branches may end in another call here once the user has resolved the problem.
     */
    private void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (googleAccountCredential.getSelectedAccountName() == null) {
            checkPermission();
        } else if (!isDeviceOnline()) {
            Toast.makeText(getContext(), "No network connection available.", Toast.LENGTH_LONG).show();
        } else {
            // The old list is cleared before the request so stale events do not stay visible while
            // the new ones load.
            flexibleAdapter.clear();
            noEventsText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The network call runs on an io thread and its result returns on the main thread,
            // where the database filter stage is started.
            fetches.add(getEvents(googleAccountCredential)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::filterAlreadyImported, this::onGetEventsError));
        }
    }


    /**
     * Reads the window fields when the Single is subscribed, not when it is created, so a date
     * picked before the fetch button is pressed is used.
     */
    private Single<List<Event>> getEvents(GoogleAccountCredential credential)
    {
        return Single.create(emitter -> {
            // Both bounds are turned into DateTime values with a fixed named zone instead of the
            // device zone.
            DateTime startDate = new DateTime(startsDate.getTime(), TimeZone.getTimeZone("Europe/Helsinki"));
            DateTime endDate = new DateTime(endsDate.getTime(), TimeZone.getTimeZone("Europe/Helsinki"));
            Events eventsResult = null;
            try {
                // At most 100 events are requested, with no paging. Recurring events are expanded
                // into single instances, and the results are ordered by start time, which the
                // header grouping below relies on.
                eventsResult = getCalendarService(credential).events().list("primary")
                        .setMaxResults(100)
                        .setTimeMin(startDate).setTimeMax(endDate).setSingleEvents(true).setOrderBy("startTime").execute();
            } catch (IOException e) {
                if(e instanceof UserRecoverableAuthIOException)
                {
                    // The authorization screen is launched, and the fetch then ends through the
                    // null-result branch below with an error. The authorization result starts a
                    // new fetch.
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), REQUEST_AUTHORIZATION);
                }
                else
                {
                    // tryOnError: a fetch dropped on leaving the screen has no one left to tell.
                    emitter.tryOnError(e);
                    return;
                }
            }
            // A null result only happens after the authorization branch above, since any other
            // failure has already returned.
            if(eventsResult != null)
            {
                emitter.onSuccess(eventsResult.getItems());
            }
            else
            {
                emitter.tryOnError(new NullPointerException("No items in events"));
            }
        });
    }

    private void fetchEvents(GoogleAccountCredential credential, SingleEmitter emitter) throws Exception
    {
        DateTime startDate = new DateTime(startsDate.getTime(), TimeZone.getTimeZone("Europe/Helsinki"));
        DateTime endDate = new DateTime(endsDate.getTime(), TimeZone.getTimeZone("Europe/Helsinki"));
        Events eventsResult = null;
        try {
            eventsResult = getCalendarService(credential).events().list("primary")
                    .setMaxResults(100)
                    .setTimeMin(startDate).setTimeMax(endDate).setSingleEvents(true).setOrderBy("startTime").execute();
        } catch (IOException e) {
            if(e instanceof UserRecoverableAuthIOException)
            {
                startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), REQUEST_AUTHORIZATION);
            }
            else
            {
                emitter.onError(e);
                return;
            }
        }
        if(eventsResult != null)
        {
            emitter.onSuccess(eventsResult.getItems());
        }
        else
        {
            emitter.onError(new NullPointerException("No items in events"));
        }
    }

    /**
     * When the problem can't be resolved by the user, nothing is shown and no fetch starts.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog reports its outcome to onActivityResult under the Play Services request code.
        Dialog dialog = apiAvailability.getErrorDialog(getActivity(), connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    public void checkPermission() {
        // Below Android M the permission is granted at install, so the flow goes straight on to
        // the account step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // When the system suggests a rationale, an explanation dialog is shown first and
                // its OK button makes the actual request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("This app needs to access your Google account (via Contacts).")
                            .setMessage("Your account information is needed in order to fetch your Calendar events.")
                            .setPositiveButton(getResources().getString(R.string.ok), this::requestAccountPermission).show();
                    // Dialog > Event Handler > "requestAccountPermission"
                } else {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_GET_ACCOUNTS);
                    // "requestPermissions" > onRequestPermissionsResult()
                }
            } else {
                getResultsOrShowAccountPicker();
            }
        } else {
            getResultsOrShowAccountPicker();
        }
    }

    /**
     * Positive-button handler of the rationale dialog; the dialog and button arguments are
     * ignored.
     */
    private void requestAccountPermission(DialogInterface dialog, int which) {
        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_GET_ACCOUNTS);
    }

    /**
     * Uses the stored account name if present. The picker is shown only when none has been saved,
     * and its result arrives in onActivityResult.
     */
    private void getResultsOrShowAccountPicker() {
        String account = PreferencesManager.get("account_name");
        if(!account.isEmpty())
        {
            // With an account now set, the re-entry into getResultsFromApi passes the account
            // check and goes on to the network check.
            googleAccountCredential.setSelectedAccountName(account);
            getResultsFromApi();
        }
        else
        {
            startActivityForResult(googleAccountCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        // Any status other than SUCCESS counts as unavailable, including ones the user could fix.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public Calendar getCalendarService(GoogleAccountCredential googleAccountCredential) {
        if (calendarService == null) {
            // A non-empty stored root URL replaces the library's default endpoint. The credential
            // argument only matters on the first call, because the built service is cached.
            String rootUrl = PreferencesManager.get("calendar_root_url");
            calendarService = new Calendar.Builder(getTransport(), getJsonFactory(), googleAccountCredential).setRootUrl(rootUrl.isEmpty() ? Calendar.DEFAULT_ROOT_URL : rootUrl).setApplicationName("Tordafen request to Google Calendar API").build();
        }
        return calendarService;
    }

    public JsonFactory getJsonFactory(){
        if(jsonFactory == null) {
            jsonFactory = JacksonFactory.getDefaultInstance();
        }
        return jsonFactory;
    }

    public HttpTransport getTransport() {
        if (httpTransport == null) {
            httpTransport = AndroidHttp.newCompatibleTransport();
        }
        return httpTransport;
    }

    /**
     * The database lookup runs when the Observable is subscribed, so inside the filter stage it
     * runs off the main thread.
     */
    private Observable<Integer> isEventAlreadyImported(String calendarId)
    {
        return Observable.create(emitter -> {
           emitter.onNext(db.isEventAlreadyImported(calendarId));
           emitter.onComplete();
        });
    }

    private void applyDateSelection(DatePicker datePicker, int startYear, int startMonth, int startDay)
    {
        startsDate.set(java.util.Calendar.YEAR, startYear);
        startsDate.set(java.util.Calendar.MONTH, startMonth);
        startsDate.set(java.util.Calendar.DAY_OF_MONTH, startDay);
        endsDate.setTimeInMillis(startsDate.getTimeInMillis());
        endsDate.set(java.util.Calendar.HOUR_OF_DAY, 23);
        endsDate.set(java.util.Calendar.MINUTE, 59);
        endsDate.set(java.util.Calendar.SECOND, 59);
        endsDate.add(java.util.Calendar.DAY_OF_YEAR, 21);
        startDateText.setText(TimeUtils.formatImportStartDate(startsDate.getTimeInMillis()));
        endDateText.setText(TimeUtils.formatImportStartDate(endsDate.getTimeInMillis()));
    }

    /**
     * Static helpers used as method references in the filter stage to pair each event with its
     * database status and unpack it again.
     */
    public static Pair pairEventWithStatus(Event event, Integer status) throws Exception
    {
        return new Pair<>(event, status);
    }

    /**
     * Only a status of exactly 0 counts as not imported; any other value drops the event.
     */
    public static boolean isNotImported(Pair pair) throws Exception
    {
        return ((Integer) pair.second).intValue() == 0;
    }

    public static Event getEventFromPair(Pair pair) throws Exception
    {
        return (Event) pair.first;
    }

    /**
     * The error text goes into the same view that normally says no events were found, so the user
     * sees it where the list would be.
     */
    private void onGetEventsError(Throwable error)
    {
        progressBar.setVisibility(View.INVISIBLE);
        noEventsText.setText("Something went wrong. Please try again later.");
        noEventsText.setVisibility(View.VISIBLE);
    }


    /**
     * Receives the events that are not yet imported, already ordered by start time, and turns them
     * into header-grouped list items.
     */
    private void onGetEventsSuccess(final List<Event> events)
    {
        progressBar.setVisibility(View.INVISIBLE);
        // The text may still hold an earlier fetch's error.
        noEventsText.setText("No events found in this period.");
        // With no events only the message shows, and the import and select-all buttons are hidden.
        // The adapter keeps the empty state set before the fetch.
        noEventsText.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
        importButton.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
        selectAllButton.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
        List<IFlexible> entries = new ArrayList<>();
        CalendarEntryHeaderItem currentHeader = null;
        if(events.size() > 0)
        {
            for (Event event: events)
            {
                String calendarId = event.getId();
                String title = event.getSummary();
                // Every imported entry gets the same fixed category and mood; only id, title,
                // notes and times come from the event.
                String category = "Undefined";
                String notes = event.getDescription();
                String mood = "medium";
                // Notes longer than 500 characters are cut to their first 500.
                if(notes != null && !notes.isEmpty() && notes.length() > 500)
                {
                    notes = notes.substring(INITIAL_ZERO, 500);
                }

                boolean isAllDay = false;
                long startDateCandidate;
                long endDateCandidate;

                DateTime startCandidateDate = event.getStart().getDateTime();
                // The end is taken from its date-time if present, otherwise from its date, before
                // it is known whether the event is all-day.
                endDateCandidate = event.getEnd().getDateTime() == null ?  event.getEnd().getDate().getValue() : event.getEnd().getDateTime().getValue();
                // A missing start date-time marks an all-day event, whose bounds are moved to
                // fixed morning hours of the local day.
                if(startCandidateDate == null)
                {
                    startDateCandidate = event.getStart().getDate().getValue();
                    isAllDay = true;

                    java.util.Calendar calHours = java.util.Calendar.getInstance();
                    // A date is given as its midnight UTC, so its day is read in UTC.
                    java.util.Calendar utcDay = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    utcDay.setTimeInMillis(startDateCandidate);
                    calHours.setTimeInMillis(startDateCandidate);
                    // The calendar date read in UTC is set on a default-zone calendar, so the
                    // local day matches the event's day whatever the device zone is.
                    calHours.set(utcDay.get(java.util.Calendar.YEAR), utcDay.get(java.util.Calendar.MONTH), utcDay.get(java.util.Calendar.DATE));
                    // The start becomes 06:00:01 local time on the event's first day.
                    calHours.set(java.util.Calendar.HOUR_OF_DAY, 6);
                    calHours.set(java.util.Calendar.MINUTE, 0);
                    calHours.set(java.util.Calendar.SECOND, 1);

                    startDateCandidate = calHours.getTimeInMillis();
                    utcDay.setTimeInMillis(endDateCandidate);
                    calHours.setTimeInMillis(endDateCandidate);
                    calHours.set(utcDay.get(java.util.Calendar.YEAR), utcDay.get(java.util.Calendar.MONTH), utcDay.get(java.util.Calendar.DATE));
                    // The end becomes 05:59:59 on the end date. A one-day event with start D and
                    // end D+1 gives D 06:00:01 to D+1 05:59:59, just under 24 hours.
                    calHours.set(java.util.Calendar.HOUR_OF_DAY, 5);
                    calHours.set(java.util.Calendar.MINUTE, 59);
                    calHours.set(java.util.Calendar.SECOND, 59);
                    endDateCandidate = calHours.getTimeInMillis();
                }
                else
                {
                    startDateCandidate = startCandidateDate.getValue();
                }
                Date candidate = new Date(startDateCandidate);
                // A new header is made whenever the day differs from the previous event's header;
                // the start-time ordering keeps same-day events next to each other.
                if(currentHeader == null || !TimeUtils.isSameDay(currentHeader.getDate(), candidate))
                {
                    currentHeader = new CalendarEntryHeaderItem(candidate);
                }
                entries.add(new CalendarEntryItem(currentHeader, calendarId, title, category, notes, mood, startDateCandidate, endDateCandidate, isAllDay));
            }
            setupRecyclerView(entries);
        }
    }


    /**
     * Runs each fetched event through a database check and keeps only those not yet imported, then
     * hands the surviving list to onGetEventsSuccess on the main thread.
     */
    private void filterAlreadyImported(List<Event> colissionCandidates)
    {
        // concatMap handles one event at a time and keeps the input order, so the start-time
        // ordering survives the filter. Each event is zipped with its status, dropped when
        // imported, and unwrapped again.
        fetches.add(Observable.fromIterable(colissionCandidates).subscribeOn(Schedulers.io())
                .concatMap(
                        candidate -> Observable.just(candidate)
                                .zipWith(isEventAlreadyImported(candidate.getId()), ImportFragment::pairEventWithStatus)
                                .filter(ImportFragment::isNotImported)
                                .map(ImportFragment::getEventFromPair))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGetEventsSuccess, this::showFilterError));
    }


    private ObservableSource mapIfNotImported(Event calendarCandidate) throws Exception
    {
        return Observable.just(calendarCandidate)
                .zipWith(isEventAlreadyImported(calendarCandidate.getId()), ImportFragment::pairEventWithStatus)
                .filter(ImportFragment::isNotImported)
                .map(ImportFragment::getEventFromPair);
    }


    private void emitImportedStatus(String calendarId, ObservableEmitter emitter) throws Exception {
        emitter.onNext(db.isEventAlreadyImported(calendarId));
        emitter.onComplete();
    }


    /**
     * Shows the raw error message of a failed database filter stage as a long toast.
     */
    private void showFilterError(Throwable error) throws Exception {
        Toast.makeText(getContext(), new StringBuilder("filterAlreadyImported -  error=").append(error.getMessage()).toString(), Toast.LENGTH_LONG).show();
    }


    /**
     * Replaces the adapter's whole data set with the new header-grouped items.
     */
    private void setupRecyclerView(List<IFlexible> entries)
    {
        this.flexibleAdapter.updateDataSet(entries);
    }



    /**
     * Collects the selected entry items from the adapter and writes each one to the database as a
     * diary entry.
     */
    private void importSelectedEvents()
    {
        List<CalendarEntryItem> entriesToImport = new ArrayList<>();
        for(int i = 0; i < flexibleAdapter.getItemCount(); i++)
        {
            IFlexible flexible = flexibleAdapter.getItem(i);
            if(flexible instanceof CalendarEntryItem && ((CalendarEntryItem)flexible).isSelected())
            {
                entriesToImport.add((CalendarEntryItem)flexible);
            }
        }
        if(entriesToImport.size() > 0)
        {
            for(CalendarEntryItem entryItem: entriesToImport)
            {
                // Each selected item is inserted separately; the calendar id is stored with it so
                // the filter stage hides this event on later fetches.
                DiaryEntry entry = new DiaryEntry(entryItem.getCalendarId(), 0, entryItem.getCategory(), entryItem.getTitle(), entryItem.getMood(), entryItem.getNotes(), entryItem.getStartTime(),  entryItem.getEndTime(), entryItem.isAllDay());

                db.insertDiaryEntry(entry);
            }


            // Only after a non-empty import does the host, which must be a DiaryActivity, switch
            // to the diary log and reset its action bar text.
            Toast.makeText(getContext(), "Google Calendar events imported", Toast.LENGTH_LONG).show();
            ((DiaryActivity)getActivity()).showFragment(new DiaryLogFragment());
            ((DiaryActivity)getActivity()).setDefaultActionbarText();
        }
        else
        {
            // With nothing selected, the user stays on this screen and nothing is written.
            Toast.makeText(getContext(), "Please choose at least one event!", Toast.LENGTH_SHORT).show();
        }
    }
}
