/*
 * Robolectric tests of the APPS tab (index 5). Each test clicks a button, pops the activity it
 * started from the shadow application, and compares that intent's data URI or component. Some
 * tests also check the line the tab appends to its output view.
 */
package com.dradatro.netops

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    /**
     * Pops the next started activity from the shadow queue, so each call consumes exactly one
     * launch.
     */
    private fun next() = shadowOf(Phone.app).nextStartedActivity

    @Test
    fun `a family app opens when installed and its site page otherwise`() {
        // Only the Pro package is installed, with a MAIN/LAUNCHER activity, so the tab labels it
        // OPEN and launches that component. Lite has no package, so it gets a GET label and its
        // site page.
        val pm = shadowOf(Phone.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.dradatro.optimizer" })
        val main = ComponentName("com.dradatro.optimizer", "com.dradatro.optimizer.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val apps = Phone.tab(Phone.start(), 5)
        val lite = apps.findViewById<Button>(R.id.btnAppLite)
        // The labels are compared exactly, spacing included.
        assertEquals("GET   Lite  (site)", lite.text.toString())
        assertEquals("OPEN  Pro", apps.findViewById<Button>(R.id.btnAppPro).text.toString())

        // A direct performClick, unlike Phone.click, does not idle the looper. The launch is read
        // straight after it.
        lite.performClick()
        assertEquals(Uri.parse("https://site.example/#lite"), next().data)
        Phone.click(apps, R.id.btnAppPro)
        assertEquals(main, next().component)
        // The output holds one line per click, in click order.
        assertEquals("[*] Lite not installed — opened its page on the site.\n[✓] Opened Pro.\n", Phone.text(apps, R.id.tvAppsOutput))
    }

    @Test
    fun `a Buy Now button opens its own checkout`() {
        val apps = Phone.tab(Phone.start(), 5)
        Phone.click(apps, R.id.btnBuyNetOps)
        // The checkout URI is checked by its query parameters, so their order in the URI does not
        // matter.
        val uri = next().data!!
        assertEquals("DRADATRO NetOps — Radio Control & Integrity Suite", uri.getQueryParameter("item_name"))
        assertEquals("6.99", uri.getQueryParameter("amount"))
        assertEquals("https://site.example/thank-you.html?item=netops", uri.getQueryParameter("return"))
        assertTrue(Phone.text(apps, R.id.tvAppsOutput).contains("[✓] PayPal checkout opened"))
    }

    @Test
    fun `the site, guide, updates and donate links open`() {
        val apps = Phone.tab(Phone.start(), 5)
        // Each button is clicked in turn, and its launch must carry exactly the mapped URL.
        mapOf(R.id.btnOpenSite to "https://site.example/",
            R.id.btnOpenShizukuGuide to "https://site.example/start-shizuku-wireless-debugging-android.html",
            R.id.btnOpenUpdates to "https://site.example/updates.html",
            R.id.btnDonate to "https://www.paypal.com/donate/?business=seller@shop.example&currency_code=USD").forEach { (id, url) ->
            Phone.click(apps, id)
            assertEquals(url, next().dataString)
        }
    }
}
