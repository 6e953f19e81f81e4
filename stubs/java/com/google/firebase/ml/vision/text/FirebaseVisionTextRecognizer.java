// Stand-in for Firebase ML Vision's text recognizer (not served): hands the image to Debian's tesseract
// (`tesseract <png> stdout tsv`) and builds the recognized text from the words, lines and blocks that it reports.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizes text in an image.
 */
public class FirebaseVisionTextRecognizer {

    // tesseract's tsv columns
    private static final int LEVEL = 0, BLOCK = 2, PARAGRAPH = 3, LINE = 4, LEFT = 6, TOP = 7, WIDTH = 8, HEIGHT = 9, TEXT = 11;
    private static final String WORD_LEVEL = "5";

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        try {
            // Runs tesseract on the calling thread and hands back a task that is already complete,
            // unlike Firebase ML Vision, whose processImage returns at once and completes its task
            // later.
            return Tasks.forResult(parse(recognize(image.getBitmap())));
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }

    private static String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Both the on-device and the cloud recognizer end here, with no language given to
            // tesseract, whereas Firebase's cloud recognizer sends the image to a cloud service.
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text;
            try (InputStream in = tesseract.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exit = tesseract.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return text;
        } finally {
            png.delete();
        }
    }

    /** One block per tesseract block, one line per line of a paragraph, one element per word with its box. */
    private static FirebaseVisionText parse(String tsv) {
        Map<String, Map<String, List<FirebaseVisionText.Element>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t");
            if (cells.length <= TEXT || !WORD_LEVEL.equals(cells[LEVEL]) || cells[TEXT].trim().isEmpty()) {
                continue;
            }
            int left = Integer.parseInt(cells[LEFT]), top = Integer.parseInt(cells[TOP]);
            int right = left + Integer.parseInt(cells[WIDTH]), bottom = top + Integer.parseInt(cells[HEIGHT]);
            blocks.computeIfAbsent(cells[BLOCK], b -> new LinkedHashMap<>())
                    .computeIfAbsent(cells[PARAGRAPH] + "." + cells[LINE], l -> new ArrayList<>())
                    .add(new FirebaseVisionText.Element(cells[TEXT].trim(), new Point[]{new Point(left, top),
                            new Point(right, top), new Point(right, bottom), new Point(left, bottom)}));
        }
        List<FirebaseVisionText.TextBlock> textBlocks = new ArrayList<>();
        for (Map<String, List<FirebaseVisionText.Element>> lines : blocks.values()) {
            List<FirebaseVisionText.Line> blockLines = new ArrayList<>();
            for (List<FirebaseVisionText.Element> words : lines.values()) {
                blockLines.add(new FirebaseVisionText.Line(words));
            }
            textBlocks.add(new FirebaseVisionText.TextBlock(blockLines));
        }
        return new FirebaseVisionText(textBlocks);
    }
}
