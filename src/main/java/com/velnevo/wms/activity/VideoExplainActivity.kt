/*
 * Tutorial menu that titles the toolbar and wires four rows to open VideoPlayActivity, passing a
 * "type" extra that names which video to play. mView is overwritten by onCreateView during
 * inflation, then reset to the content root in onCreate before setViewData looks up the toolbar
 * and rows.
 */
package com.velnevo.wms.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import cn.jzvd.JZVideoPlayerStandard

import com.velnevo.wms.R

class VideoExplainActivity : BaseActivity() {
    lateinit var mJzVideoPlayerStandard: JZVideoPlayerStandard
    lateinit var mView: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_explain)
        // The content root, not the last parent onCreateView saw, which may be an inner row.
        mView = findViewById(android.R.id.content)
        setViewData()
    }

    /**
     * Keeps the last non-null inflation parent. A null parent leaves mView as it was.
     */
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        parent?.let {
            mView = it
        }
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * mView must already be assigned (onCreate sets the content root), or this throws.
     */
    fun setViewData() {
        val toolbar = mView.findViewById<Toolbar>(R.id.tb_demo)
        toolbar.title = "使用教程"
        toolbar.setTitleTextColor(Color.WHITE)
        // One Intent is shared by all four listeners. Each click overwrites "type" before
        // starting, so the extra always names the row just tapped; tapping "inStore" after
        // "introduce" sends "inStore".
        val intent = Intent(baseContext, VideoPlayActivity::class.java)
        val introduceView = mView.findViewById<RelativeLayout>(R.id.introduce_layout)
        introduceView.setOnClickListener {
            intent.putExtra("type", "introduce")
            startActivity(intent)
        }

        val outStoreView = mView.findViewById<RelativeLayout>(R.id.out_store_layout)
        outStoreView.setOnClickListener {
            intent.putExtra("type", "outStore")
            startActivity(intent)
        }

        val inStoreView = mView.findViewById<RelativeLayout>(R.id.in_store_layout)
        inStoreView.setOnClickListener {
            intent.putExtra("type", "inStore")
            startActivity(intent)
        }

        val inventoryStoreView = mView.findViewById<RelativeLayout>(R.id.inventory_store_layout)
        inventoryStoreView.setOnClickListener {
            intent.putExtra("type", "inventoryStore")
            startActivity(intent)
        }
    }
}
