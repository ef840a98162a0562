/*
 * Runs a podcast search from the text box. Pressing Enter or Done, or tapping the button, calls
 * doSearch, which hides the keyboard, clears old results, shows progress and starts a
 * PodcastSearchTask with this fragment as its callback. The task reports through onSuccess or
 * onFailure, which hide the progress layout and either show the no-results text or pass the list
 * to the adapter. onCreateView inflates the binding and then calls initViews, which builds the
 * adapter. onResume and doSearch rely on that having happened.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welbelia.podcastpicker.databinding.FragmentSearchPodcastBinding;
import com.welbelia.podcastpicker.model.PodcastSearchResult;
import com.welbelia.podcastpicker.model.PodcastSearchTask;

import java.util.List;

/**
 * Implements a fragment which searches podcasts
 */
public class PodcastSearchFragment extends Fragment implements SearchDoneCallback {
    /**
     * Created only in initViews when an activity is attached; doSearch, onResume and onSuccess use
     * it.
     */
    private PodcastSearchResultsItemSelectorAdapter adapter;
    private FragmentSearchPodcastBinding binding;

    private void doSearch() {
        Activity activity = getActivity();
        if (activity != null) {
            // Since we are searching, make sure keyboard is hidden
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(binding.searchString.getWindowToken(), 0);
        }

        // Old hits are cleared before progress is shown, so results from an earlier query don't
        // stay visible during the new search.
        adapter.clearResults();
        binding.progressText.setText(getString(R.string.searching));
        binding.progressLayout.setVisibility(View.VISIBLE);
        getActivity().setProgressBarIndeterminateVisibility(true);

        // Perform search asynchronously
        PodcastSearchTask task = new PodcastSearchTask();
        task.setSearchDoneCallbacks(PodcastSearchFragment.this);
        // The box text is passed unchanged, including when it is empty.
        task.execute( binding.searchString.getText().toString() );
    }

    @SuppressLint("SetTextI18n")
    protected void initViews() {
        Activity activity = getActivity();
        if (activity != null) {
            binding.searchResultsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            adapter = new PodcastSearchResultsItemSelectorAdapter(getActivity());
            adapter.setProgressUIElements(binding.progressLayout, binding.progressText);
            binding.searchResultsRecyclerView.setAdapter(adapter);
            binding.searchResultsRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST));
            binding.searchResultsRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // Hide the 'no results' text when the search string changes
            binding.searchString.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable omitted) {
                }
                @Override
                public void beforeTextChanged(CharSequence omitted, int start, int count, int after) {
                }
                @SuppressLint("SetTextI18n")
                @Override
                public void onTextChanged(CharSequence omitted, int start, int before, int count) {
                    // Any edit hides the no-results text that onSuccess may have shown for the
                    // previous query.
                    binding.noResultsText.setVisibility(View.GONE);
                }
            });

            // Make keyboard's Enter key issue the search
            binding.searchString.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                // Triggers on a hardware Enter key event or the IME Done action. Returning false
                // leaves the event unconsumed, so the editor's default handling still runs.
                if ((null != keyEvent && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doSearch();
                }
                return false;
            });

            // Starting state: no progress and no no-results text until a search runs.
            binding.progressLayout.setVisibility(View.INVISIBLE);
            binding.noResultsText.setVisibility(View.GONE);
            binding.searchButton.setOnClickListener(v -> doSearch());

            // Show keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before initViews, which reads its views.
        binding = FragmentSearchPodcastBinding.inflate(inflater, container, false);

        initViews();

        return binding.getRoot();
    }

    @Override
    public void onFailure(int status) {
        // The callback can arrive after the fragment is detached; UI updates are then skipped.
        if (getActivity() != null) {
            binding.progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(binding.searchString.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.progressLayout.setVisibility(View.INVISIBLE);
        // Simulate a touch event in the search text box, to focus it
        MotionEvent me = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0);
        // A synthetic down/up touch pair at (0,0) focuses the search box as if the user had tapped
        // it.
        binding.searchString.dispatchTouchEvent(me);
        me = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0);
        binding.searchString.dispatchTouchEvent(me);

        // Redraws the result rows, since the adapter's items survive while the fragment was
        // paused.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(List<PodcastSearchResult> results) {
        if (getActivity() != null) {
            binding.progressLayout.setVisibility(View.INVISIBLE);
            // Only a non-null empty list shows the no-results text. A null or non-empty list goes
            // to setResults.
            if (results != null && results.size() == 0) {
                // Show 'no results' view
                binding.noResultsText.setVisibility(View.VISIBLE);
            } else {
                adapter.setResults(results);
            }
        }
    }
}
