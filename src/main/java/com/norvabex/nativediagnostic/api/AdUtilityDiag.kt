/*
 * Shows a delayed full-screen promo dialog. showAdAfterDelay waits 5 s and then, if the activity
 * is alive and diagnostics have not started, fetchAdvertisement requests headlines and image URLs.
 * Success fills texts and mainImages before showAdPopup runs, while JSON or network errors fall
 * back to built-in headlines. showAdPopup builds the dialog and starts handler loops that rotate
 * the headline every 3 s and the image every 2 s. onDestroy dismisses the dialog and stops those
 * loops, and the shared isDiagnosticsStarted flag suppresses the ad.
 */
package com.norvabex.nativediagnostic.api

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.imei.VolleyRequestImei
import com.norvabex.nativediagnostic.logging.DLog

import org.json.JSONException
import org.json.JSONObject

class AdUtilityDiag(private val mActivity: AppCompatActivity?) {

    private var adDialog: Dialog? = null
    private var adText: TextView? = null
    private lateinit var adImageView: ImageView
    private lateinit var closeButton: ImageButton
    private lateinit var downloadApp: Button
    /**
     * Must be assigned before showAdPopup reads it; both fetch outcomes assign it before calling
     * showAdPopup.
     */
    private lateinit var texts: MutableList<String>
    /**
     * Stays null unless a fetch succeeds, which sends showAdPopup to the default-image branch.
     */
    private var mainImages: MutableList<String>? = null
    private var currentIndex = 0
    private var currentImageIndex = 0
    /**
     * Runs both rotation runnables, and onDestroy clears every callback queued on it.
     */
    private val handler = Handler()
    private val urlUpdateCount = GlobalConfig.applyServerSetting("https://api.resalehub.example/updateCount")
    private val adId = "000"
    private val delay = 5000 // 5 seconds
    private val defaultImageResource = R.drawable.ad_img_1
    /**
     * The activity is dereferenced here, so constructing with null throws at once.
     */
    private val mRequestQueue: RequestQueue = VolleyRequestImei.sharedQueue(mActivity!!)

    fun showAdAfterDelay() {
        // This separate Handler is not cleared by onDestroy, so the liveness checks inside are
        // what stop a late fetch.
        Handler().postDelayed({
            if (!mActivity!!.isFinishing && !mActivity.isDestroyed && !isDiagnosticsStarted) {
                fetchAdvertisement()
            }
        }, delay.toLong())
    }

    private fun fetchAdvertisement() {
        val request = JsonObjectRequest(
            Request.Method.GET, GlobalConfig.applyServerSetting("https://api.resalehub.example/getAdsData"), null,
            Response.Listener setter@{ response ->
                try {
                    // The response can arrive after the activity has closed; returning early
                    // avoids building a dialog on a dead window.
                    if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
                        return@setter
                    }

                    // Extract the "headlines" and "images" array
                    val data = response.getJSONObject("dataObject")
                    val headlinesJsonArray = data.getJSONArray("headlines")
                    val imagesJsonArray = data.getJSONArray("images")
                    DLog.d("ADUTILITY", data.toString())

                    val fetchedTexts: MutableList<String> = ArrayList()
                    val fetchedImages: MutableList<String> = ArrayList()

                    // Fetch headlines
                    for (i in 0 until headlinesJsonArray.length()) {
                        fetchedTexts.add(headlinesJsonArray.getString(i))
                    }

                    // Fetch image URLs
                    for (i in 0 until imagesJsonArray.length()) {
                        fetchedImages.add(imagesJsonArray.getString(i))
                    }

                    // Assign to variables
                    texts = fetchedTexts
                    mainImages = fetchedImages

                    // Either list may still be empty here; showAdPopup picks the fallback in that
                    // case.
                    showAdPopup()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showAdPopupWithDefaultTexts()
                }
            },
            Response.ErrorListener { error ->
                if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
                    return@ErrorListener
                }
                DLog.e("ADUTILITY", error.message)
                // Network failures get the same default headlines as malformed JSON.
                showAdPopupWithDefaultTexts()
            })

        mRequestQueue.add(request)

    }

    private fun showAdPopup() {
        if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
            return
        }
        adDialog = Dialog(mActivity,  android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        adDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        adDialog?.setContentView(R.layout.popup_ad_diagnostics)

        val layoutParams = WindowManager.LayoutParams()
        // Copies the current attributes so that only the width and height change.
        adDialog?.window?.let { layoutParams.copyFrom(it.attributes) }
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        adDialog?.window?.attributes = layoutParams

        adText = adDialog?.findViewById(R.id.ad_popup_text)
        // The layout must contain these ids, or the !! throws.
        adImageView = adDialog?.findViewById(R.id.adUtility_Image_view)!!
        closeButton = adDialog?.findViewById(R.id.closeButton)!!
        downloadApp = adDialog?.findViewById(R.id.download_norvabex_btn)!!


        // If texts or images are empty, fallback to default texts and image
        if (texts.isNotEmpty() && !mainImages.isNullOrEmpty()) {
            startTextCycle(adText)
            startImageCycle(adImageView)
        } else {
            texts = ArrayList()
            texts.add("Got an old smartphone lying around?")
            texts.add("List it on ResaleHub today and turn it into cash!")
            texts.add("Sell hassle-free, earn more. Download now!")
            startTextCycle(adText)
            adImageView.setImageResource(defaultImageResource)
        }

        // Closing only dismisses the dialog; the rotation loops keep posting until onDestroy
        // clears the handler.
        closeButton.setOnClickListener { view: View? ->
            adDialog?.dismiss()
        }
        downloadApp.setOnClickListener { view: View? ->
            adDialog?.dismiss()
            openPlayStore()
        }
        // Checked again because diagnostics may have started while the request was in flight.
        if (!mActivity.isDestroyed && !mActivity.isFinishing && !isDiagnosticsStarted) {
            adDialog?.show()
        }
    }

    private fun startTextCycle(textView: TextView?) {
        // A self-reposting runnable. With 3 headlines it shows indexes 0, 1, 2, 0 and so on, one
        // every 3000 ms.
        val textRunnable: Runnable = object : Runnable {
            override fun run() {
                textView!!.text = texts[currentIndex]
                // Both call sites leave texts non-empty, so the modulo never divides by zero.
                currentIndex = (currentIndex + 1) % texts.size
                handler.postDelayed(this, 3000)
            }
        }
        handler.post(textRunnable)
    }

    private fun startImageCycle(imageView: ImageView?) {
        val imageRunnable: Runnable = object : Runnable {
            // Glide shows the default drawable while loading and on failure.
            override fun run() {
                Glide.with(mActivity!!)
                    .load(mainImages!![currentImageIndex])
                    .placeholder(defaultImageResource)
                    .error(defaultImageResource)
                    .into(imageView!!)
                // The branch condition in showAdPopup guarantees mainImages is non-empty here.
                currentImageIndex = (currentImageIndex + 1) % mainImages!!.size
                handler.postDelayed(this, 2000)
            }
        }
        handler.post(imageRunnable)
    }

    fun openPlayStore() {
        val appPackageName = "com.example.resalehub"
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName&pcampaignid=web_share")
        )
        // Targets the store app first. If it does not resolve, the package is cleared so any
        // handler of the web link opens it. Both paths record a click.
        intent.setPackage("com.android.vending")
        if (intent.resolveActivity(mActivity!!.packageManager) != null) {
            mActivity.startActivity(intent)
            updateAdCount("clickCount", adId)
        } else {
            intent.setPackage(null)
            mActivity.startActivity(intent)
            updateAdCount("clickCount", adId)
        }
    }

    /**
     * Leaves mainImages untouched, so after a first failed fetch the popup uses the default image.
     */
    private fun showAdPopupWithDefaultTexts() {
        texts = ArrayList()
        texts.add("Got an old smartphone lying around?")
        texts.add("List it on ResaleHub today and turn it into cash!")
        texts.add("Sell hassle-free, earn more. Download now!")
        showAdPopup()
    }

    /**
     * Posts a JSON body with type and adId to the count endpoint; the outcome is only logged.
     */
    private fun updateAdCount(type: String, adId: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("type", type)
            jsonObject.put("adId", adId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val request = JsonObjectRequest(
            Request.Method.POST, urlUpdateCount, jsonObject,
            Response.Listener { response -> DLog.d("ADUTILITY", "updated count") },
            Response.ErrorListener { error ->
                DLog.d("ADUTILITY", "error in updating count: " + error.message)
            }
        )

        mRequestQueue.add(request)
    }

    /**
     * Dismisses only a showing dialog, then removes all pending runnables, which stops both
     * rotation cycles.
     */
    fun onDestroy() {
        if (adDialog != null) {
            if (adDialog!!.isShowing) {
                adDialog!!.dismiss()
                adDialog = null
            }
        }
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Shared by every instance in the process; setting it to true before the delay ends blocks
         * both the fetch and the show.
         */
        private var isDiagnosticsStarted = false
        fun isDiagnosticsStarted(isLaunched: Boolean) {
            isDiagnosticsStarted = isLaunched
        }
    }
}
