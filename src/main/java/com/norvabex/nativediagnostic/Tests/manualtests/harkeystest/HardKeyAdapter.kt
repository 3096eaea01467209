/*
 * Binds a list of key names into grid rows, one row per name. Each row's holder exposes the name
 * text and a checkbox image, which the hard key test tints when it detects that key.
 */
package com.norvabex.nativediagnostic.Tests.manualtests.harkeystest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.R

class HardKeyAdapter (
    private val context: Context,
    private val keyNames: List<String>
) : RecyclerView.Adapter<HardKeyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.keys_grid_child, parent, false)
        return ViewHolder(view)
    }

    /**
     * Only the name text is set here. The checkbox image is changed later by the test, through the
     * holder.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val keyName = keyNames[position]
        holder.keyNameTextView.text = keyName
    }

    override fun getItemCount(): Int {
        return keyNames.size
    }

    /**
     * Looks up both child views once when the holder is created, so binding and later status
     * updates reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var keyNameTextView: TextView
        var checkBoxImageView: ImageView

        init {
            keyNameTextView = itemView.findViewById(R.id.key_name)
            checkBoxImageView = itemView.findViewById(R.id.id_checkbox_keys)
        }
    }
}
