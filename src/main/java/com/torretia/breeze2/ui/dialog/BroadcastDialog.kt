package com.torretia.breeze2.ui.dialog

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import com.torretia.breeze2.R
import com.torretia.breeze2.service.Logger

class BroadcastDialog : DialogFragment(), RadioGroup.OnCheckedChangeListener{

    private lateinit var radioGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    companion object {
        // Method to create a new instance of this DialogFragment
        @JvmStatic
        fun newInstance(broadcast: Boolean): BroadcastDialog {
            val bundle = Bundle()
            bundle.putBoolean("BROADCAST_CHECKED", broadcast)
            val dialog = BroadcastDialog()
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.element_broadcast_setting_dialog, container, false)

        // Initialize radio group and set the check state based on passed argument
        radioGroup = view.findViewById(R.id.radio_group_broadcast)

        // Get the isBroadcastChecked value from arguments and set the radio button selection
        arguments?.let {
            val isBroadcastChecked = it.getBoolean("BROADCAST_CHECKED", false)
            // true selects admins only, false or a missing argument selects all members.
            radioGroup.check(if (isBroadcastChecked) R.id.radio_broadcast_admins_only else R.id.radio_broadcast_all_members)
        }

        // Set listener for the radio group to handle clicks
        radioGroup.setOnCheckedChangeListener(this)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Ensure the dialog is displayed with full width
        val window = dialog?.window
        // Width can only be applied here, once the dialog window exists.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.radio_broadcast_admins_only -> {
                // Handle the admins_only option click
                (activity as OnBroadcastSelectedListener).onBroadcastSelected()
                log("Set admins can send messages and create meetings")
            }
            else -> {
                // Handle the all_members option click
                (activity as OnBroadcastSelectedListener).onNonBroadcastSelected()
                log("Set all members can send messages and create meetings")
            }
        }

        // Dismiss the dialog after a small delay
        Handler(Looper.getMainLooper()).postDelayed({
            dialog?.dismiss()
        }, 100)
    }

    // Logging helper function
    private fun log(message: String) {
        Logger.get().log(3, javaClass.name, message)
    }

}
