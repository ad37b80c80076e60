/*
 * Exports receipts of two markets as the app does: all of them from Settings as CSV and XLSX, and
 * the Auswertung's selection as XLSX through saveXlsxSelection; each file is read back.
 */
package de.lorsadex.app

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds one view model, saves two receipts through it and exports them in several ways. JUnit
 * makes a new instance for each test, so every test starts with the same two receipts, and the
 * database is emptied after each one. Each export runs through export(), which hands the job a
 * file Uri under cacheDir and waits until the view model's task has finished. CSV output is
 * compared as exact text. XLSX output goes through sheetRows, which checks the workbook parts and
 * returns one string per sheet row.
 */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = freshViewModel()

    /**
     * awaitIdle after each save lets the first task finish before the second one starts, so both
     * receipts are stored when a test begins.
     */
    init {
        vm.save(Receipt("r1", "REWE", "2025-03-01", listOf(ReceiptLine(name = "Milch", quantity = 2.0, unitPriceCents = 129, totalCents = 258))), true)
        vm.awaitIdle()
        // The name holds the CSV separator. The CSV expected below shows it quoted, and it shows
        // Anzahl 1 although no quantity is given here.
        vm.save(Receipt("a1", "ALDI", "2025-03-02", listOf(ReceiptLine(name = "Brot; hell", unitPriceCents = 1249, totalCents = 1249))), true)
        vm.awaitIdle()
    }

    @After
    fun leaveAnEmptyDatabase() = clearDatabase()

    private fun export(name: String, job: suspend (Uri) -> Unit): File {
        val file = File(app.cacheDir, name)
        // The job runs inside runTask, as the app's own actions do, so awaitIdle can wait on its
        // busy state.
        vm.runTask("Export") { job(Uri.fromFile(file)) }
        vm.awaitIdle()
        return file
    }

    /** Checks the workbook's parts are well-formed XML and returns the rows of its sheet. */
    private fun sheetRows(file: File): List<String> = ZipFile(file).use { zip ->
        val parts = listOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", "xl/styles.xml", "xl/worksheets/sheet1.xml")
            .associateWith { String(zip.getInputStream(zip.getEntry(it)).readBytes()) }
        // Parsing throws on any part that is not well-formed XML, which fails the test.
        parts.values.forEach { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it.byteInputStream()) }
        assertTrue(parts.getValue("xl/styles.xml").contains("<numFmt numFmtId=\"164\" formatCode=\"#,##0.00 &quot;€&quot;\"/>"))
        // Splitting at "<row>" and dropping the text before the first row leaves one string per
        // row: a header plus two receipts gives 3.
        parts.getValue("xl/worksheets/sheet1.xml").split("<row>").drop(1)
    }

    @Test
    fun settingsExportAllAsCsv() {
        // Fields are separated by semicolons, lines end in CRLF and cents use a decimal comma. For
        // example, 129 cents times 2 shows as 1,29 and 2,58. a1 comes before r1.
        assertEquals(
            "Beleg-ID;Datum;Markt;Artikel;Anzahl;Typ;Einzelpreis;Gesamtpreis;Packungsgröße;Einheit;Status;Mengeneinheit Treibstoff;Preiseinheit Treibstoff;Kategorie\r\n" +
                "a1;2025-03-02;ALDI;\"Brot; hell\";1;Artikel;12,49;12,49;;;Bestätigt;;;Lebensmittel\r\n" +
                "r1;2025-03-01;REWE;Milch;2;Artikel;1,29;2,58;;;Bestätigt;;;Lebensmittel\r\n",
            export("alle.csv") { vm.transfer.exportCsv(it) }.readText()
        )
    }

    @Test
    fun settingsExportAllAsXlsx() {
        val rows = sheetRows(export("alle.xlsx") { vm.transfer.exportXlsx(it) })
        assertEquals(3, rows.size)
        assertTrue(rows[0].contains("<t>Beleg-ID</t>"))
        // rows[2] is the REWE line. It shows quantity 2 as a plain number, and the prices as
        // numbers 1.29 and 2.58 in style 1 rather than as text.
        assertTrue(rows[2].contains("<t>REWE</t>") && rows[2].contains("<c><v>2</v></c><c t=\"inlineStr\"><is><t>Artikel</t></is></c><c s=\"1\"><v>1.29</v></c><c s=\"1\"><v>2.58</v></c>"))
    }

    @Test
    fun auswertungSavesTheSelectionAsXlsx() {
        // The log is taken before the export, so it must hold exactly the one message the
        // selection export shows.
        val messages = vm.messageLog()
        val rows = sheetRows(export("auswahl.xlsx") { saveXlsxSelection(vm, it, listOf("a1")) })
        // A header plus the single selected receipt a1.
        assertEquals(2, rows.size)
        assertTrue(rows[1].contains("<t>ALDI</t>") && rows[1].contains("<t>Brot; hell</t>") && rows[1].contains("<c s=\"1\"><v>12.49</v></c>"))
        assertEquals(listOf("Excel-Datei gespeichert"), messages)
    }
}
