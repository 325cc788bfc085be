/*
 * Builds a page of buttons that open this app family's other apps, their web pages and checkout
 * links, and shows what happened in a text log. The views come from onCreateView's layout, and
 * onViewCreated then wires every button. Each button id list is matched by position to the family
 * list or the flows list. Every open goes through an ACTION_VIEW or launch intent inside
 * runCatching, so failures are written to the log instead of crashing. Labels depend on
 * installed(), which asks the package manager whether a package is present.
 */
package com.dradatro.netops

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * Header + the page actions (open the website · the changelog updates page · the Shizuku
 * guide · PayPal donate) + the APPS family (open installed or get) + "BUY THROUGH DRADATRO" PayPal Buy
 * Now links.
 */
class AppsFragment : Fragment() {

    /**
     * The order must match the button id list in onViewCreated, because button i reads family[i];
     * each entry's url is where the user goes when the package is not installed.
     */
    private val family = listOf(
        App("Lite",       "com.dradatro.optimizer.lite", "https://site.example/#lite"),
        App("Pro",        "com.dradatro.optimizer",      "https://site.example/#pro"),
        App("Pro+",       "com.dradatro.optimizer.proplus", "https://site.example/#proplus"),
        App("NetGuard",   "com.dradatro.netguard",       "https://site.example/#netguard"),
        App("OS",         "com.dradatro.os",             "https://site.example/#dradatro-os"),
        App("Helper",     "com.dradatro.helper",         "https://site.example/helper.html"),
        App("Slots",      "com.dradatro.slots",          "https://slots.example")
    )

    /** Buy Now: product title paired with its PayPal checkout link. */
    private val flows: List<Pair<String, Uri>> = listOf(
        "DRADATRO Pro v3.0 — Full 10-Tab Toolkit"            to pay("DRADATRO Pro v3.0 — Full 10-Tab Toolkit", "DRADATRO-PRO-V3", "2.99", "pro"),
        "DRADATRO Pro+ v4.0 — AI Terminal Edition"           to pay("DRADATRO Pro+ v4.0 — AI Terminal Edition", "DRADATRO-PROPLUS-V4", "4.99", "proplus"),
        "DRADATRO NetGuard — Network & Security Scanner"     to pay("DRADATRO NetGuard — Network & Security Scanner", "DRADATRO-NETGUARD", "1.99", "netguard"),
        "DRADATRO Complete Bundle — Pro+ + NetGuard + Source" to pay("DRADATRO Complete Bundle — Pro+ + NetGuard + Source", "DRADATRO-BUNDLE", "4.99", "bundle"),
        "DRADATRO Upgrade from Pro to Pro+"                   to pay("DRADATRO Upgrade from Pro to Pro+", "DRADATRO-UPGRADE", "2.00", "upgrade"),
        "DRADATRO OS — Premium Desktop Experience"            to pay("DRADATRO OS — Premium Desktop Experience", "DRADATRO-OS", "9.99", "os"),
        "DRADATRO Helper — Shizuku monitor"                   to pay("DRADATRO Helper — Shizuku monitor", "DRADATRO-HELPER", "0.49", "helper"),
        "DRADATRO NetOps — Radio Control & Integrity Suite"   to pay("DRADATRO NetOps — Radio Control & Integrity Suite", "DRADATRO-NETOPS", "6.99", "netops")
    )

    /**
     * appendQueryParameter encodes each value, so titles with spaces and dashes are safe in the
     * query. For example, amount "2.99" with thanks "pro" gives amount=2.99, and the encoded
     * return parameter ends in item=pro.
     */
    private fun pay(item: String, number: String, amount: String, thanks: String): Uri =
        Uri.parse("https://www.paypal.com/cgi-bin/webscr").buildUpon()
            .appendQueryParameter("cmd", "_xclick")
            .appendQueryParameter("business", "seller@shop.example")
            .appendQueryParameter("item_name", item)
            .appendQueryParameter("item_number", number)
            .appendQueryParameter("amount", amount)
            .appendQueryParameter("currency_code", "USD")
            .appendQueryParameter("return", "https://site.example/thank-you.html?item=$thanks")
            .appendQueryParameter("cancel_return", "https://site.example")
            .build()

    /**
     * Stays null until onViewCreated finds the output view; log does nothing while it is null.
     */
    private var out: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tab_apps, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before any listener runs, or their log lines would be dropped.
        out = view.findViewById(R.id.tvAppsOutput)

        // Seven ids for seven family entries; a longer id list would make family[i] throw
        // IndexOutOfBoundsException here.
        listOf(R.id.btnAppLite, R.id.btnAppPro, R.id.btnAppProPlus, R.id.btnAppNetGuard, R.id.btnAppOS, R.id.btnAppHelper, R.id.btnAppSlots)
            .forEachIndexed { i, id ->
                val b = view.findViewById<Button>(id)
                // The label reflects install state only when the view is created and again after
                // each click.
                b.text = labelFor(family[i])
                b.setOnClickListener {
                    val app = family[i]
                    // Catches ActivityNotFoundException from startActivity and
                    // IllegalStateException from requireContext if the fragment is detached.
                    runCatching {
                        // Returns null when the package is absent or has no launcher activity,
                        // which sends the click to the web fallback.
                        val launch = requireContext().packageManager.getLaunchIntentForPackage(app.pkg)
                        if (launch != null) {
                            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            log("[✓] Opened ${app.name}.")
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            log("[*] ${app.name} not installed — opened its page on the site.")
                        }
                    }.onFailure { log("[✗] Could not open ${app.name}: ${it.message}") }
                    // Refreshes the label after the attempt, because the app may have been
                    // installed or removed since the view was built.
                    b.text = labelFor(app)
                }
            }

        // Eight ids for the eight flows entries, paired by index in the same way as the family
        // buttons.
        listOf(R.id.btnBuyPro, R.id.btnBuyProPlus, R.id.btnBuyNetGuard, R.id.btnBuyBundle, R.id.btnBuyUpgrade, R.id.btnBuyOs, R.id.btnBuyHelper, R.id.btnBuyNetOps)
            .forEachIndexed { i, id ->
                view.findViewById<Button>(id).setOnClickListener {
                    val (title, uri) = flows[i]
                    log("[*] Opening PayPal flow: $title")
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        // Logged as soon as startActivity returns; nothing here observes whether
                        // the checkout finishes.
                        log("[✓] PayPal checkout opened — return lands on the thank-you page.")
                    }.onFailure { log("[✗] No browser available: ${it.message}") }
                }
            }

        view.findViewById<Button>(R.id.btnOpenSite).setOnClickListener {
            openUrl("https://site.example/", "Opened site.example — every flow and file lives there.")
        }
        view.findViewById<Button>(R.id.btnOpenShizukuGuide).setOnClickListener {
            openUrl(
                "https://site.example/start-shizuku-wireless-debugging-android.html",
                "Opened the Shizuku wireless-debugging guide."
            )
        }
        view.findViewById<Button>(R.id.btnOpenUpdates).setOnClickListener {
            openUrl("https://site.example/updates.html", "Opened the changelog.")
        }
        view.findViewById<Button>(R.id.btnDonate).setOnClickListener {
            // Written as a literal string rather than built with pay, so its query is not encoded
            // by Uri.Builder.
            openUrl(
                "https://www.paypal.com/donate/?business=seller@shop.example&currency_code=USD",
                "Opened the PayPal donation flow."
            )
        }
    }

    /**
     * Returns the Result, but every caller ignores it, so the log is the only trace of failure.
     */
    private fun openUrl(url: String, ok: String) = runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        log("[✓] $ok")
    }.onFailure { log("[✗] Could not open: ${it.message}") }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, and isSuccess turns that
     * into false.
     */
    private fun installed(p: App): Boolean = runCatching {
        requireContext().packageManager.getPackageInfo(p.pkg, 0)
    }.isSuccess

    /**
     * Both prefixes are six characters, "OPEN" plus two spaces and "GET" plus three, so app names
     * line up across buttons.
     */
    private fun labelFor(p: App): String =
        if (installed(p)) "OPEN  ${p.name}" else "GET   ${p.name}  (site)"

    private fun log(s: String) {
        // Each entry adds one line, and the log keeps growing for the life of the view.
        out?.append("$s\n")
    }

    /**
     * name is the button label and log text, pkg is used to check for and launch the app, and url
     * is the fallback page.
     */
    private data class App(val name: String, val pkg: String, val url: String)
}
