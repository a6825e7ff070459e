/*
 * Adds an always-visible alerts item to the host activity's options menu and, when it is tapped,
 * opens the uri the fragment was made with through MlnUriIntents.forSubcategory. The uri travels
 * in the arguments bundle, so the fragment is created through newInstance; without arguments,
 * requireArguments throws on the tap.
 */
package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * Headless fragment that adds the alerts (bell) item to its activity's options menu; the item
 * opens the push alert list at its uri.
 */
class AlertIconOptionsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never invokes this fragment's onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // mutate gives this icon its own drawable state, so the colour filter below does not tint
        // other uses of the same system drawable. A null drawable leaves the item without an icon.
        val icon = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_popup_reminder)?.mutate()
        icon?.colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
        menu.add(0, R.id.menu_alerts_id, 0, R.string.home_alerts)
                .setIcon(icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items fall through to the default handling, so the activity's own menu items keep
        // working.
        if (item.itemId != R.id.menu_alerts_id) {
            return super.onOptionsItemSelected(item)
        }
        val uri = requireArguments().getSerializable(ARG_URI) as MlnUri
        startActivity(MlnUriIntents.forSubcategory(requireContext(), uri))
        return true
    }

    companion object {
        private val ARG_URI = AlertIconOptionsFragment::class.java.simpleName + ".ARG_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri): AlertIconOptionsFragment {
            return AlertIconOptionsFragment().apply {
                arguments = Bundle().apply { putSerializable(ARG_URI, uri) }
            }
        }
    }
}
