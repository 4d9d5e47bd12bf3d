/*
 * Hosts the navigation graph for the Device and Results tabs and offers a confirmed log out that
 * clears the stored token and restarts at the login screen.
 */
package io.renrador.bacmeter

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.renrador.bacmeter.data.storage.TokenManager

/**
 * The main screen: the Device and Results tabs under a bottom navigation, and log out in the menu.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        val navController = navHost.navController
        // Both tabs count as top-level destinations, so neither shows an Up arrow in the action
        // bar.
        val appBarConfiguration = AppBarConfiguration(setOf(R.id.navigation_device, R.id.navigation_results))
        setupActionBarWithNavController(navController, appBarConfiguration)
        // The bottom menu item ids must match destination ids in the graph for tab taps to
        // navigate.
        findViewById<BottomNavigationView>(R.id.nav_view).setupWithNavController(navController)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_logout) {
            AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirmation)
                .setPositiveButton(R.string.yes) { _, _ -> logout() }
                .setNegativeButton(R.string.no, null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun logout() {
        // With the token gone, the start-up check in LoginActivity no longer forwards to this
        // screen.
        TokenManager(this).clearAuthToken()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
