/*
 * Binds the menu rows built by SaleFragment to sale_fun_item views and forwards taps to a listener
 * that the fragment registers. Each row map supplies the label, the tag stored on the TextView,
 * and left and right icons whose bounds the caller has already set. The listener has to be set
 * before a bound row is tapped.
 */
package com.velnevo.wms.ui.sale

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnevo.wms.R
import com.velnevo.wms.ui.base.BaseAdapter

class SaleFunAdapter(dataSet: List<Map<String, Any>>) : BaseAdapter(dataSet) {

    /**
     * The row view is inflated with attachToRoot set to false, so that RecyclerView can attach it
     * itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view.
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.sale_fun_item, viewGroup, false)
        val viewHolder = ViewHolder(view)
        return viewHolder
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Log.d(TAG, "Element $position set.");
        val viewHolder = holder as ViewHolder
        // A new listener replaces the old one on each bind, and it reports the position captured
        // at bind time.
        viewHolder.item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mOnClickListener?.onClick(viewHolder, position)
            }
        })

        @Suppress("UNCHECKED_CAST")
        val map = dataSet[position] as Map<String, Any>
        // The label is prefixed with four spaces to pad it from the left icon. A missing or
        // non-String "name" entry makes the cast throw.
        viewHolder.item.text = "    " + map.get("name") as String
        viewHolder.item.tag = map.get("tag")
        // Both icons must be Drawables, with their bounds already set. The top and bottom slots
        // are left empty.
        viewHolder.item.setCompoundDrawables(
                map.get("left_icon") as Drawable,
                null,
                map.get("right_icon") as Drawable,
                null
        )

    }

    lateinit var mOnClickListener: OnClickListener
    /**
     * Returns the adapter so that calls can be chained.
     */
    fun setOnClickListener(listener: OnClickListener): SaleFunAdapter {
        mOnClickListener = listener
        return this
    }

    interface OnClickListener {
        fun onClick(viewHolder: ViewHolder, position: Int)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val item: TextView

        init {
            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                }
            });
            item = v.findViewById(R.id.name);
        }

    }
}
