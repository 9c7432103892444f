/*
 * Plays the video named by the "videoUrl" extra. URLs containing "youtube" are handed to an
 * external ACTION_VIEW intent and this screen finishes. Any other URL streams in the layout's
 * videoView with a MediaController, and a progress dialog stays up until the player is prepared.
 * Back stops playback, and the playback position is saved in instance state and restored with seek
 * and start after recreation.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.MediaController
import android.widget.Toast

import kotlinx.android.synthetic.main.activity_youtube_nvideo.*

import net.ralnovio.viemax.utils.UtilClasses

class YoutubeNVideoActivity : AppCompatActivity() {

    private lateinit var progressDialog : AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_nvideo)
        playVideo()
    }

    private fun playVideo() {
        // A missing extra becomes an empty string, which takes the VideoView path.
        val videoUrl = intent?.getStringExtra("videoUrl")?:""
        if (UtilClasses.isNetworkAvailable(this)) {
            if (videoUrl.contains("youtube")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                startActivity(intent)
                // Finishing here keeps this empty screen from staying behind the external viewer.
                finish()
            } else {
                initializeNPlayVideo()
            }
        } else {
            UtilClasses.showSnackbar(this, findViewById(android.R.id.content),
                    getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) { playVideo() }
        }
    }

    private fun initializeNPlayVideo() {
        // The extra is re-read here so that the snackbar retry can call this method on its own.
        var videoPath = intent?.getStringExtra("videoUrl")?:""

        if (UtilClasses.isNetworkAvailable(this)) {
            // The progress dialog is assigned only on this path, and each call creates a new one.
            progressDialog = UtilClasses.showCustomProgressDialog(this)
            progressDialog.show()
            val mediaController = MediaController(this@YoutubeNVideoActivity)
            mediaController.setAnchorView(videoView)
            try {
                videoView.setMediaController(mediaController)
                // Registered before setVideoPath so that the end of preparation dismisses the
                // dialog and starts playback.
                videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener {
                    if (progressDialog.isShowing) { UtilClasses.dismissCustomProgressDialog(progressDialog) }
                    videoView.start()
                })
                videoView.setVideoPath(videoPath)
                videoView.requestFocus()
                // Returning true marks the error as handled after the dialog closes, the toast
                // shows and the screen goes back.
                videoView.setOnErrorListener(MediaPlayer.OnErrorListener { mp, what, extra ->
                    if (progressDialog.isShowing) { UtilClasses.dismissCustomProgressDialog(progressDialog) }
                    Toast.makeText(this@YoutubeNVideoActivity, "Sorry, This video cant play", Toast.LENGTH_SHORT).show()
                    onBackPressed()
                    true
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            UtilClasses.showSnackbar(this, findViewById(android.R.id.content),
                    getString(R.string.noNetworkErrorMsg), getString(R.string.retryMsg)) { initializeNPlayVideo() }
        }
    }
    /**
     * super runs first and finishes the activity; any playback still running is then stopped.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (videoView.isPlaying) {
            videoView.stopPlayback()
            videoView.clearFocus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saves the position in milliseconds under "vPosition" and pauses playback.
        outState?.putInt("vPosition", videoView.currentPosition)
        if (videoView.isPlaying) {
            videoView.pause()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Seeks to 0 when the bundle or key is missing, and start resumes playback even if it was
        // paused.
        videoView.seekTo(savedInstanceState?.getInt("vPosition")?:0)
        videoView.start()
    }
}
