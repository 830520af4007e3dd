// Replacement of the HelloLive REST API, S3 and Cognito (not available here): the hand-written PDF 1.4 of a report.
package apiserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a one-page A4 PDF 1.4 with lines of Helvetica text: the first line as a title.
 */
final class Pdf {
    private static final int MAX_LINES = 52;
    private static final int MAX_CHARS = 95;

    private Pdf() {
    }

    static byte[] write(List<String> lines) {
        StringBuilder c = new StringBuilder("BT\n50 792 Td\n");
        for (int i = 0; i < lines.size() && i < MAX_LINES; i++) {
            String line = i == MAX_LINES - 1 && lines.size() > MAX_LINES ? "..." : lines.get(i);
            c.append(i == 0 ? "/F1 16 Tf 20 TL\n" : i == 1 ? "/F1 11 Tf 14 TL\n" : "")
                    .append('(').append(escape(line)).append(") Tj T*\n");
        }
        c.append("ET\n");
        byte[] content = c.toString().getBytes(StandardCharsets.ISO_8859_1);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            put(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            x.append(String.format("%010d 00000 n \n", offset));
        }
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        put(out, x.toString());
        return out.toByteArray();
    }

    /** Latin-1 text with PDF string escapes; other characters become '?'. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        String text = s == null ? "" : s.length() > MAX_CHARS ? s.substring(0, MAX_CHARS - 3) + "..." : s;
        for (char ch : text.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                b.append('\\');
            }
            b.append(ch >= 32 && ch < 256 && (ch < 127 || ch >= 160) ? ch : '?');
        }
        return b.toString();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
