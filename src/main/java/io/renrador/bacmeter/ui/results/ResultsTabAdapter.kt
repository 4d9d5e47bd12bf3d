/*
 * Supplies two pages to the pager: a new LocalResultsFragment at position 0 and a new
 * CloudResultsFragment at position 1. Any other position throws.
 */
package io.renrador.bacmeter.ui.results

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ResultsTabAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

  override fun getItemCount(): Int = 2

  override fun createFragment(position: Int): Fragment {
    return when (position) {
      0 -> LocalResultsFragment()
      1 -> CloudResultsFragment()
      else -> throw IllegalArgumentException("Invalid position: $position")
    }
  }
}
