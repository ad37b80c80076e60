/*
 * Stores receipts through AppViewModel and ReceiptRepository on the app's Room database: save, edit
 * and delete, demo data, markets and categories from Settings, backup and restore, and a refused
 * category.
 */
package de.lorsadex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import de.lorsadex.app.data.demoReceipts
import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs clearDatabase before building the view model on the Robolectric application. The backup
 * test calls it a second time to get a separate model for restoring.
 */
internal fun freshViewModel(): AppViewModel {
    clearDatabase()
    return AppViewModel(ApplicationProvider.getApplicationContext())
}

/** The messages the view model emits from now on; an earlier one kept for replay is dropped. */
internal fun AppViewModel.messageLog() = mutableListOf<String>().also { log ->
    messages.resetReplayCache()
    // The returned list starts empty and is filled by a collector on viewModelScope, so tests read
    // it only after awaitIdle.
    viewModelScope.launch { messages.collect(log::add) }
}

/**
 * Blocks the test thread on receiptsForExport(null) and returns its list, which the assertions
 * treat as what is stored.
 */
internal fun AppViewModel.stored() = runBlocking { receiptsForExport(null) }

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own view model, built after
     * a clearDatabase call.
     */
    private val vm = freshViewModel()
    /**
     * Every line costs 129 cents, and the market is passed as given, so surrounding spaces reach
     * save untouched.
     */
    private fun receipt(market: String, vararg names: String) =
        Receipt(market = market, date = "2025-03-01", lines = names.map { ReceiptLine(name = it, totalCents = 129) })

    @After
    fun leaveAnEmptyDatabase() = clearDatabase()

    @Test
    fun savingAddsTheMarketAndTeachesTheCategory() {
        val first = receipt(" Bioladen ", "Quittengelee")
        vm.save(first.copy(lines = first.lines.map { it.copy(categoryId = "food") }), true)
        vm.awaitIdle()
        // The market list holds "Bioladen" without the spaces of " Bioladen ".
        assertEquals(listOf("Bioladen"), runBlocking { vm.repository.markets.first() })
        // The rule arrives through the view model's flow; the next receipt opened takes it.
        var waited = 0
        do {
            vm.edit(receipt("Bioladen", "Quittengelee"))
            vm.awaitIdle()
        } while (vm.draft.value!!.lines[0].categoryId != "food" && waited++ < 40)
        assertEquals("food", vm.draft.value!!.lines[0].categoryId)
    }

    @Test
    fun editsAndDeletesAStoredReceipt() {
        vm.save(receipt("Rewe", "Milch", "Brot"), false)
        vm.awaitIdle()
        vm.edit(vm.stored().single())
        // The stored receipt is now the draft. Changing the market and dropping "Milch" keeps its
        // id, so saving replaces it and the store holds only the changed copy.
        val changed = vm.draft.value!!.let { it.copy(market = "Edeka", lines = it.lines.drop(1)) }
        vm.save(changed, false)
        vm.awaitIdle()
        assertEquals(listOf(changed), vm.stored())
        vm.edit(changed)
        vm.delete(changed)
        vm.awaitIdle()
        assertEquals(emptyList<Receipt>(), vm.stored())
        // Deleting the receipt that is open in the editor also clears the draft.
        assertNull(vm.draft.value)
    }

    @Test
    fun demoDataIsRemovedAgainLeavingOwnReceipts() {
        vm.save(receipt("Rewe", "Milch"), false)
        vm.awaitIdle()
        val own = vm.stored()
        vm.demo()
        vm.awaitIdle()
        // Demo data adds demoReceipts().size receipts beside the own one, and clearDemo must leave
        // exactly the list read before.
        assertEquals(demoReceipts().size + 1, vm.stored().size)
        vm.clearDemo()
        vm.awaitIdle()
        assertEquals(own, vm.stored())
    }

    @Test
    fun settingsAddAMarketAndACategoryWithParent() {
        // The expected "Bio Markt" shows both the trimming and the collapsing of the inner run of
        // spaces.
        vm.runTask("Markt wird gespeichert …") { vm.repository.addMarket(" Bio   Markt ") }
        vm.awaitIdle()
        vm.saveCategory(Category("obst", "Obst", "food"))
        vm.awaitIdle()
        // Saving id "obst" a second time renames it instead of adding it, so the count grows by
        // one. The label joins the parent "food", shown as "Lebensmittel", with " › ".
        vm.saveCategory(Category("obst", "Obst und Gemüse", "food"))
        vm.awaitIdle()
        runBlocking {
            assertEquals(listOf("Bio Markt"), vm.repository.markets.first())
            val categories = vm.repository.categoriesSnapshot()
            assertEquals(CategoryDefaults.all.size + 1, categories.size)
            assertEquals("Lebensmittel › Obst und Gemüse", CategoryDefaults.label("obst", categories))
        }
    }

    @Test
    fun backupIsRestoredIntoAnEmptyDatabase() {
        val photo = File(app.cacheDir, "bon.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // copyImage stores a copy of the three-byte file and returns the path that is saved on the
        // receipt.
        val path = runBlocking { vm.repository.copyImage(Uri.fromFile(photo)) }
        vm.save(receipt("Rewe", "Milch").copy(imagePath = path), false)
        vm.awaitIdle()
        val before = vm.stored().single()
        val zip = Uri.fromFile(File(app.cacheDir, "sicherung.zip"))
        vm.runTask("Sicherung wird erstellt …") { vm.transfer.backup(zip) }
        vm.awaitIdle()
        // A second model, made after clearing the database, restores the zip written by the first.
        val restoring = freshViewModel()
        val messages = restoring.messageLog()
        // The value restore returns is logged as text, and "1" is expected with one receipt in the
        // backup.
        restoring.runTask("Sicherung wird eingelesen …") { messages += "${restoring.transfer.restore(zip)}" }
        restoring.awaitIdle()
        assertEquals(listOf("1"), messages)
        val after = restoring.stored().single()
        // Paths are blanked before comparing, and the restored file is checked for the same three
        // bytes instead.
        assertEquals(before.copy(imagePath = null), after.copy(imagePath = null))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(after.imagePath!!).readBytes())
        assertEquals(listOf("Rewe"), runBlocking { restoring.repository.markets.first() })
    }

    @Test
    fun aSecondCategoryOfTheSameNameIsRefused() {
        val messages = vm.messageLog()
        // This name differs from the default "Lebensmittel" only in case and spaces, yet it is
        // refused, the message arrives through messageLog, and no category is added.
        vm.saveCategory(Category("lebensmittel", " lebensmittel "))
        vm.awaitIdle()
        assertEquals(listOf("Das hat nicht geklappt: Dieser Kategoriename ist an dieser Stelle bereits vorhanden."), messages)
        assertEquals(CategoryDefaults.all, runBlocking { vm.repository.categoriesSnapshot() })
    }
}
