/*
 * Keeps each export in memory. The POST handler takes the signed-in user's own design, or a
 * team-shared one, whose encoded id matches book_id; when several match, the last one found is
 * used. It counts that design's pages whose id appears in design_ids, so a page listed twice
 * counts twice. It then builds the file and stores it under a token from Passwords.token(12), and
 * answers with a one-item JSON array holding its URL. The GET route serves the file only when both
 * the token and the file name match.
 */
package com.dorderio.server;

// Stands in for the app's backend server: exports of a design rendered on the server - POST
// submitorder/downloadfromeditor (the design's pages asked for, in the format and size sent: a PDF of that many
// blank pages of that size, or a blank JPG/PNG a page, several in a zip when asked) answers with the file's
// address, and GET exports/{token}/{name} serves the file. It can't draw the design's content: the pages are blank.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dorderio.server.Http.HttpError;
import com.dorderio.server.Http.Request;
import com.dorderio.server.Http.Response;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class ExportApi {
    private final Store store;
    /** The exported files by token: name, content type and bytes. */
    private final Map<String, Object[]> files = new HashMap<>();

    ExportApi(Store store) { this.store = store; }

    void register(Http.Router router) {
        router.add("POST", "submitorder/downloadfromeditor", this::export);
        router.add("GET", "exports/{token}/{name}", r -> {
            Object[] f = files.get(r.param(0));
            if (f == null || !f[0].equals(r.param(1))) throw new HttpError(404, "no_such_file", "No such export");
            return Response.file((byte[]) f[2], (String) f[1]);
        });
    }

    private Response export(Request r) {
        Store.User u = r.requireUser();
        Map<String, String> form = Http.parseQuery(r.body);
        Store.Design design = null;
        for (Store.Design d : store.designs.values())
            if (d.encodedId.equals(form.get("book_id")) && (d.createdById == u.id || d.isTeamShared)) design = d;
        if (design == null) throw new HttpError(404, "no_such_design", "No such design");
        JsonArray ids = form.get("design_ids") == null ? new JsonArray() : JsonParser.parseString(form.get("design_ids")).getAsJsonArray();
        int pages = 0;
        for (JsonElement page : design.pages)
            for (JsonElement id : ids)
                if (page.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) pages++;
        if (pages == 0) throw new HttpError(422, "no_pages", "No pages of the design were asked for");
        String format = String.valueOf(form.get("format"));
        int width = Math.max(1, Integer.parseInt(form.getOrDefault("width", "1")));
        int height = Math.max(1, Integer.parseInt(form.getOrDefault("height", "1")));
        String name = design.name.replaceAll("[^A-Za-z0-9]+", "_");

        byte[] bytes;
        String type;
        if (format.equals("pdf")) {
            bytes = pdf(pages, width, height);
            type = "application/pdf";
            name += ".pdf";
        } else if (format.equals("jpg") || format.equals("png")) {
            List<byte[]> images = new ArrayList<>();
            for (int i = 0; i < pages; i++) images.add(image(format, width, height));
            if ("y".equals(form.get("is_zip"))) {
                bytes = zip(images, name, format);
                type = "application/zip";
                name += ".zip";
            } else {
                bytes = images.get(0);
                type = format.equals("png") ? "image/png" : "image/jpeg";
                name += "." + format;
            }
        } else {
            throw new HttpError(422, "unsupported_format", "This server does not render " + format);
        }
        String token = Passwords.token(12);
        files.put(token, new Object[]{name, type, bytes});
        JsonArray urls = new JsonArray();
        urls.add("http://" + r.headers.getOrDefault("host", "localhost") + "/exports/" + token + "/" + name);
        return Response.ok(urls);
    }

    /** A PDF of [pages] blank pages of [width] x [height] points. */
    static byte[] pdf(int pages, int width, int height) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++)
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] image(String format, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format.equals("png") ? "png" : "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] zip(List<byte[]> images, String name, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < images.size(); i++) {
                zip.putNextEntry(new ZipEntry(name + "_" + (i + 1) + "." + format));
                zip.write(images.get(i));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
