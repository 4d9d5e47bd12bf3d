/*
 * Shows BAC test results fetched from the cloud as a list with pull-to-refresh. onCreateView binds
 * the views, gets a CloudResultsViewModel scoped to this fragment, attaches observers for results,
 * loading and error, then starts the first fetch. Each fetch clears the error and raises the
 * loading flag, then posts either the converted list or the exception message plus an empty list,
 * lowering the flag. The observers turn these into the list or empty-state text, the progress bar
 * or swipe indicator, and a toast.
 */
package io.renrador.bacmeter.ui.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.renrador.bacmeter.R
import io.renrador.bacmeter.data.model.BacTestResult

/**
 * Fragment for displaying cloud test results
 */
class CloudResultsFragment : Fragment() {
    /**
     * These lateinit fields are assigned in onCreateView; reading any of them before that throws.
     */
    private lateinit var viewModel: CloudResultsViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var noResultsText: TextView
    private lateinit var progressLoading: ProgressBar
    private lateinit var swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private lateinit var resultsAdapter: ResultsAdapter
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        android.util.Log.d("CloudResultsFragment", "onCreateView: Cloud tab created")
        
        val root = inflater.inflate(R.layout.fragment_cloud_results, container, false)
        
        // Initialize views
        recyclerView = root.findViewById(R.id.recycler_cloud_results)
        noResultsText = root.findViewById(R.id.text_no_results)
        progressLoading = root.findViewById(R.id.progress_loading)
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)
        
        // Set up RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        
        // Initialize ViewModel
        viewModel = ViewModelProvider(this).get(CloudResultsViewModel::class.java)
        
        // Set up SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            // A pull starts a new fetch; the swipe indicator stays on until the loading observer
            // sees false.
            viewModel.fetchCloudResults()
        }
        
        // Observe test results
        viewModel.cloudResults.observe(viewLifecycleOwner) { results ->
            updateUI(results)
        }
        
        // Observe loading state
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (!swipeRefreshLayout.isRefreshing) {
                progressLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
            if (!isLoading) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        
        // Observe errors
        viewModel.error.observe(viewLifecycleOwner) { errorMessage ->
            if (!errorMessage.isNullOrEmpty()) {
                android.widget.Toast.makeText(
                    context, 
                    "Error: $errorMessage", 
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
        
        // Load results from cloud
        viewModel.fetchCloudResults()
        
        return root
    }
    
    /**
     * These lifecycle overrides add only log lines around the superclass calls.
     */
    override fun onResume() {
        super.onResume()
        android.util.Log.d("CloudResultsFragment", "onResume: Cloud tab resumed")
    }
    
    override fun onPause() {
        super.onPause()
        android.util.Log.d("CloudResultsFragment", "onPause: Cloud tab paused")
    }
    
    override fun onStart() {
        super.onStart()
        android.util.Log.d("CloudResultsFragment", "onStart: Cloud tab started")
    }
    
    override fun onStop() {
        super.onStop()
        android.util.Log.d("CloudResultsFragment", "onStop: Cloud tab stopped")
    }
    
    private fun updateUI(results: List<BacTestResult>) {
        // A failed fetch also posts an empty list, so an error shows the no-results text as well
        // as the toast.
        if (results.isEmpty()) {
            recyclerView.visibility = View.GONE
            noResultsText.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            noResultsText.visibility = View.GONE
            
            // Create adapter
            resultsAdapter = ResultsAdapter(results, { result ->
                android.util.Log.d("CloudResultsFragment", "Result clicked: ${result.id}")
            }, isCloudResults = true)  // Cloud results open as cloud results
            // A new adapter is built and attached for every non-empty list; its click callback
            // only logs the result id.
            recyclerView.adapter = resultsAdapter
        }
    }

}
