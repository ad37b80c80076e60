/*
 * The Auswertung with the demo data, reached through MainActivity: a period shows its totals,
 * markets, taxes and categories, the price comparison keeps each market's latest price, and the
 * Excel file and the printed report hold exactly the period's receipts.
 */
package de.lorsadex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import de.lorsadex.app.analytics.Analytics
import de.lorsadex.app.analytics.Period
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts from the demo data loaded in openWithDemoData and ends with the shared database
 * emptied, so no test sees receipts left by another.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Taken from the activity's ViewModelProvider in openWithDemoData, so it is the same
     * AppViewModel instance the screen observes, and calls on it change what the screen shows.
     */
    private lateinit var vm: AppViewModel
    /**
     * Matches substrings and only counts nodes, so unlike onNodeWithText it neither fails when
     * nothing matches nor when several nodes match.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun openWithDemoData() {
        vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // The Auswertung tab is opened before the demo data exists, so the test also covers the
        // screen filling in once the receipts arrive.
        compose.onNodeWithText("Auswertung").performClick()
        // demo is started on the UI thread; awaitIdle then keeps running the main looper until the
        // view model's busy state is cleared.
        compose.runOnUiThread { vm.demo() }
        vm.awaitIdle()
        // The snackbar covers the buttons at the bottom until it goes.
        compose.waitUntil(10_000) { shown("Beispieldaten sind bereit") }
        // The "Frischmarkt (" market row proves the summary has been drawn. The snackbar must also
        // be gone, because it covers the buttons that later tests click.
        compose.waitUntil(10_000) { shown("Frischmarkt (") && !shown("Beispieldaten sind bereit") }
    }

    @After
    fun emptyDatabase() = clearDatabase()

    /** The period's receipts, as the screen's own Analytics selects them. */
    private fun month() = Analytics.summarize(vm.receipts.value, Analytics.range(Period.MONTH)).receipts

    @Test
    fun periodShowsItsTotalsMarketsTaxesAndCategories() {
        // Month is checked before Alles. The chips cannot be scrolled back to, so each period's
        // rows are checked right after its chip is clicked.
        listOf(Period.MONTH to "Monat", Period.ALL to "Alles").forEach { (period, chip) ->
            compose.onNodeWithText(chip).performScrollTo().performClick()
            // The expected values come from the same Analytics calls the screen uses, on the
            // current vm.receipts. The test therefore checks what is rendered, not the arithmetic.
            val range = Analytics.range(period)
            val summary = Analytics.summarize(vm.receipts.value, range)
            val taxes = Analytics.taxTotals(vm.receipts.value, range)
            // A category row is the category name followed by its share as a truncated percent, so
            // a share of 0.256 gives "Name · 25 %"; share!! requires each listed category to have
            // a share.
            val rows = listOf(range.label, "${summary.receiptCount} Einkäufe",
                "Netto (${taxes.netReceiptCount} von ${taxes.totalReceiptCount} Belegen)") +
                summary.byMarket.map { "${it.market} (${it.receiptCount})" } +
                Analytics.categoryTotals(vm.receipts.value, range, vm.categories.value).map { "${it.name} · ${(it.share!! * 100).toInt()} %" }
            // The rows are checked where they are: the chips above cannot be scrolled back to.
            rows.forEach { compose.onNodeWithText(it).assertExists() }
            // The grand total is looked for as a substring, so it passes wherever Money.format's
            // text shows up on screen.
            assertEquals(true, shown(Money.format(summary.grandTotalCents)))
            // The assertion requires the single Tankstelle am Ring receipt to fall outside the
            // month range: its row must appear under Alles and must not appear under Monat.
            assertEquals(period == Period.ALL, shown("Tankstelle am Ring (1)"))
        }
    }

    @Test
    fun priceComparisonShowsTheLatestPricePerMarket() {
        val milk = ReceiptLine(name = "Vollmilch 1 l", unitPriceCents = 99, totalCents = 99)
        compose.runOnUiThread { vm.save(Receipt(market = "Discounter Nord", lines = listOf(milk)), false) }
        vm.awaitIdle()
        // Alles is chosen so that last month's demo receipts count alongside the new one.
        compose.onNodeWithText("Alles").performScrollTo().performClick()
        compose.waitUntil(10_000) { shown("0,99 €") }
        // Milk: today's 0,99 € replaces last month's 1,09 € at Discounter Nord; Frischmarkt's stays.
        compose.onNodeWithText("Preisvergleich").performScrollTo()
        // performScrollTo fails when no node matches, so these two lines check that both market
        // prices are present; the 1,09 € price must have been dropped.
        compose.onNodeWithText("0,99 €").performScrollTo()
        compose.onNodeWithText("1,19 €").performScrollTo()
        compose.onNodeWithText("1,09 €").assertDoesNotExist()
    }

    @Test
    fun excelFileHoldsExactlyTheReceiptsOfThePeriod() {
        // No provider serves this URI. registerOutputStream makes Robolectric's content resolver
        // write anything opened for it into bytes.
        val target = Uri.parse("content://de.lorsadex.test/auswertung.xlsx")
        val bytes = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, bytes)
        // The button asks for a place to save with ACTION_CREATE_DOCUMENT. The test answers with
        // RESULT_OK and the target URI, as a file picker would, and that answer starts the write.
        compose.onNodeWithText("Als Excel speichern").performScrollTo().performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        vm.awaitIdle()
        // An xlsx file is a zip archive. All its entries are joined into one string, so a receipt
        // id is found whichever part holds it.
        val sheet = ZipInputStream(bytes.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.joinToString("") { zip.readBytes().decodeToString() }
        }
        // No chip is clicked, so the file must match Period.MONTH's selection. Each receipt's id
        // appears if and only if that receipt is in month().
        vm.receipts.value.forEach { assertEquals(it in month(), it.id in sheet) }
    }

    @Test
    fun printedReportHoldsExactlyTheReceiptsOfThePeriod() {
        // printedFile finds the PDF made for the print job named "Lorsadex-Auswertung".
        compose.onNodeWithText("Drucken").performScrollTo().performClick()
        val text = Loader.loadPDF(ShadowPrintManager.printedFile("Lorsadex-Auswertung")).use { PDFTextStripper().getText(it) }
        // The report states how many receipts it holds, and that count must equal the month
        // selection's size.
        assertEquals(true, text.contains("${month().size} Belege"))
        vm.receipts.value.forEach { assertEquals(it in month(), text.contains(it.market)) }
    }
}
