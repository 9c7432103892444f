/*
 * Checks the signed-in associate's screens against the local API server. Each test opens them from
 * MerchantListingActivity or from an intent built by hand. Every test runs after the Before hook
 * registers Picasso and signs in. The helpers lay out RecyclerViews so their rows exist, read text
 * by id and wait on the main looper for each server answer. The server's lists (merchants,
 * reviews, users) are changed in place before or during a test to steer what the app gets back.
 * Its records are then read to confirm what the app sent.
 */
package net.ralnovio.viemax

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.VideoView
import android.webkit.WebView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// The signed-in associate's screens: merchant list, merchant detail and reviews, explore tab,
// drawer and marketing material, from MerchantListingActivity against the API stand-in.
@RunWith(RobolectricTestRunner::class)
class MerchantListingTest : AppTest() {

    /**
     * Picasso gets its context through this provider. Without it, the image loads in the rows
     * would have no context under Robolectric.
     */
    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        signIn()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The list is measured and laid out at exactly 1080 by 6000 so view holders exist.
     * findViewHolderForAdapterPosition returns null for a position that was not laid out, and the
     * !! then throws. This makes a row past the 6000 px height fail loudly.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A non-null adapter on rv_home is the sign that the home tab's request has answered. Every
     * later step depends on that.
     */
    private fun listing() = start(MerchantListingActivity::class.java).get().also { a ->
        waitUntil("the home tab's answer") { a.findViewById<RecyclerView>(R.id.rv_home).adapter != null }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun homeTabListsMerchantsReloadsAndAsksBeforeQuitting() {
        val home = listing()
        val card = home.findViewById<RecyclerView>(R.id.rv_home).row(0)
        assertEquals(listOf("Corner bakery", "Toronto", "Mar 02", "ACTIVE"),
            listOf(R.id.tv_card_home_title, R.id.tv_card_home_city, R.id.tv_card_home_date, R.id.tv_card_home_status).map { card.text(it) })

        // The merchants are removed on the server only, and the action-bar icon reloads them. An
        // empty answer must swap the list for tv_emptyText, not leave the old rows.
        api.merchants.clear()
        home.findViewById<View>(R.id.actionbar_noti_icon).performClick()
        waitUntil("the empty text after the reload") { home.findViewById<View>(R.id.tv_emptyText).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.rv_home).visibility)

        // Back must ask first. Cancel keeps the screen alive, and only the positive button
        // finishes it.
        home.onBackPressed()
        assertEquals("Do you want to close the app?", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("cancel closes the question") { !dialog().isShowing }
        assertFalse(home.isFinishing)
        home.onBackPressed()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("quit finishes the list") { home.isFinishing }
    }

    @Test
    fun cardStatusFollowsStatusAndActiveFlag() {
        // The seeded merchant is the template for seven copies with ids 1 to 7. It is removed
        // first so the rows are only these copies.
        val seeded = api.merchants.removeAt(0)
        // The pairs are (status, is_active). For example, status 1 with is_active 1 is expected to
        // show ACTIVE in green, and status 1 with is_active 2 shows INACTIVE in orange. The values
        // is_active 5 and status 7 match no known case, so they show empty text with the pending
        // look.
        listOf(0 to 0, 1 to 0, 1 to 1, 1 to 2, 2 to 0, 1 to 5, 7 to 0).forEachIndexed { i, (status, active) ->
            api.merchants.add(seeded.deepCopy().apply { addProperty("id", i + 1); addProperty("status", status); addProperty("is_active", active) })
        }
        val list = listing().findViewById<RecyclerView>(R.id.rv_home)
        val green = ContextCompat.getColor(list.context, R.color.ralnovioGreen)
        val orange = ContextCompat.getColor(list.context, R.color.ralnovioOrange)
        val expected = listOf(Triple("PENDING", orange, R.drawable.image_pending), Triple("APPROVED", green, R.drawable.image_approved),
            Triple("ACTIVE", green, R.drawable.image_approved), Triple("INACTIVE", orange, R.drawable.image_pending),
            Triple("REJECTED", orange, R.drawable.image_pending), Triple("", orange, R.drawable.image_pending),
            Triple("", orange, R.drawable.image_pending))
        // The test compares the text, its colour and the drawable's resource id for every row. A
        // wrong icon with the right text still fails.
        assertEquals(expected, (0..6).map { list.row(it) }.map {
            Triple(it.text(R.id.tv_card_home_status), it.findViewById<TextView>(R.id.tv_card_home_status).currentTextColor,
                shadowOf(it.findViewById<ImageView>(R.id.iv_card_home_status).drawable).createdFromResId)
        })
    }

    @Test
    fun listLeftBeforeItsAnswerDropsTheAnswer() {
        // The sleep lets the request reach the server while the screen is alive. The screen is
        // then destroyed before the lock is released and the answer can come back.
        val home = synchronized(api) { // the stand-in holds the request until the list is gone
            start(MerchantListingActivity::class.java).also { Thread.sleep(300); it.pause().stop().destroy() }
        }
        // No dialog the screen opened may still be showing once it is destroyed.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        // After the answer has had time to arrive, neither the success nor the failure handler may
        // have logged under its tag. This shows the answer was not handled for the dead screen.
        assertTrue(ShadowLog.getLogsForTag("SuccessResponse").isEmpty() && ShadowLog.getLogsForTag("merchantOnFail").isEmpty())
        assertTrue(home.get().isDestroyed)
    }

    @Test
    fun cardOpensDetailWhoseReviewScreensListAndStoreReviews() {
        val home = listing()
        home.findViewById<RecyclerView>(R.id.rv_home).row(0).performClick()
        val detail = start(MerchantDetailActivity::class.java, nextStarted(home)).get()
        waitUntil("the merchant's details") { detail.window.decorView.text(R.id.tv_store_name) == "Corner bakery" }
        assertEquals(listOf("Dana Price", "Toronto", "Fresh bread every morning."),
            listOf(R.id.tv_merchant_name, R.id.tv_merchant_city, R.id.tv_merchant_about).map { detail.window.decorView.text(it) })

        detail.findViewById<View>(R.id.btn_write_review).performClick()
        val write = start(WriteReviewActivity::class.java, nextStarted(detail)).get()
        val stars = write.findViewById<RatingBar>(R.id.ratingBar)
        // Setting the rating in code fires the bar's change listener, so tv_note is read after
        // each of the values 1 to 5. The bar is left at 5 for the send below.
        val labels = (1..5).map { stars.rating = it.toFloat(); write.window.decorView.text(R.id.tv_note) }
        assertEquals(listOf("Very bad", "Need some improvement", "Good", "Great stuff!", "Awesome. I love it!"), labels)
        write.findViewById<TextView>(R.id.edit_reviewText).text = "warm bread"
        write.findViewById<Button>(R.id.btn_send).performClick()
        waitUntil("the stand-in stores the review") { api.reviews.size == 2 }
        // The seeded review sits at index 0, so the new one is index 1. It should hold merchant 1,
        // user 7, the rating 5 left from the label loop and the typed text.
        assertEquals(listOf(1, 7, 5, "warm bread"), api.reviews[1].let { listOf(it.merchantId, it.userId, it.rating, it.review) })
        waitUntil("the sent review closes the screen") { write.isFinishing }

        detail.findViewById<View>(R.id.btn_reviews).performClick()
        val reviews = start(AllReviewActivity::class.java, nextStarted(detail)).get()
        val list = reviews.findViewById<RecyclerView>(R.id.recyclerView_reviews)
        waitUntil("both reviews") { list.adapter?.itemCount == 2 }
        // Row 1 is the review just sent. Its text comes back as Warm bread and its badge shows the
        // rating 5.
        assertEquals(listOf("Alex", "Warm bread", "5"), listOf(R.id.tv_reviewName, R.id.tv_reviewDetails, R.id.tv_average).map { list.row(1).text(it) })
    }

    @Test
    fun reviewScreensShowNoReviewTextBadgeColoursAndRefusedRating() {
        // The copy with id 2 has no reviews on the server, because the seeded review belongs to
        // merchant 1.
        api.merchants.add(api.merchants[0].deepCopy().apply { addProperty("id", 2) })
        fun reviews(id: Int) = start(AllReviewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AllReviewActivity::class.java).putExtra("id", id)).get()
        val none = reviews(2)
        waitUntil("the no-review text") { none.findViewById<View>(R.id.tv_noreview).visibility == View.VISIBLE }
        assertEquals(View.GONE, none.findViewById<View>(R.id.recyclerView_reviews).visibility)
        // Merchant 1 now has three reviews. Rows 0 and 1 should have orange and then green badges,
        // and row 1 is the copy rated 3.
        api.reviews.add(api.reviews[0].copy(rating = 3))
        api.reviews.add(api.reviews[0].copy(userId = 99)) // a reviewer without a first name
        val list = reviews(1).findViewById<RecyclerView>(R.id.recyclerView_reviews)
        waitUntil("the three reviews") { list.adapter?.itemCount == 3 }
        assertEquals(listOf(R.color.ralnovioOrange, R.color.ralnovioGreen).map { ContextCompat.getColor(list.context, it) },
            (0..1).map { (list.row(it).findViewById<View>(R.id.tv_average).background as ColorDrawable).color })
        // A holder made straight from the adapter is bound twice, first to the unnamed reviewer
        // and then to a named one. This shows that binding sets the name back to visible, not only
        // hides it. A reused row that kept GONE would hide a named reviewer.
        val holder = list.adapter!!.createViewHolder(list, 0)
        val name = holder.itemView.findViewById<View>(R.id.tv_reviewName)
        list.adapter!!.bindViewHolder(holder, 2)
        assertEquals(View.GONE, name.visibility)
        list.adapter!!.bindViewHolder(holder, 0) // the row reused for a named reviewer
        assertEquals(View.VISIBLE, name.visibility)

        // The intent passes the second merchant's JSON under name. No rating is set before
        // sending, so the server's refusal appears in the toast as raw JSON, quotes included. The
        // review list stays at three, and the screen stays open.
        val write = start(WriteReviewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), WriteReviewActivity::class.java)
            .putExtra("name", api.merchants[1].toString())).get()
        write.findViewById<Button>(R.id.btn_send).performClick()
        waitUntil("the server's refusal") { ShadowToast.getTextOfLatestToast() == "\"Rating must be from 1 to 5\"" }
        assertEquals(3, api.reviews.size)
        assertFalse(write.isFinishing)
    }

    @Test
    fun exploreTabShowsOffersAndCategoryTiles() {
        val home = listing()
        // Setting selectedItemId switches tabs the way a tap does, so the explore tab builds its
        // views and asks the server for its data.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_explore
        waitUntil("the explore tab") { home.findViewById<RecyclerView>(R.id.recyclerView_explore) != null }
        assertEquals(3, home.findViewById<RecyclerView>(R.id.recyclerView_offers).adapter!!.itemCount)
        val tiles = home.findViewById<RecyclerView>(R.id.recyclerView_explore)
        // The test expects 18 category tiles and 3 offers. Tapping the first tile only shows a
        // toast and starts no screen.
        assertEquals(18, tiles.adapter!!.itemCount)
        assertEquals("Books, Games, Music & Toys", tiles.row(0).text(R.id.tv_exploreShopName))
        tiles.row(0).performClick()
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerRowsReachMaterialStaticPagesAndLogOut() {
        val home = listing()
        home.findViewById<View>(R.id.actionbar_left_icon).performClick()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides open over time. Each pass moves the looper on 50 ms and calls
        // computeScroll so the slide can settle into the open state.
        waitUntil("the drawer opens") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START)
        }
        // The drawer's rows are the ListView that forms the root view of the navigation_drawer
        // fragment. The framework fragment manager finds that fragment.
        val rows = home.fragmentManager.findFragmentById(R.id.navigation_drawer).view as ListView
        // Finds the row by its label, clicks it and returns the intent it started. Log out opens a
        // dialog and no activity, so there is no intent to wait for.
        fun choose(label: String): Intent? {
            val row = (0 until rows.adapter.count).first { rows.adapter.getItem(it) == label }
            rows.performItemClick(null, row, row.toLong())
            return if (label == "Log out") null else nextStarted(home)
        }
        // Videos opens the material list with type 3. The material test below shows that 1 is PDF
        // and 2 is Presentation.
        assertEquals(3, choose("Videos")!!.getIntExtra("marketingMaterialTypeKey", 0))
        val about = start(ConsultantTnCActivity::class.java, choose("About us")).get()
        assertEquals(listOf("About us", "About us"), listOf(R.id.actionbar_title, R.id.tvSubTitle).map { about.window.decorView.text(it) })
        assertTrue(about.window.decorView.text(R.id.tvContent).contains("network of sales associates"))
        // About us reuses the terms screen with its own title and text, and hides the agree
        // button.
        assertEquals(View.GONE, about.findViewById<View>(R.id.btn_agree).visibility)
        assertEquals("Terms & conditions", choose("Terms & conditions")!!.getStringExtra("titleKey"))

        choose("Log out")
        waitUntil("the logout dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cancel closes the dialog without signing out, so UserId is still stored.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals("123456", prefs.getString("UserId", null))
        choose("Log out")
        waitUntil("the logout dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(home).component!!.className)
        // Logging out clears the whole preference file, not only the user keys, and finishes the
        // list.
        assertTrue(prefs.all.isEmpty() && home.isFinishing)
    }

    @Test
    fun materialListsItsTypeAndOpensViewerOrPlayer() {
        // Opens the material list for a type and waits for its adapter, which is set when the
        // server answers.
        fun open(type: Int) = start(MarketingMaterialActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MarketingMaterialActivity::class.java)
            .putExtra("marketingMaterialTypeKey", type)).get().also { a ->
            waitUntil("the material list") { a.findViewById<RecyclerView>(R.id.rv_home).adapter != null }
        }
        val pdfs = open(1)
        val list = pdfs.findViewById<RecyclerView>(R.id.rv_home)
        assertEquals(listOf("PDF", "Merchant Guide", "Points Explained"),
            listOf(pdfs.window.decorView.text(R.id.actionbar_title)) + (0..1).map { list.row(it).text(R.id.tv_material_name) })
        list.row(1).performClick()
        val viewer = start(PPTNPDFActivity::class.java, nextStarted(pdfs)).get()
        assertEquals("POINTS EXPLAINED", viewer.window.decorView.text(R.id.actionbar_title))
        val page = viewer.findViewById<WebView>(R.id.webview_microsoft)
        // The PDF link is URL-encoded and passed as the url parameter of the document viewer page
        // the WebView loads.
        assertEquals("https://drive.google.com/viewerng/viewer?url=https%3A%2F%2Ffiles.example.com%2Fpoints.pdf", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.run { // a redirect starts the page twice before it finishes
            onPageStarted(page, "https://drive.google.com/a", null); onPageStarted(page, "https://drive.google.com/b", null)
            onPageFinished(page, "https://drive.google.com/b")
        }
        // Two page starts against a single finish must still leave no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        val ppts = open(2)
        assertEquals(listOf("Presentation", "Sales Pitch"), listOf(ppts.window.decorView.text(R.id.actionbar_title),
            ppts.findViewById<RecyclerView>(R.id.rv_home).row(0).text(R.id.tv_material_name)))

        val videos = open(3)
        videos.findViewById<RecyclerView>(R.id.rv_home).row(0).performClick()
        val player = start(YoutubeNVideoActivity::class.java, nextStarted(videos))
        val video = player.get().findViewById<VideoView>(R.id.videoView)
        assertEquals("https://files.example.com/getting-started.mp4", shadowOf(video).videoPath)
        // The shadowed VideoView records the 4000 ms seek. The activity has to save that position
        // under vPosition, so a recreated player can resume there.
        video.seekTo(4000)
        val state = Bundle()
        player.saveInstanceState(state)
        assertEquals(4000, state.getInt("vPosition"))
        videos.findViewById<RecyclerView>(R.id.rv_home).row(1).performClick()
        val external = start(YoutubeNVideoActivity::class.java, nextStarted(videos)).get()
        // The second video is a YouTube link and is not played in place. The activity starts an
        // ACTION_VIEW intent for it and finishes.
        val view = nextStarted(external)
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=example", view.action to view.dataString)
        assertTrue(external.isFinishing)
    }
}
