/*
 * Stand-in for the PdfConverter helper (package android.print, an HTML-to-PDF converter; not in the SDK and not
 * served). The usual way — printing a WebView through its print adapter — cannot run here, so the HTML export is
 * laid out as text: table rows become lines with cells separated by " | ", headers and captions in bold; the
 * text is broken into lines with StaticLayout and paginated for the chosen media size (a landscape MediaSize
 * gives landscape pages) with half-inch margins, then drawn into an android.graphics.pdf.PdfDocument. Where the
 * platform has no PDF backend (PdfDocument's native part is missing, as under Robolectric), the same lines are
 * written as a plain PDF with the standard Helvetica fonts (Latin-1 text).
 */
package android.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PdfConverter {
    public interface OnConvertedListener {
        void onConverted();
    }

    private static final String TAG = "PdfConverter";
    private static final int MARGIN = 36; // points (1/72 inch)
    private static final float TEXT_SIZE = 10;
    private static PdfConverter instance;
    private volatile PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;

    private PdfConverter() {
    }

    public static synchronized PdfConverter getInstance() {
        if (instance == null) instance = new PdfConverter();
        return instance;
    }

    /** The page sizes offered, the default (A4) first. */
    public List<PrintAttributes.MediaSize> getMediaSizes() {
        return Arrays.asList(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A3,
                PrintAttributes.MediaSize.NA_LETTER);
    }

    /** Page size (and, through MediaSize.asLandscape(), orientation) of the following conversions. */
    public void setMediaSize(PrintAttributes.MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }

    /** Notes in the log which export is being prepared and with which options. */
    public void logExport(String extension, String[] options) {
        Log.i(TAG, "export as " + extension + ", options " + Arrays.toString(options));
    }

    /**
     * Writes the HTML's text as a PDF into file, then calls listener on this thread. On a write error it logs and
     * does not call the listener.
     */
    @SuppressWarnings("deprecation")
    public void convert(Context context, String html, File file, OnConvertedListener listener) {
        PrintAttributes.MediaSize size = mediaSize;
        int pageWidth = Math.round(size.getWidthMils() * 72f / 1000f);
        int pageHeight = Math.round(size.getHeightMils() * 72f / 1000f);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        StaticLayout layout = new StaticLayout(Html.fromHtml(tableToLines(html)), paint, pageWidth - 2 * MARGIN,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        List<int[]> pages = new ArrayList<>(); // first and end line of each page
        for (int line = 0; line < layout.getLineCount() || pages.isEmpty(); ) {
            int top = layout.getLineTop(line);
            int end = line + 1; // a page holds at least one line
            while (end < layout.getLineCount() && layout.getLineBottom(end) - top <= pageHeight - 2 * MARGIN) end++;
            pages.add(new int[]{line, end});
            line = end;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!drawPdf(layout, pages, pageWidth, pageHeight, out)) writePlainPdf(layout, pages, pageWidth, pageHeight, out);
        } catch (IOException e) {
            Log.e(TAG, "could not write " + file, e);
            return;
        }
        listener.onConverted();
    }

    /** Draws the pages with the platform's PdfDocument; false when the platform has no PDF backend. */
    private static boolean drawPdf(StaticLayout layout, List<int[]> pages, int pageWidth, int pageHeight, OutputStream out)
            throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            for (int[] range : pages) {
                PdfDocument.Page page;
                try {
                    page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pages.indexOf(range) + 1).create());
                } catch (IllegalStateException | UnsatisfiedLinkError noBackend) {
                    return false;
                }
                Canvas canvas = page.getCanvas();
                int top = layout.getLineTop(range[0]);
                canvas.translate(MARGIN, MARGIN - top);
                canvas.clipRect(0, top, layout.getWidth(), layout.getLineBottom(range[1] - 1));
                layout.draw(canvas);
                document.finishPage(page);
            }
            document.writeTo(out);
            return true;
        } finally {
            document.close();
        }
    }

    /** The same lines as PDF text objects in Helvetica / Helvetica-Bold (bold where the line starts bold). */
    private static void writePlainPdf(StaticLayout layout, List<int[]> pages, int pageWidth, int pageHeight, OutputStream out)
            throws IOException {
        CharSequence text = layout.getText();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(6 + 2 * i).append(" 0 R ");
        addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        addObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int[] range : pages) {
            StringBuilder content = new StringBuilder();
            int top = layout.getLineTop(range[0]);
            for (int line = range[0]; line < range[1]; line++) {
                String lineText = text.subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString().trim();
                if (lineText.isEmpty()) continue;
                boolean bold = false;
                if (text instanceof Spanned) {
                    for (StyleSpan span : ((Spanned) text).getSpans(layout.getLineStart(line), layout.getLineStart(line) + 1, StyleSpan.class)) {
                        bold |= span.getStyle() == Typeface.BOLD;
                    }
                }
                float x = MARGIN + layout.getLineLeft(line);
                float y = pageHeight - (MARGIN + layout.getLineBaseline(line) - top);
                content.append(String.format(Locale.ROOT, "BT /F%d %.1f Tf %.2f %.2f Td (%s) Tj ET\n", bold ? 2 : 1, TEXT_SIZE, x, y,
                        lineText.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));
            }
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            addObject(pdf, offsets, "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "endstream");
            addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight
                    + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (offsets.size()) + " 0 R >>");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void addObject(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }

    /** Keeps the text structure of an exported HTML table: a line per row, " | " between cells. */
    private static String tableToLines(String html) {
        return html.replaceAll("(?is)<head.*?</head>|<style.*?</style>|<script.*?</script>", "")
                .replaceAll("(?i)<caption[^>]*>", "<b>").replaceAll("(?i)</caption>", "</b><br><br>")
                .replaceAll("(?i)<th[^>]*>", "<b>").replaceAll("(?i)</th>", "</b> | ")
                .replaceAll("(?i)<td[^>]*>", "").replaceAll("(?i)</td>", " | ")
                .replaceAll("(?i) \\| \\s*</tr>", "</tr>")
                .replaceAll("(?i)</tr>", "<br>");
    }
}
