package com.dorderio.server;

// Stands in for the app's PDF server (pdf-server/...) and its PDF merge, reading the PDFs uploaded to the storage
// (ConvertApi) with Apache PDFBox: POST pdf-server/checkfonts lists the fonts of the PDF at pdf_file - embedded ones
// are present, the others not embedded, and of those the ones outside the 14 standard PDF fonts missing (415 when the
// file is no PDF); POST pdf-server/addserverfonts adds the PDF's embedded fonts named in fonts to the user's library
// (library_api); POST pdf-server/receive queues the PDF for the design project_id, fills that design with the PDF's
// pages (their sizes in the design's unit) and announces it to the user as a "doc" in-app notification of status
// "parsed" with the design's id; POST mergepdfs joins the PDFs of pdf_list[] in order into one, kept in the storage,
// announced as a "doc" notification of status SUCCESS whose url is the merge's data ({source, target} JSON).
// The PDF tools' exports of the PDF at pdf_file, announced the same way (the data's name is the endpoint called, the
// app's endpoint path of the format, e.g. pdftopng-3.json; one target, or one per page): POST splitpdfs its pages as PDFs, POST pdftojpg and
// pdftopng its pages drawn as images, POST pdftoword its text as a Word file (Apache POI), each page a file zipped
// into one when should_zip is y; POST makepdfsmaller saves it smaller (its images as JPEG, its page contents
// compressed) and answers the file's url at once.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

final class PdfServerApi {
    /** The 14 fonts every PDF reader has (and so the editor). */
    private static final Set<String> STANDARD_FONTS = Set.of("Times-Roman", "Times-Bold", "Times-Italic",
            "Times-BoldItalic", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Courier",
            "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats");

    private final Store store;
    private final ConvertApi storage;
    private final Http.Router router;
    private int notifications;

    PdfServerApi(Store store, ConvertApi storage, Http.Router router) {
        this.store = store;
        this.storage = storage;
        this.router = router;
    }

    void register() {
        router.add("POST", "pdf-server/checkfonts", this::checkFonts);
        router.add("POST", "pdf-server/addserverfonts", this::addServerFonts);
        router.add("POST", "pdf-server/receive", this::receive);
        router.add("POST", "mergepdfs", this::merge);
        router.add("POST", "splitpdfs", r -> export(r, "splitpdfs", "pdf"));
        router.add("POST", "pdftojpg", r -> export(r, "pdftojpg", "jpg"));
        router.add("POST", "pdftopng", r -> export(r, "pdftopng", "png"));
        router.add("POST", "pdftoword", r -> export(r, "pdftoword", "docx"));
        router.add("POST", "makepdfsmaller", this::smaller);
    }

    /** The signed-in user the form names by its session (token and hash). */
    private Store.User user(Map<String, String> form) {
        Store.User u = store.userForSession(form.get("token"), form.get("hash"));
        if (u == null) throw new HttpError(401, "not_signed_in", "No such session");
        return u;
    }

    private PDDocument open(String url) {
        byte[] bytes = storage.file(url);
        if (bytes == null) throw new HttpError(404, "no_such_file", "No uploaded file at " + url);
        try {
            return PDDocument.load(bytes);
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Not a PDF: " + e.getMessage());
        }
    }

    /** The fonts the pages of [doc] use, by name (without a subset's prefix), with whether each is embedded. */
    private static Map<String, PDFont> fonts(PDDocument doc) throws IOException {
        Map<String, PDFont> fonts = new LinkedHashMap<>();
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources == null) continue;
            for (COSName name : resources.getFontNames()) {
                PDFont font = resources.getFont(name);
                if (font == null || font.getName() == null) continue;
                String fontName = font.getName().replaceFirst("^[A-Z]{6}\\+", "");
                if (!fonts.containsKey(fontName) || font.isEmbedded()) fonts.put(fontName, font);
            }
        }
        return fonts;
    }

    private Response checkFonts(Request r) {
        Map<String, String> form = Http.parseQuery(r.body);
        user(form);
        JsonArray present = new JsonArray(), notEmbedded = new JsonArray(), missing = new JsonArray();
        try (PDDocument doc = open(form.get("pdf_file"))) {
            for (Map.Entry<String, PDFont> f : fonts(doc).entrySet()) {
                if (f.getValue().isEmbedded()) {
                    present.add(f.getKey());
                } else {
                    notEmbedded.add(f.getKey());
                    if (STANDARD_FONTS.contains(f.getKey())) present.add(f.getKey());
                    else missing.add(f.getKey());
                }
            }
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Unreadable PDF: " + e.getMessage());
        }
        JsonObject answer = new JsonObject();
        answer.add("not_embedded_in_pdf", notEmbedded);
        answer.add("missing_fonts", missing);
        answer.add("present_fonts", present);
        answer.add("open_source_equivalents", new JsonObject());
        answer.addProperty("linked_fonts", false);
        return Response.ok(answer);
    }

    private Response addServerFonts(Request r) {
        Map<String, String> form = Http.parseQuery(r.body);
        user(form);
        String library = form.get("library_api");
        if (library == null) throw new HttpError(400, "no_library", "No library_api");
        JsonArray wanted = form.get("fonts") == null ? new JsonArray() : JsonParser.parseString(form.get("fonts")).getAsJsonArray();
        JsonArray added = new JsonArray();
        try (PDDocument doc = open(form.get("pdf_file"))) {
            Map<String, PDFont> fonts = fonts(doc);
            for (JsonElement w : wanted) {
                PDFont font = fonts.get(w.getAsString());
                byte[] file = font == null ? null : fontFile(font);
                if (file == null) continue;
                String key = "fonts.storage.example/" + w.getAsString() + ".ttf";
                storage.keep(key, "font/ttf", file);
                String host = library.replaceFirst("^(https?://[^/]+/).*", "$1");
                JsonObject source = new JsonObject();
                source.addProperty("source", host + key);
                source.addProperty("variant", w.getAsString().contains("-") ? w.getAsString().replaceFirst(".*-", "").toLowerCase(Locale.ROOT) : "regular");
                source.addProperty("type", "ttf");
                JsonArray sources = new JsonArray();
                sources.add(source);
                JsonObject data = new JsonObject();
                data.addProperty("name", w.getAsString());
                data.addProperty("family", w.getAsString().replaceFirst("-.*", ""));
                data.addProperty("is_embedded_font", true);
                data.add("sources", sources);
                JsonObject item = new JsonObject();
                item.addProperty("type", "font");
                item.add("data", data);
                // Added to the library the app names, as the app itself adds a font there.
                Map<String, String> headers = new HashMap<>();
                headers.put("content-type", "application/json");
                headers.put("authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (form.get("token") + ":" + form.get("hash")).getBytes(StandardCharsets.ISO_8859_1)));
                Response res = router.dispatch(new Request("POST", library.replaceFirst("^https?://[^/]+/", ""), headers, item.toString()));
                if (res.status == 201) added.add(w.getAsString());
            }
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Unreadable PDF: " + e.getMessage());
        }
        JsonObject answer = new JsonObject();
        answer.add("added_fonts", added);
        return Response.ok(answer);
    }

    /** The embedded font program of [font], null when it has none. */
    private static byte[] fontFile(PDFont font) throws IOException {
        PDFontDescriptor d = font instanceof PDType0Font && ((PDType0Font) font).getDescendantFont() != null
                ? ((PDType0Font) font).getDescendantFont().getFontDescriptor() : font.getFontDescriptor();
        if (d == null) return null;
        PDStream stream = d.getFontFile2() != null ? d.getFontFile2() : d.getFontFile3() != null ? d.getFontFile3() : d.getFontFile();
        if (stream == null) return null;
        try (InputStream in = stream.createInputStream()) {
            return in.readAllBytes();
        }
    }

    private Response receive(Request r) {
        Map<String, String> form = Http.parseQuery(r.body);
        Store.User u = user(form);
        String projectId = form.get("project_id");
        Store.Design design = projectId == null ? null : store.designs.get(Long.parseLong(projectId));
        if (design == null || design.createdById != u.id) throw new HttpError(404, "no_such_design", "No such design: " + projectId);
        JsonElement unitValue = design.projectFormat == null ? null : design.projectFormat.get("unit");
        String unit = unitValue == null || unitValue.isJsonNull() ? "px" : unitValue.getAsString();
        JsonArray pages = new JsonArray();
        try (PDDocument doc = open(form.get("pdf_file"))) {
            for (PDPage page : doc.getPages()) {
                PDRectangle box = page.getMediaBox();
                JsonObject p = new JsonObject();
                p.addProperty("id", store.newId());
                p.addProperty("name", "Page " + (pages.size() + 1));
                p.addProperty("width", fromPoints(box.getWidth(), unit));
                p.addProperty("height", fromPoints(box.getHeight(), unit));
                p.add("image_url", null);
                pages.add(p);
            }
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Unreadable PDF: " + e.getMessage());
        }
        design.pages = pages;
        design.updatedAt = Store.now();
        notifications++;
        JsonObject n = new JsonObject();
        n.addProperty("notification_id", "pdf-" + notifications);
        n.addProperty("type", "doc");
        n.addProperty("status", "parsed");
        n.addProperty("document_id", String.valueOf(design.id));
        n.addProperty("is_new", true);
        u.notifications.add(n);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "queued");
        answer.addProperty("queue_size", 0);
        return Response.ok(answer);
    }

    /** [points] (1/72 inch) in [unit]. */
    private static double fromPoints(float points, String unit) {
        switch (unit) {
            case "mm": return Math.round(points * 25.4 / 72 * 100) / 100.0;
            case "cm": return Math.round(points * 2.54 / 72 * 100) / 100.0;
            case "in": return Math.round(points / 72 * 1000) / 1000.0;
            default: return Math.round(points);
        }
    }

    private Response merge(Request r) {
        List<String> urls = new ArrayList<>();
        Map<String, String> form = new HashMap<>();
        for (String part : r.body.split("&")) {
            String[] kv = part.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (k.equals("pdf_list[]")) urls.add(v);
            else form.put(k, v);
        }
        Store.User u = user(form);
        if (urls.isEmpty()) throw new HttpError(400, "no_pdfs", "No pdf_list[]");
        PDFMergerUtility merger = new PDFMergerUtility();
        for (String url : urls) {
            byte[] bytes = storage.file(url);
            if (bytes == null) throw new HttpError(404, "no_such_file", "No uploaded file at " + url);
            merger.addSource(new ByteArrayInputStream(bytes));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        try {
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Not a PDF: " + e.getMessage());
        }
        String last = urls.get(urls.size() - 1);
        String key = last.replaceFirst("^https?://[^/]+/", "").replaceFirst("\\.[^./]*$", "") + "-merged.pdf";
        storage.keep(key, "application/pdf", out.toByteArray());
        announce(u, "mergepdfs", last, new JsonPrimitive(host(last) + key));
        JsonObject answer = new JsonObject();
        answer.addProperty("queue_size", 0);
        return Response.ok(answer);
    }

    private static String host(String url) {
        return url.replaceFirst("^(https?://[^/]+/).*", "$1");
    }

    /** Tells [u] of a finished [endpoint] of [source]: its data ({source, target}) kept in the storage, as a "doc" notification. */
    private void announce(Store.User u, String endpoint, String source, JsonElement target) {
        notifications++;
        String dataKey = source.replaceFirst("^https?://[^/]+/", "").replaceFirst("/.*", "") + "/conversions/" + endpoint + "-" + notifications + ".json";
        JsonObject data = new JsonObject();
        data.addProperty("source", source);
        data.add("target", target);
        storage.keep(dataKey, "application/json", data.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject n = new JsonObject();
        n.addProperty("notification_id", endpoint + "-" + notifications);
        n.addProperty("type", "doc");
        n.addProperty("status", "SUCCESS");
        n.addProperty("url", host(source) + dataKey);
        n.addProperty("is_new", true);
        u.notifications.add(n);
    }

    /** The PDF at pdf_file as files of [extension] (each page one, but a Word file), kept in the storage and announced as [endpoint]'s. */
    private Response export(Request r, String endpoint, String extension) {
        Map<String, String> form = Http.parseQuery(r.body);
        Store.User u = user(form);
        String url = form.get("pdf_file");
        List<byte[]> files = new ArrayList<>();
        try (PDDocument doc = open(url)) {
            if (extension.equals("docx")) {
                files.add(word(doc));
            } else if (extension.equals("pdf")) {
                for (PDDocument page : new Splitter().split(doc)) {
                    files.add(bytes(page));
                    page.close();
                }
            } else {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(renderer.renderImageWithDPI(i, 96, ImageType.RGB), extension, out);
                    files.add(out.toByteArray());
                }
            }
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Unreadable PDF: " + e.getMessage());
        }
        String base = url.replaceFirst("^https?://[^/]+/", "").replaceFirst("\\.[^./]*$", "");
        String type = extension.equals("docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : extension.equals("pdf") ? "application/pdf" : "image/" + extension;
        JsonElement target;
        if (files.size() > 1 && "y".equals(form.get("should_zip"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (int i = 0; i < files.size(); i++) {
                    zip.putNextEntry(new ZipEntry("page-" + (i + 1) + "." + extension));
                    zip.write(files.get(i));
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            storage.keep(base + "-" + endpoint + ".zip", "application/zip", zipped.toByteArray());
            target = new JsonPrimitive(host(url) + base + "-" + endpoint + ".zip");
        } else {
            JsonArray urls = new JsonArray();
            for (int i = 0; i < files.size(); i++) {
                String key = base + "-" + endpoint + (files.size() > 1 ? "-" + (i + 1) : "") + "." + extension;
                storage.keep(key, type, files.get(i));
                urls.add(host(url) + key);
            }
            target = urls.size() == 1 ? urls.get(0) : urls;
        }
        announce(u, endpoint, url, target);
        JsonObject answer = new JsonObject();
        answer.addProperty("queue_size", 0);
        return Response.ok(answer);
    }

    private static byte[] bytes(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    /** A Word file of [doc]'s text, a paragraph for each line of its pages. */
    private static byte[] word(PDDocument doc) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        try (XWPFDocument word = new XWPFDocument()) {
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                for (String line : stripper.getText(doc).split("\\R"))
                    word.createParagraph().createRun().setText(line);
                if (i < doc.getNumberOfPages()) word.createParagraph().setPageBreak(true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            word.write(out);
            return out.toByteArray();
        }
    }

    /** The PDF at pdf_file saved smaller (its images as JPEG, its pages' contents compressed), kept in the storage. */
    private Response smaller(Request r) {
        Map<String, String> form = Http.parseQuery(r.body);
        user(form);
        String url = form.get("pdf_file");
        byte[] original = storage.file(url);
        byte[] small;
        try (PDDocument doc = open(url)) {
            for (PDPage page : doc.getPages()) {
                if (page.hasContents()) {
                    byte[] contents;
                    try (InputStream in = page.getContents()) {
                        contents = in.readAllBytes();
                    }
                    page.setContents(new PDStream(doc, new ByteArrayInputStream(contents), COSName.FLATE_DECODE));
                }
                PDResources resources = page.getResources();
                if (resources == null) continue;
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject x = resources.getXObject(name);
                    if (x instanceof PDImageXObject)
                        resources.put(name, JPEGFactory.createFromImage(doc, ((PDImageXObject) x).getImage(), 0.5f));
                }
            }
            small = bytes(doc);
        } catch (IOException e) {
            throw new HttpError(415, "unsupported_file_format", "Unreadable PDF: " + e.getMessage());
        }
        String key = url.replaceFirst("^https?://[^/]+/", "").replaceFirst("\\.[^./]*$", "") + "-smaller.pdf";
        storage.keep(key, "application/pdf", small.length < original.length ? small : original);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", host(url) + key);
        return Response.ok(answer);
    }
}
