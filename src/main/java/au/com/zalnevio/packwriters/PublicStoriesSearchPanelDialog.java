/*
 * Shows a dialog where the user sets genre, title, "my stories", story status and sort options for
 * the public stories search, starting from the filter returned by PublicStoriesFilter.load().
 * onCreateView inflates the layout and copies the loaded filter into the controls. It also wires
 * listeners that keep the controls consistent: ticking My Stories disables the genre and title
 * controls, and ticking All Genres hides the per-genre list. Search reads the controls back into a
 * new PublicStoriesFilter, hands it to the hosting StoriesLibraryTabActivity and closes the
 * dialog, while Reset only changes the controls. populateGenreCheckboxes builds the per-genre
 * list, both when loading and when Select Genres is pressed.
 */
package au.com.zalnevio.packwriters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.zalnevio.packwriters.Shared.Genre;
import au.com.zalnevio.packwriters.Shared.PublicStoriesFilter;
import au.com.zalnevio.packwriters.Shared.StoryStatus;
import au.com.zalnevio.packwriters.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PublicStoriesSearchPanelDialog extends DialogFragment {

    private BusinessServices mBS;
    /**
     * Loaded in onCreateView and used only to set the controls' starting state; Search builds a
     * fresh filter instead of changing this one.
     */
    private PublicStoriesFilter mFilter;
    private View mView;
    /**
     * The hosting activity, captured in onCreate and used for the filter, adapters, new views and
     * toasts.
     */
    Context mContext;

    /**
     * Returns a dialog with an empty arguments bundle; onCreateView reads no arguments, and every
     * starting value comes from the stored filter.
     */
    static PublicStoriesSearchPanelDialog newInstance() {
        PublicStoriesSearchPanelDialog dialog = new PublicStoriesSearchPanelDialog();

        //Pass any variables to this fragment using the Bundle args.
        Bundle args = new Bundle();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mBS = new BusinessServices();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Public Stories Search:");

        mView = inflater.inflate(R.layout.search_panel_public_stories, container, false);

        // The saved filter is loaded each time the view is created, so reopening the dialog starts
        // from the stored filter rather than from earlier unsaved control changes.
        mFilter = new PublicStoriesFilter(mContext).load();

        //setup genres controls
        final LinearLayout llAllGenres = (LinearLayout) mView.findViewById(R.id.llAllGenres);
        final CheckBox cbAllGenres = (CheckBox) mView.findViewById(R.id.cbAllGenres);

        // A genres value of "0" means all genres; otherwise it is a comma-separated list of genre
        // numbers, e.g. "1,3", and the list is shown with those boxes ticked.
        if (mFilter.genres.equals("0")) {
            cbAllGenres.setChecked(true);
        } else {
            cbAllGenres.setChecked(false);
            llAllGenres.setVisibility(View.VISIBLE);

            ArrayList<Integer> genreSelections = UtilityFunctions.splitCSVStringIntoInts(mFilter.genres);
            //create the individual genre checkboxes
            populateGenreCheckboxes(llAllGenres);

            //check the genres already stored
            for (int i=0; i < llAllGenres.getChildCount(); i++) {
                CheckBox cbGenre = (CheckBox)llAllGenres.getChildAt(i);
                // Each box's tag holds its genre number as an Integer, so contains() compares
                // Integers with the parsed CSV values, e.g. the box tagged 3 is ticked when the
                // list is [1, 3].
                if (genreSelections.contains(((Integer) cbGenre.getTag()))) {
                    cbGenre.setChecked(true);
                }
            }
        }
        cbAllGenres.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking All Genres only hides the list; unticking shows nothing, and the list
                // reappears through Select Genres. Hidden boxes keep their ticks, but Search
                // ignores them while All Genres is ticked.
                if (buttonView.isChecked()) {
                    llAllGenres.setVisibility(View.GONE);
                }
            }
        });

        final Button btnSelectGenres = (Button) mView.findViewById(R.id.btnSelectGenres);
        btnSelectGenres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking All Genres first fires its listener, which does nothing on uncheck.
                // The list is rebuilt only when hidden: pressing this while the list is visible
                // keeps the current ticks, while a hidden list is cleared and rebuilt with no box
                // ticked.
                cbAllGenres.setChecked(false);
                if (llAllGenres.getVisibility() == View.GONE) {
                    llAllGenres.removeAllViews();
                    llAllGenres.setVisibility(View.VISIBLE);
                    populateGenreCheckboxes(llAllGenres);
                }
            }
        });

        //setup story title controls
        final EditText etTitle = (EditText) mView.findViewById(R.id.etTitle);
        etTitle.setText(mFilter.title);

        final Button btnClearTitle = (Button) mView.findViewById(R.id.btnClearTitle);
        btnClearTitle.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               etTitle.setText("");
           }
        });

        final CheckBox cbMyStories = (CheckBox)mView.findViewById(R.id.cbMyStories);
        // With My Stories saved, all genres and an empty title are forced and the genre and title
        // controls are disabled, the same state the My Stories listener produces when ticked.
        if (mFilter.myStories) {
            cbMyStories.setChecked(true);

            llAllGenres.setVisibility(View.GONE);
            cbAllGenres.setChecked(true);
            cbAllGenres.setEnabled(false);
            etTitle.setText("");
            etTitle.setEnabled(false);
            btnSelectGenres.setEnabled(false);
            btnClearTitle.setEnabled(false);

        } else {
            cbMyStories.setChecked(false);
            etTitle.setEnabled(true);
        }

        cbMyStories.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
           @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Each toggle flips the enabled state of all four genre and title controls
               // together; unticking does not bring back the genre list, which stays hidden until
               // Select Genres is pressed.
               btnSelectGenres.setEnabled(!isChecked);
               cbAllGenres.setEnabled(!isChecked);
               etTitle.setEnabled(!isChecked);
               btnClearTitle.setEnabled(!isChecked);
               if (isChecked) {
                   llAllGenres.setVisibility(View.GONE);
               }
           }
        });

        //setup story status controls
        List<String> storyStatuses = new ArrayList<String>();
        // The selection below relies on this order: position 0 is Live and position 1 is
        // Completed.
        storyStatuses.add(StoryStatus.Live.name());
        storyStatuses.add(StoryStatus.Completed.name());
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, storyStatuses);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner storyStatusItems = (Spinner) mView.findViewById(R.id.spStoryStatus);
        storyStatusItems.setAdapter(statusAdapter);

        // Any stored status other than Live selects position 1.
        if (mFilter.storyStatus.equals(StoryStatus.Live)) {
            storyStatusItems.setSelection(0);
        } else {
            storyStatusItems.setSelection(1);
        }

        //setup sorting by controls
        //RecentActivity
        final RadioButton rbRecentActivity = (RadioButton)mView.findViewById(R.id.rbRecentActivity);
        // These texts double as stored sort directions. Search saves the selected item's text, and
        // loading compares the stored direction with "New" or "Low" to pick position 0, any other
        // value picking position 1.
        List<String> recentActivityDirections = new ArrayList<String>();
        recentActivityDirections.add("New");
        recentActivityDirections.add("Old");
        ArrayAdapter<String> recentActivityAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, recentActivityDirections);
        recentActivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner recentActivityItems = (Spinner)mView.findViewById(R.id.spRecentActivity);
        recentActivityItems.setAdapter(recentActivityAdapter);
        //StoryProgress
        final RadioButton rbStoryProgress = (RadioButton)mView.findViewById(R.id.rbStoryProgress);
        if (mFilter.sortType.equals("entriesNum")) {
            rbStoryProgress.setSelected(true);
        }
        // The same list backs both the progress and the players adapters, so both show Low at
        // position 0 and High at position 1.
        List<String> lowHighDirections = new ArrayList<String>();
        lowHighDirections.add("Low");
        lowHighDirections.add("High");
        ArrayAdapter<String> storyProgressAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lowHighDirections);
        storyProgressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner storyProgressItems = (Spinner)mView.findViewById(R.id.spStoryProgress);
        storyProgressItems.setAdapter(storyProgressAdapter);
        //NumberOfPlayers
        final RadioButton rbNumberOfPlayers = (RadioButton)mView.findViewById(R.id.rbNumberOfPlayers);
        ArrayAdapter<String> numberOfPlayersAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, lowHighDirections);
        numberOfPlayersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner numberOfPlayerItems = (Spinner)mView.findViewById(R.id.spNumberOfPlayers);
        numberOfPlayerItems.setAdapter(numberOfPlayersAdapter);

        // recentlyActive and entriesNum select their own radio buttons; any other stored sort
        // type, e.g. playersNum, falls through to Number Of Players. Only the chosen sort's
        // spinner gets the saved direction, and the others stay at position 0.
        if (mFilter.sortType.equals("recentlyActive")) {
            rbRecentActivity.setChecked(true);
            if (mFilter.sortDirection.equals("New")) {
                recentActivityItems.setSelection(0);
            } else {
                recentActivityItems.setSelection(1);
            }
        } else if (mFilter.sortType.equals("entriesNum")) {
            rbStoryProgress.setChecked(true);
            if (mFilter.sortDirection.equals("Low")) {
                storyProgressItems.setSelection(0);
            } else {
                storyProgressItems.setSelection(1);
            }
        } else  {
            rbNumberOfPlayers.setChecked(true);
            if (mFilter.sortDirection.equals("Low")) {
                numberOfPlayerItems.setSelection(0);
            } else {
                numberOfPlayerItems.setSelection(1);
            }
        }


        Button btReset = (Button)mView.findViewById(R.id.btReset);
        btReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking My Stories fires its listener, which re-enables the genre and title
                // controls if it was ticked. Nothing is stored or sent until Search is pressed,
                // and the progress and players spinners keep their current positions.
                cbAllGenres.setChecked(true);
                cbMyStories.setChecked(false);

                llAllGenres.removeAllViews();
                llAllGenres.setVisibility(View.GONE);
                etTitle.setText("");

                storyStatusItems.setSelection(0);

                rbRecentActivity.setChecked(true);
                recentActivityItems.setSelection(0);
            }
        });

        Button btSearch = (Button)mView.findViewById(R.id.btSearch);
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PublicStoriesFilter filter = new PublicStoriesFilter(mContext);
                // Stays empty unless All Genres and My Stories are both unticked and no genre box
                // is ticked, the only case that blocks the search.
                String error = "";

                if (cbMyStories.isChecked()) {
                    filter.myStories = true;
                    filter.genres = "0";    //0 indicates all genres
                } else {
                    filter.myStories = false;

                    if (cbAllGenres.isChecked()) {
                        filter.genres = "0";    //0 indicates all genres
                    } else {
                        filter.genres = "";
                        for (int i = 0; i  < llAllGenres.getChildCount(); i++) {
                            CheckBox cbGenre = (CheckBox)llAllGenres.getChildAt(i);
                            if (cbGenre.isChecked()) {
                                // The genre number comes from the box's position plus one, which
                                // matches its tag because populateGenreCheckboxes puts genre i at
                                // position i-1. E.g. ticked boxes at positions 0 and 2 build
                                // "1,3,", and the trailing comma is stripped to "1,3".
                                filter.genres += (i+1) + ",";
                            }
                        }
                        // If no box is ticked, including when the list was never built, the string
                        // stays empty; a toast is shown and the dialog stays open.
                        if (filter.genres.equals("")) {
                            error = "No genre selected";
                        } else {
                            //strip trailing comma
                            filter.genres = filter.genres.substring(0, filter.genres.length() - 1);
                        }

                    }
                }

                if (!error.equals("")) {
                    Toast.makeText(mContext, "Error: " + error, Toast.LENGTH_SHORT).show();
                } else {

                    // My Stories searches drop the title; otherwise the title is capped at 25
                    // characters, so a 30-character entry keeps its first 25.
                    if (filter.myStories) {
                        filter.title = "";
                    } else {
                        filter.title = etTitle.getText().toString();
                        if (filter.title.length() > 25) {
                            filter.title = filter.title.substring(0, 25);
                        }
                    }

                    // The status is chosen by comparing the spinner text with the enum name, so
                    // any item other than Live maps to Completed.
                    if (storyStatusItems.getSelectedItem().toString().equals(StoryStatus.Live.name())) {
                        filter.storyStatus = StoryStatus.Live;
                    } else {
                        filter.storyStatus = StoryStatus.Completed;
                    }

                    //setup filter sort criteria
                    if (rbNumberOfPlayers.isChecked()) {
                        // The checked radio buttons are tested in the order players, then
                        // progress, with recent activity as the default. The direction is the
                        // selected spinner text, e.g. "High".
                        filter.sortType = "playersNum";
                        Spinner spSortDirection = (Spinner)mView.findViewById(R.id.spNumberOfPlayers);
                        filter.sortDirection = spSortDirection.getSelectedItem().toString();
                    } else if (rbStoryProgress.isChecked()) {
                        filter.sortType = "entriesNum";
                        Spinner spSortDirection = (Spinner)mView.findViewById(R.id.spStoryProgress);
                        filter.sortDirection = spSortDirection.getSelectedItem().toString();
                    } else {
                        filter.sortType = "recentlyActive";
                        Spinner spSortDirection = (Spinner)mView.findViewById(R.id.spRecentActivity);
                        filter.sortDirection = spSortDirection.getSelectedItem().toString();
                    }

                    // The cast requires the host to be a StoriesLibraryTabActivity, since any
                    // other host throws ClassCastException here; the dialog is dismissed only
                    // after the activity has received the filter.
                    StoriesLibraryTabActivity storiesLibraryTabActivity = (StoriesLibraryTabActivity)mContext;
                    storiesLibraryTabActivity.onPublicSearchPerformed(filter);

                    getDialog().dismiss();
                }
            }
        });

        return mView;
    }

    /**
     * Adds one checkbox for each Genre constant after the first, putting constant i at position
     * i-1 and labelling it with BusinessServices.getGenreName(i). The tag is Integer.valueOf of
     * the constant's toString(), so every constant must print as a whole number or
     * NumberFormatException is thrown. onCreateView calls this on a freshly inflated layout and
     * Select Genres clears the layout first, so position i-1 is also the box's final index.
     */
    private void populateGenreCheckboxes(LinearLayout ll) {
        ArrayList<Genre> genres = new ArrayList<Genre>(Arrays.asList(Genre.values()));
        for (int i=1; i< genres.size(); i++) {
            CheckBox cbGenreSelection = new CheckBox(mContext);
            cbGenreSelection.setTag(Integer.valueOf(genres.get(i).toString()));
            cbGenreSelection.setText(BusinessServices.getGenreName(i));
            ll.addView(cbGenreSelection, i-1);
        }
    }
}
