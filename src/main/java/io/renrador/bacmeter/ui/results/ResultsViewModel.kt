/*
 * Empty ViewModel obtained by ResultsFragment; it holds no state.
 */
package io.renrador.bacmeter.ui.results

import androidx.lifecycle.ViewModel

class ResultsViewModel : ViewModel() {
}
