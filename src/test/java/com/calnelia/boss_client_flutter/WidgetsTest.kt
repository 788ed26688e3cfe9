/*
 * Checks three pieces of the app's UI under Robolectric. NFCAnimFragment is hosted in a plain
 * AppCompatActivity, MyFlutterView is built directly from a creation-params map, and MenuAdapter
 * rows are inflated against a FrameLayout parent. Each test reads results back through views and
 * Robolectric shadows: text, visibility, colours, background resource ids, and the latest toast.
 */
package com.calnelia.boss_client_flutter

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calnelia.ying_shi.view.MyFlutterView
import com.calnelia.ying_shi.widget.bottommenu.MenuAdapter
import com.vallerex.fragment.NFCAnimFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Test
    fun nfcHintPageShowsItsTextAndKeepsTheNfcAreaInsideThePhone() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // added to a live activity.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = controller.get()
        val page = NFCAnimFragment()
        // commitNow attaches the fragment synchronously, so its views exist for the lines that
        // follow.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // Each resume runs the card's two animators, and only those.
        controller.pause().resume().pause().resume()
        // After two resume cycles the set still holds two animators, so resuming does not pile
        // them up.
        assertEquals(2, page.animatorSet.childAnimations.size)
        page.setMsgText("请将身份证贴近手机背面")
        assertEquals("请将身份证贴近手机背面", page.msgTextView.text.toString())
        // Measuring the image at exactly 200 by 300 sets the bounds that the highlight is clipped
        // to.
        page.phoneImageView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        page.drawNFCRectAndText(Rect(-20, 40, 500, 400), "NFC区域")
        // Clipping to 0..200 by 0..300 turns left -20 into 0, right 500 into 200 and bottom 400
        // into 300, while top 40 stays.
        assertEquals(Rect(0, 40, 200, 300), page.phoneImageView.highlightRect)
        assertEquals("NFC区域", page.phoneImageView.highlightText)
        page.setMsgText("")
        // An empty message hides the text view.
        assertEquals(View.GONE, page.msgTextView.visibility)

        ShadowBuild.setBrand("Redmi")
        ShadowBuild.setDevice("sweet")
        // The page address is chosen by Build.BRAND. For this brand, Build.DEVICE is carried as
        // the deviceModel parameter, and a brand with no entry gives an empty string.
        assertEquals("https://sf.pay.xiaomi.com/views/cmsModelPages/nfcArea.html?deviceModel=sweet", page.getNFCViewRect())
        ShadowBuild.setBrand("samsung")
        assertEquals("https://www.samsung.com.cn/nfc-support/", page.getNFCViewRect())
        ShadowBuild.setBrand("vivo")
        assertEquals("", page.getNFCViewRect())
    }

    @Test
    fun flutterViewShowsItsTextAndToastsOnClick() {
        // The arguments are a context, a null, the view id 7, and creation params that carry the
        // text.
        val view = MyFlutterView(RuntimeEnvironment.getApplication(), null, 7, mapOf<String, Any>("text" to "来自Flutter"))
        val text = view.view as TextView
        assertEquals("来自Flutter", text.text.toString())
        text.performClick()
        assertEquals("点击了FlutterView", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuListsItsItemsWithTheirColorsAndShapesAndReportsTheClick() {
        val context = RuntimeEnvironment.getApplication()
        var clicked = -1
        val adapter = MenuAdapter(context, listOf("拍照", "相册", "取消"), false)
            .setContentSize(16).setContentColor("#333333").setSelectContent("相册").setSelectContentColor("#1E88E5")
            .setLineHeight(1.0).setLineColor("#EEEEEE").setSizeOneShape(android.R.color.white)
            .setTopShape(android.R.color.holo_blue_light).setMiddleShape(android.R.color.darker_gray)
            .setBottomShape(android.R.color.holo_orange_light)
        adapter.setOnItemClickListener { clicked = it }
        val parent = FrameLayout(context)
        val rows = (0 until adapter.count).map { adapter.getView(it, null, parent) }
        val items = rows.map { it.findViewById<TextView>(com.calnelia.ying_shi.R.id.menu_item) }
        // Only the row whose text equals the selected content, at index 1, gets the select colour.
        assertEquals(listOf(Color.parseColor("#333333"), Color.parseColor("#1E88E5"), Color.parseColor("#333333")), items.map { it.currentTextColor })
        assertEquals(listOf(android.R.color.holo_blue_light, android.R.color.darker_gray, android.R.color.holo_orange_light),
            items.map { shadowOf(it.background).createdFromResId })
        // The last row hides its divider line.
        assertEquals(View.GONE, rows[2].findViewById<View>(com.calnelia.ying_shi.R.id.view_line).visibility)
        items[1].performClick()
        assertEquals(1, clicked)

        val single = MenuAdapter(context, listOf("确定"), false).setContentColor("#333333").setLineColor("#EEEEEE")
            .setSizeOneShape(android.R.color.white).setTopShape(android.R.color.holo_blue_light)
        // A menu with a single item uses the size-one shape even though a top shape is set.
        assertEquals(android.R.color.white, shadowOf(single.getView(0, null, parent)
            .findViewById<TextView>(com.calnelia.ying_shi.R.id.menu_item).background).createdFromResId)
    }
}
