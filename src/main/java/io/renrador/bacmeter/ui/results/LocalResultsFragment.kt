/*
 * Shows the test results stored on the device as a list. When there are none, or loading fails, it
 * shows an empty-state message instead. onCreateView inflates the layout, finds the list and
 * message views, builds the repository from the context and starts a first load. onResume loads
 * again, so coming back to the tab refreshes the list. Each load runs in a coroutine tied to the
 * view lifecycle and swaps in a fresh ResultsAdapter marked as local.
 */
package io.renrador.bacmeter.ui.results

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.renrador.bacmeter.R
import io.renrador.bacmeter.data.repository.TestResultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalResultsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var noResultsText: TextView
    /**
     * Created in onCreateView from the fragment's context and read by loadLocalResults, so it has
     * to be set before the first load.
     */
    private lateinit var testResultRepository: TestResultRepository
    private lateinit var resultsAdapter: ResultsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("LocalResultsFragment", "onCreateView: Local tab created")
        val view = inflater.inflate(R.layout.fragment_local_results, container, false)

        recyclerView = view.findViewById(R.id.recycler_local_results)
        noResultsText = view.findViewById(R.id.text_no_results)

        recyclerView.layoutManager = LinearLayoutManager(context)

        context?.let {
            testResultRepository = TestResultRepository(it)
        }

        // This is the first load; when the tab is first shown, onResume follows and loads a second
        // time.
        loadLocalResults()

        return view
    }

    override fun onResume() {
        super.onResume()
        Log.d("LocalResultsFragment", "onResume: Local tab resumed")
        loadLocalResults()
    }

    override fun onStart() {
        super.onStart()
        Log.d("LocalResultsFragment", "onStart: Local tab started")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LocalResultsFragment", "onStop: Local tab stopped")
    }

    private fun loadLocalResults() {
        // The view lifecycle scope cancels this coroutine when the view is destroyed, rather than
        // letting it outlive the views it updates.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val results = testResultRepository.getTestResults()

                withContext(Dispatchers.Main) {
                    // An empty result list hides the RecyclerView and shows the no-results text in
                    // its place.
                    if (results.isEmpty()) {
                        recyclerView.visibility = View.GONE
                        noResultsText.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        noResultsText.visibility = View.GONE

                        // Every load builds a new adapter over the latest list rather than
                        // updating the old one, so what is shown matches the repository's most
                        // recent contents.
                        resultsAdapter = ResultsAdapter(results, { result ->
                            // Only log the click; the adapter opens the details itself
                            Log.d("LocalResultsFragment", "Result clicked: ${result.id}")
                        }, isCloudResults = false) // Local results

                        recyclerView.adapter = resultsAdapter
                    }
                }
            } catch (e: Exception) {
                // Any exception from the repository lands here. The user sees a short toast and
                // the same empty state as when there are no results.
                Log.e("LocalResultsFragment", "Error loading results", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        context,
                        "Error loading test results",
                        Toast.LENGTH_SHORT
                    ).show()
                    recyclerView.visibility = View.GONE
                    noResultsText.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("LocalResultsFragment", "onPause: Local tab paused")
    }
}
