/*
 * Hosts the results screen as two swipeable tabs, Local and Cloud, using a ViewPager2 and a
 * TabLayout. onCreateView inflates the view binding and gets the ViewModel. onViewCreated then
 * connects the pager to ResultsTabAdapter and attaches a mediator that names each tab by its
 * position. The binding exists only from onCreateView until onDestroyView.
 */
package io.renrador.bacmeter.ui.results

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.renrador.bacmeter.databinding.FragmentResultsBinding

class ResultsFragment : Fragment() {

    private var _binding: FragmentResultsBinding? = null

    /**
     * Non-null access to _binding; it throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var resultsViewModel: ResultsViewModel
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var resultsTabAdapter: ResultsTabAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        resultsViewModel =
                ViewModelProvider(this).get(ResultsViewModel::class.java)

        _binding = FragmentResultsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        viewPager = binding.viewPager
        tabLayout = binding.tabLayout

        // Setup ViewPager2 and TabLayout
        resultsTabAdapter = ResultsTabAdapter(this)
        viewPager.adapter = resultsTabAdapter

        // Connect TabLayout with ViewPager2
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                // Titles follow ResultsTabAdapter's page order: position 0 is the local list and
                // position 1 is the cloud list.
                0 -> "Local"
                1 -> "Cloud"
                else -> null
            }
        }.attach()
    }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropping the binding here stops the fragment from holding the destroyed view hierarchy.
    _binding = null
  }
}
