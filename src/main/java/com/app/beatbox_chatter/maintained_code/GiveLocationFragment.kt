package com.app.beatbox_chatter.maintained_code

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.customviews.BCCustomButton

/**
 * Stands in for the chats and nearby tabs while location is not allowed. Its button asks for it;
 * BCMainActivity.onResume opens the chosen tab once both location permissions are granted.
 */
class GiveLocationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.give_location_fragment, container, false)
        view.findViewById<BCCustomButton>(R.id.give_location_button).setOnClickListener {
            // Request code 4 is left to the activity's default branch, which ignores it.
            ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 4)
        }
        return view
    }
}
