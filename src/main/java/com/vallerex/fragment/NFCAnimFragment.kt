/*
 * Shows an animated guide for NFC card reading, where a card image slides down over a phone image
 * and fades in. onCreateView binds the card, phone and message views, onResume restarts the
 * looping animation, and onStop and onDestroyView cancel it. Callers can change the card image and
 * the message text, and can draw a highlight rectangle with a label on the phone view. These
 * setters use lateinit views, so they need onCreateView to have run first.
 */
package com.vallerex.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vallerex.R
import com.vallerex.view.CustomImageView
import java.util.Locale

class NFCAnimFragment :Fragment(){
    lateinit var cardImageView : ImageView
    lateinit var phoneImageView : CustomImageView
    lateinit var msgTextView : TextView
    /**
     * Replaced on every onResume, and kept in a field so the lifecycle callbacks can cancel
     * whichever set is currently running.
     */
    var animatorSet : AnimatorSet = AnimatorSet()
    /**
     * Clamps the rectangle in place, so the caller's Rect is changed. For example, left -10
     * becomes 0, and right 1200 on a view 1080 wide becomes 1080. Before layout, measuredWidth and
     * measuredHeight are 0, so right and bottom clamp to 0. A null rect passes through unchanged.
     */
    fun drawNFCRectAndText(rect : Rect? , text : String?){
        var tmpRect = rect
        if(tmpRect != null){
            if(tmpRect.left < 0){
                tmpRect.left = 0
            }
            if(tmpRect.right > phoneImageView.measuredWidth){
                tmpRect.right = phoneImageView.measuredWidth
            }
            if(tmpRect.top < 0){
                tmpRect.top = 0
            }
            if(tmpRect.bottom > phoneImageView.measuredHeight){
                tmpRect.bottom  = phoneImageView.measuredHeight
            }
        }
        phoneImageView.highlightRect = tmpRect
        phoneImageView.highlightText = text
        // Forces a redraw so the new highlight values show.
        phoneImageView.invalidate()
    }
    override fun onDestroyView() {
        animatorSet.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Clears any highlight rectangle and leaves only the "NFC" label.
        drawNFCRectAndText(null , "NFC")
        // Cancels the previous set before creating a new one, so repeated resumes never stack
        // several running animations.
        animatorSet.cancel()
        animatorSet = AnimatorSet()
        phoneImageView.visibility = View.VISIBLE
        // In each cycle the card moves 200 px down while alpha goes from 0 to 1. Both animators
        // repeat forever, so the set only stops when it is cancelled.
        val animator1 = ObjectAnimator.ofFloat(cardImageView, "translationY", 0F, 200F)
        animator1.repeatCount = ObjectAnimator.INFINITE
        animator1.repeatMode = ObjectAnimator.RESTART
        val animator2 = ObjectAnimator.ofFloat(cardImageView, "alpha", 0F, 1F)
        animator2.repeatCount = ObjectAnimator.INFINITE
        animator2.repeatMode = ObjectAnimator.RESTART
        animatorSet.playTogether(animator1, animator2)
        // The set's duration overrides each child's duration, so one cycle lasts 2000 ms.
        animatorSet.duration = 2000
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.start()
    }

    override fun onStop() {
        super.onStop()
        animatorSet.cancel()
    }

    /**
     * Maps the upper-cased device brand to a support page address. The Build.DEVICE value goes
     * into one brand's query string, and unlisted brands get an empty string.
     */
    fun getNFCViewRect(): String {
        val brand = Build.BRAND
        val model = Build.DEVICE
        var openUrl = ""
        when (brand.uppercase(Locale.ROOT)) {
            "XIAOMI", "REDMI" -> {
                openUrl = "https://sf.pay.xiaomi.com/views/cmsModelPages/nfcArea.html?deviceModel=$model"
            }
            "OPPO" -> openUrl = "https://support.oppo.com/cn/self-service/#/articleDetail?aid=2119608"
            "VIVO" -> openUrl = ""
            "HONOR" -> openUrl = "https://www.honor.com/cn/support/content/zh-cn15832765/"
            "SAMSUNG" -> openUrl = "https://www.samsung.com.cn/nfc-support/"
            "HUAWEI" -> openUrl = "https://consumer.huawei.com/cn/search/?keyword="
        }
        return openUrl
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with a null parent, so the container's layout params are not applied to the
        // root view.
        val view = View.inflate(context, R.layout.layout_nfc_page, null)
        cardImageView = view.findViewById(R.id.iv_card)
        phoneImageView = view.findViewById(R.id.iv_phone)
        msgTextView = view.findViewById(R.id.tv_msg)
        return view
    }

    fun setCardImage(resId : Int){
        cardImageView.setImageResource(resId)
    }

    fun setMsgText(text : String){
        // Empty text hides the view with GONE, so it takes no layout space.
        if(TextUtils.isEmpty(text)){
            msgTextView.visibility = View.GONE
        }else{
            msgTextView.visibility = View.VISIBLE
            msgTextView.text = text
        }
    }

}
