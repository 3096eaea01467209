/*
 * Wraps an Android Dialog built from custom_dialog_layout_sdk that shows a title, a message and
 * one footer: a single OK button, a Yes/No pair or a progress bar. Each constructor first runs
 * initializeDialog, which must come before any setter because it assigns the lateinit views. The
 * constructors then fill the text and choose a footer. The footer methods can switch the footer
 * later, since each one shows one footer and hides the other two. show, dismiss and isShowing only
 * forward to the wrapped Dialog and do nothing when it is null.
 */
package com.norvabex.nativediagnostic.CustomComponents

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.norvabex.nativediagnostic.R
import java.util.Objects

public class CustomDialogSDK {

    private var dialog: Dialog? = null
    private var textTitle: TextView? = null
    private var textMessage: TextView? = null
    private lateinit var btnOk:Button
    private lateinit var btnNo:Button
    private lateinit var singleBtn: LinearLayout
    private lateinit var doubleBtn: LinearLayout
    private lateinit var btnYes: Button
    private lateinit var progressBar: ProgressBar
    private val context: Context
    private var cross: ImageView? = null
    /**
     * This is an instance field, not a companion one, so getInstance caches a dialog only on the
     * object it is called on.
     */
    private var instance: CustomDialogSDK? = null

    private constructor(context: Context) {
        this.context = context
        initializeDialog()
    }
    /**
     * setNoBtn runs whatever the flag says, so this form always shows the progress bar. The flag
     * only adds the title colour and the larger message text from setProgressBar.
     */
    constructor(context: Context, title: String?, message: String?, isProgressBarNeeded:Boolean) {
        this.context = context
        initializeDialog()
        setTitle(title)
        setMessage(message)
        setNoBtn()
        if(isProgressBarNeeded){
            setProgressBar()
        }
    }

        fun setNoBtn(){
            singleBtn.visibility = View.GONE
            doubleBtn.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }


        constructor(context: Context, title: String?, message: String?,singleButton:Boolean, isProgressBarNeeded:Boolean){
            this.context = context
            initializeDialog()
            setTitle(title)
            setMessage(message)
            if (singleButton){
                setSingleBtn()
            }else{
                setDoubleBtn()
            }
            if(isProgressBarNeeded){
                setProgressBar()
            }
        }
        constructor(context: Context, title: String?, message: Int? , singleButton:Boolean, isProgressBarNeeded:Boolean){
            this.context = context
            initializeDialog()
            setTitle(title)
            setMessageInt(message)
            if (singleButton){
                setSingleBtn()
            }else{
                setDoubleBtn()
            }
            if(isProgressBarNeeded){
                setProgressBar()
            }
        }
        /**
         * Builds a fresh Dialog on each call and repoints every view field to it.
         */
        private fun initializeDialog() {
            dialog = Dialog(context)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.custom_dialog_layout_sdk)
            // Objects.requireNonNull throws if the dialog has no window, so the safe call after it
            // never receives null.
            Objects.requireNonNull(dialog!!.window)?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // With both flags off, neither an outside tap nor the back key closes the dialog. Only
            // a button listener or dismiss() closes it.
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setCancelable(false)

            textTitle = dialog!!.findViewById(R.id.textTitle)
            textMessage = dialog!!.findViewById(R.id.textMessagee)

            singleBtn = dialog!!.findViewById(R.id.singleBtn)
            doubleBtn = dialog!!.findViewById(R.id.doubleBtn)
            btnOk = dialog!!.findViewById(R.id.btn_ok)
            btnYes = dialog!!.findViewById(R.id.btnOKe)
            btnNo = dialog!!.findViewById(R.id.proceedd)
            progressBar = dialog!!.findViewById(R.id.progress_bar)

            // The default footer is the Yes/No pair. singleBtn keeps whatever visibility the
            // layout gives it until a footer method runs.
            doubleBtn.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            // Each button closes the dialog by default. A listener passed to a
            // set*ButtonClickListener method replaces this one, and that listener must then
            // dismiss the dialog itself.
            btnYes.setOnClickListener { dialog!!.dismiss() }
            btnNo.setOnClickListener { dialog!!.dismiss() }
            btnOk.setOnClickListener { dialog!!.dismiss() }

        }


    fun getInstance(context: Context): CustomDialogSDK {
        if (instance == null) {
            instance = CustomDialogSDK(context)
        }
        return instance!!
    }

    /**
     * Once an instance is cached, later calls return it and ignore the new title, message and
     * flags.
     */
    fun getInstance(context: Context, title: String?, message: String?, singleButton: Boolean, isProgressBarNeeded: Boolean): CustomDialogSDK {
        if (instance == null) {
            instance = CustomDialogSDK(context, title, message, singleButton, isProgressBarNeeded)
        }
        return instance!!
    }

    fun setTitle(title: String?) {
        textTitle!!.text = title
    }

    fun setSingleBtn() {
        singleBtn.visibility = View.VISIBLE
        doubleBtn.visibility = View.GONE
        progressBar.visibility =View.GONE
    }

    fun setDoubleBtn(){
        doubleBtn.visibility = View.VISIBLE
        singleBtn.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    fun setProgressBar(){
        // setTextSize(float) takes scaled pixels, so the message becomes 20sp.
        textTitle!!.setTextColor(context.getColor(R.color.colorPrimaryDarkDiag))
        textMessage!!.setTextSize(20F)
        doubleBtn.visibility = View.GONE
        singleBtn.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

    }
    fun setMessage(message: String?) {
        textMessage!!.text = message
    }

    fun setMessageColor(){
        textMessage!!.setTextColor(context.resources.getColor(R.color.blackDaig))
    }

    // The message is a string resource id
    fun setMessageInt(message: Int?) {
        // The value is passed to setText(int) as a resource id, and a null message makes !! throw.
        textMessage!!.setText(message!!)
    }
    fun setDoubleBtnText(yes: String?, no: String?) {
        btnYes.text = yes
        btnNo.text = no
    }

    fun setOkayButtonText(text: String?) {
        btnOk.text = text
    }

    fun changeMessageSize(size:Int){
        val params = textMessage!!.layoutParams
        val marginParams = params as ViewGroup.MarginLayoutParams
        // Convert the desired margin from dp to pixels
        val marginInDp = 10
        // For example, a density of 2.0 turns the 10dp margin into 20 pixels.
        val scale: Float = context.getResources().getDisplayMetrics().density
        val marginInPixels = (marginInDp * scale).toInt()

        // Update the margin top
        marginParams.topMargin = marginInPixels
        // Setting the layout params again makes the view lay itself out with the new top margin.
        textMessage!!.layoutParams = params
        textMessage!!.setPadding(0, 0, 0, 0)
        // size is read as scaled pixels, the same as in setProgressBar.
        textMessage!!.textSize = size.toFloat()

    }

    fun setYesButtonClickListener(listener: View.OnClickListener?) {
        btnYes.setOnClickListener(listener)
    }
    fun setOkayButtonClickListener(listener: View.OnClickListener?) {
        btnOk.setOnClickListener(listener)
    }
    fun setNoButtonClickListener(listener: View.OnClickListener?) {
        btnNo.setOnClickListener(listener)
    }

    val isShowing: Boolean
        get() = if (dialog != null) {
            dialog!!.isShowing
        } else false

    fun show() {
        if (dialog != null) dialog!!.show()
    }

    fun dismiss() {
        if (dialog != null) dialog!!.dismiss()
    }

    /** A click listener for the Yes (positive) button. */
    interface YesButtonDialogInterface : View.OnClickListener

    /** A click listener for the No (negative) button. */
    interface NoButtonDialogInterface : View.OnClickListener


}
