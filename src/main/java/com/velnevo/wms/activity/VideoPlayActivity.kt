/*
 * Plays one tutorial video full-screen, chosen by the "type" extra, which keys both a URL map and
 * a title map. Player resources are released when the activity is destroyed.
 */
package com.velnevo.wms.activity

import android.os.Bundle

import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard

import com.velnevo.wms.R

class VideoPlayActivity : BaseActivity() {
    lateinit var mJzVideoPlayerStandard: JZVideoPlayerStandard
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_play)
        setViewData()
    }


    fun setViewData() {
        val urlData = mapOf("introduce" to "http://media.example/download/videos/introduce.mp4", "outStore" to "http://media.example/download/videos/outStore.mp4", "inStore" to "http://media.example/download/videos/inStore.mp4", "inventoryStore" to "http://media.example/download/videos/inventoryStore.mp4")
        val titleData = mapOf("introduce" to "软件介绍", "outStore" to "出库单", "inStore" to "入库单", "inventoryStore" to "盘点单")
        // A missing or unknown type matches neither map, so the player is never set up and
        // mJzVideoPlayerStandard stays unassigned.
        urlData[intent.getStringExtra("type")]?.let {url ->
            titleData[intent.getStringExtra("type")]?.let {title ->
                mJzVideoPlayerStandard = findViewById(R.id.videoplayer)
                // The heading is the mapped title plus a suffix: for "inStore" it is "入库单"
                // followed by "使用教程".
                mJzVideoPlayerStandard.setUp(
                        url
                        , JZVideoPlayer.SCREEN_WINDOW_FULLSCREEN, title + "使用教程")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases all player instances so playback stops once this screen is gone.
        JZVideoPlayer.releaseAllVideos()
    }
}
