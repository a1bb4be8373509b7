/*
 * Calls each file chooser helper on a background thread with async, drives the chooser or message
 * box it opens from the test thread, and reads the returned file with result. The checks cover
 * open choosers that confirm unexpected extensions and refuse missing files, multiple selection,
 * choosing a folder including the macOS native dialog selected through the os.name property, save
 * dialogs that append the active filter's extension, and a write chooser that remembers its last
 * path in the database.
 */
package com.valdetix.util.io;

import static com.valdetix.TestSupport.answer;
import static com.valdetix.TestSupport.async;
import static com.valdetix.TestSupport.choose;
import static com.valdetix.TestSupport.onEdt;
import static com.valdetix.TestSupport.result;
import static com.valdetix.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;

import java.awt.FileDialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import model3.Lastval;
import model3.SBdb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChooserUtilsTest {

    @TempDir
    Path dir;

    private File file(String name) throws Exception {
        // createFile fails when the file exists, so each name may be created only once per test.
        return Files.createFile(dir.resolve(name)).toFile();
    }

    @Test
    void chooseReadableFilesConfirmsOddExtensionsAndRefusesMissingFiles() throws Exception {
        File csv = file("data.csv");
        // The start folder "gone/sub" does not exist, and the chooser opens in dir, the nearest
        // folder that does.
        CompletableFuture<File> chosen = async(() -> FileChooserUtils.chooseReadableFile(null, FileChooserUtils.EXCEL_FILTER, new File(dir.toFile(), "gone/sub")));
        JFileChooser chooser = choose(csv);
        assertEquals(dir.toFile(), chooser.getCurrentDirectory());
        // A .csv file under the Excel filter triggers a confirmation naming the expected
        // extensions; Yes keeps the file.
        assertTrue(answer(JOptionPane.YES_OPTION).startsWith("The file extension of the file data.csv was not one of the expected extensions (xlsx)."));
        assertEquals(csv, result(chosen));

        chosen = async(() -> FileChooserUtils.chooseReadableFile(null, FileChooserUtils.EXCEL_FILTER, dir.toFile()));
        choose(csv);
        // Answering No to the same prompt makes the helper return null.
        answer(JOptionPane.NO_OPTION);
        assertNull(result(chosen));

        chosen = async(() -> FileChooserUtils.chooseReadableFile(null, null, dir.toFile()));
        choose(new File(dir.toFile(), "missing.xlsx"));
        // With no filter the extension prompt is skipped, but a file that does not exist gets an
        // error message and a null result.
        assertTrue(answer(JOptionPane.OK_OPTION).endsWith("the specified file : " + new File(dir.toFile(), "missing.xlsx")));
        assertNull(result(chosen));

        // The upper-case "b.XLSX" is returned without any prompt, so the extension test ignores
        // case.
        File[] books = {file("a.xlsx"), file("b.XLSX")};
        CompletableFuture<File[]> many = async(() -> FileChooserUtils.chooseReadableFiles(null, FileChooserUtils.EXCEL_FILTER, dir.toFile(), true));
        JFileChooser multi = waitFor(JFileChooser.class);
        // Both files are selected and approved in one step, and both come back in selection order.
        onEdt(() -> {
            multi.setSelectedFiles(books);
            multi.approveSelection();
        });
        assertArrayEquals(books, result(many));

        chosen = async(() -> FileChooserUtils.chooseDirectory(null, dir.toFile()));
        choose(dir.toFile());
        assertEquals(dir.toFile(), result(chosen));

        // macOS takes the native dialog, which must stay an open dialog when it picks a folder
        String os = System.getProperty("os.name");
        JFrame frame = TestSupport.callOnEdt(JFrame::new);
        // Forces the macOS branch; the finally block restores the real value so later code sees
        // the true platform.
        System.setProperty("os.name", "Mac OS X");
        try {
            chosen = async(() -> FileChooserUtils.chooseDirectory(frame.getRootPane(), dir.toFile()));
            FileDialog folders = TestSupport.waitForWindow(FileDialog.class);
            // The native dialog stays in LOAD mode even though it picks a folder.
            assertEquals(FileDialog.LOAD, folders.getMode());
            // Hiding the dialog without a selection yields null.
            onEdt(() -> folders.setVisible(false));
            assertNull(result(chosen));
        } finally {
            System.setProperty("os.name", os);
            onEdt(frame::dispose);
        }
    }

    @Test
    void saveDialogsAddTheChosenFiltersExtension() {
        // A start name ending in .csv makes the CSV filter active, and the typed name "report"
        // gains ".csv".
        CompletableFuture<File> saved = async(() -> FileChooserUtils.saveAsGridDataDialog(null, new File(dir.toFile(), "old.csv").getPath()));
        JFileChooser chooser = choose(new File(dir.toFile(), "report"));
        assertEquals(FileChooserUtils.CSV_FILTER, chooser.getFileFilter());
        assertEquals(new File(dir.toFile(), "report.csv"), result(saved));

        // With no parent or folder, the suggested name "book" is preselected and approving it adds
        // ".xlsx".
        saved = async(() -> FileChooserUtils.saveAsExcelWorkbookDialog(null, null, "book"));
        JFileChooser excel = waitFor(JFileChooser.class);
        assertEquals("book", excel.getSelectedFile().getName());
        onEdt(excel::approveSelection);
        assertEquals("book.xlsx", result(saved).getName());

        saved = async(() -> FileChooserUtils.saveAsDialogWithFilters(null, null, FileChooserUtils.TEXT_FILTER));
        choose(null);
        assertNull(result(saved));

        FileNameExtensionFilter[] filters = {FileChooserUtils.EXCEL_FILTER, FileChooserUtils.CSV_FILTER};
        // Extensions match regardless of case, and a path with no matching extension or a null
        // path falls back to the first filter's "xlsx".
        assertEquals("csv", FileChooserUtils.getSelectedExtension("/out/Report.CSV", filters));
        assertEquals("xlsx", FileChooserUtils.getSelectedExtension("/out/report.txt", filters));
        assertEquals("xlsx", FileChooserUtils.getSelectedExtension(null, filters));
    }

    @Test
    void chooseFileToWriteStartsWhereItLastSavedAndRemembers() throws Exception {
        SBdb db = TestSupport.h2(null);
        File sub = Files.createDirectory(dir.resolve("sub")).toFile();
        // A path remembered under "WIN" makes the next chooser open in that file's folder, here
        // sub.
        Lastval.tryPutString(db, "WIN", new File(sub, "old.txt").getPath());
        String[] extensions = {"txt", "csv"};
        String[] descriptions = {"Text", "Comma separated"};

        CompletableFuture<File> chosen = async(() -> FileChooserUtils.chooseFileToWrite(db, null, "WIN", extensions, descriptions, null));
        JFileChooser chooser = waitFor(JFileChooser.class);
        assertEquals(sub, chooser.getCurrentDirectory());
        // The first description becomes the active filter.
        assertEquals("Text", chooser.getFileFilter().getDescription());
        onEdt(() -> {
            // Switching to the second filter makes the bare name "out" become "out.csv", which is
            // also remembered under "WIN".
            chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
            chooser.setSelectedFile(new File(dir.toFile(), "out"));
            chooser.approveSelection();
        });
        File out = new File(dir.toFile(), "out.csv");
        assertEquals(out, result(chosen));
        assertEquals(out.getPath(), Lastval.getString(db, "WIN"));

        Files.createFile(dir.resolve("keep.txt"));
        chosen = async(() -> FileChooserUtils.chooseFileToWrite(db, null, "WIN", extensions, descriptions, null));
        // With the text filter, "keep" becomes the existing keep.txt, so the helper asks before
        // overwriting; No returns null and the remembered path stays "out.csv".
        choose(new File(dir.toFile(), "keep"));
        assertEquals("Overwrite file?", answer(JOptionPane.NO_OPTION));
        assertNull(result(chosen));
        assertEquals(out.getPath(), Lastval.getString(db, "WIN"));
    }
}
